package com.cs.license;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Modal dialog that shows the licence of this machine and deletes its key on Delete: the key and
 * email are cleared and the local ID is made anew, in the registry and in the licence file. If
 * either fails, both are put back. Cancel or closing the window deletes nothing.
 */
public class DeleteLicenseDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final License license;
	private boolean delSuc = false;

	private JButton jButtonCancel;
	private JButton jButtonDelete;
	private JLabel jLabelHint;
	private JPanel jPanelButtons;
	private JPanel jPanelMain;
	private JTextField jTextCompany;
	private JTextField jTextEmail;
	private JTextField jTextLicenseKey;
	private JTextField jTextLocalID;
	private JTextField jTextSerialNumber;
	private JTextField jTextUser;

	public DeleteLicenseDialog(Frame owner, License license) {
		super(owner, true);
		this.license = license;
		initComponents();
		jTextLocalID.setText(license.getLocalID());
		jTextUser.setText(license.getUser());
		jTextCompany.setText(license.getCompany());
		jTextSerialNumber.setText(license.getSerialNumber());
		jTextEmail.setText(license.getEmail());
		jTextLicenseKey.setText(license.getLicenseKey());
		pack();
		setLocationRelativeTo(owner);
	}

	private void initComponents() {
		final ResourceBundle bundle = ResourceBundle.getBundle("com/cs/cslibText");
		jLabelHint = new JLabel();
		jPanelMain = new JPanel();
		jTextLocalID = new JTextField();
		jTextUser = new JTextField();
		jTextCompany = new JTextField();
		jTextSerialNumber = new JTextField();
		jTextEmail = new JTextField();
		jTextLicenseKey = new JTextField();
		jPanelButtons = new JPanel();
		jButtonDelete = new JButton();
		jButtonCancel = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(bundle.getString("Delete_License"));
		setResizable(false);

		jLabelHint.setFont(new Font("Dialog", 0, 12));
		jLabelHint.setText(bundle.getString("Delete_the_license_of_this_computer?"));
		jLabelHint.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		getContentPane().add(jLabelHint, BorderLayout.NORTH);

		jPanelMain.setLayout(new BoxLayout(jPanelMain, BoxLayout.Y_AXIS));
		addRow(bundle.getString("Local_ID"), jTextLocalID);
		addRow(bundle.getString("User_Name"), jTextUser);
		addRow(bundle.getString("Company"), jTextCompany);
		addRow(bundle.getString("Serial_Number"), jTextSerialNumber);
		addRow(bundle.getString("Email"), jTextEmail);
		addRow(bundle.getString("License_Key"), jTextLicenseKey);
		getContentPane().add(jPanelMain, BorderLayout.CENTER);

		jPanelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
		jButtonDelete.setText(bundle.getString("Delete"));
		jButtonDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (!deleteLicense()) {
					JOptionPane.showMessageDialog(DeleteLicenseDialog.this, bundle.getString("License_delete_failed"));
				}
				dispose();
			}
		});
		jPanelButtons.add(jButtonDelete);
		jButtonCancel.setText(bundle.getString("Cancel"));
		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});
		jPanelButtons.add(jButtonCancel);
		getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
	}

	private void addRow(String text, JTextField field) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel label = new JLabel(text);
		label.setFont(new Font("Dialog", 0, 12));
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		label.setPreferredSize(new Dimension(120, 25));
		label.setLabelFor(field);
		row.add(label);
		field.setEditable(false);
		field.setPreferredSize(new Dimension(260, 22));
		row.add(field);
		jPanelMain.add(row);
	}

	/**
	 * Deletes the key from the registry, then from the licence file; if either fails, the old key,
	 * version, email and local ID are written back to both.
	 */
	private boolean deleteLicense() {
		LicenseController controller = new ExpirationTypeLicense(license);
		String oldLicenseKey = license.getLicenseKey();
		String oldVersion = license.getVersion();
		String oldEmail = license.getEmail();
		String oldLocalID = license.getLocalID();
		delSuc = controller.deleteLicenseKeyFromRegistry() && controller.deleteLicenseKeyFromLicFile(license);
		if (!delSuc) {
			controller.cancelDeleteLicenseKeyFromRegistry(oldLicenseKey, oldVersion, oldEmail, oldLocalID);
			controller.cancelDeleteLicenseKeyFromLicFile(license, oldLicenseKey, oldVersion, oldEmail, oldLocalID);
		}
		return delSuc;
	}

	/** true once Delete removed the key from both the registry and the licence file */
	public boolean isDelSuc() {
		return delSuc;
	}
}
