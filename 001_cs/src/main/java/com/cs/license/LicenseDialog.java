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
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Modal dialog to register this machine, shown when online registration is offered. It shows the
 * licence's local ID and takes the user's details and, for an offline registration, the licence
 * key. Register offline closes it with choice 1, Register online with choice 3; Cancel or closing
 * the window leaves choice 2.
 */
public class LicenseDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** 1 offline registration, 2 cancel, 3 online registration; a closed window counts as cancel */
	private int choice = 2;

	private JButton jButtonCancel;
	private JButton jButtonOffline;
	private JButton jButtonOnline;
	private JLabel jLabelHint;
	private JPanel jPanelButtons;
	private JPanel jPanelMain;
	private JTextField jTextAddress;
	private JTextField jTextCompany;
	private JTextField jTextEmail;
	private JTextField jTextLicenseKey;
	private JTextField jTextLocalID;
	private JTextField jTextSerialNumber;
	private JTextField jTextUser;

	public LicenseDialog(Frame owner, License license) {
		super(owner, true);
		initComponents();
		jTextLocalID.setText(license.getLocalID());
		jTextUser.setText(license.getUser());
		jTextCompany.setText(license.getCompany());
		jTextSerialNumber.setText(license.getSerialNumber());
		jTextEmail.setText(license.getEmail());
		jTextAddress.setText(license.getAddress());
		pack();
		setLocationRelativeTo(owner);
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("com/cs/cslibText");
		jLabelHint = new JLabel();
		jPanelMain = new JPanel();
		jTextLocalID = new JTextField();
		jTextUser = new JTextField();
		jTextCompany = new JTextField();
		jTextSerialNumber = new JTextField();
		jTextEmail = new JTextField();
		jTextAddress = new JTextField();
		jTextLicenseKey = new JTextField();
		jPanelButtons = new JPanel();
		jButtonOffline = new JButton();
		jButtonOnline = new JButton();
		jButtonCancel = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(bundle.getString("License_Registration"));
		setResizable(false);

		jLabelHint.setFont(new Font("Dialog", 0, 12));
		jLabelHint.setText(bundle.getString("Register_offline_with_a_key_or_online_with_your_details"));
		jLabelHint.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		getContentPane().add(jLabelHint, BorderLayout.NORTH);

		jPanelMain.setLayout(new BoxLayout(jPanelMain, BoxLayout.Y_AXIS));
		addRow(bundle.getString("Local_ID"), jTextLocalID, false);
		addRow(bundle.getString("User_Name"), jTextUser, true);
		addRow(bundle.getString("Company"), jTextCompany, true);
		addRow(bundle.getString("Serial_Number"), jTextSerialNumber, true);
		addRow(bundle.getString("Email"), jTextEmail, true);
		addRow(bundle.getString("Address"), jTextAddress, true);
		addRow(bundle.getString("License_Key"), jTextLicenseKey, true);
		getContentPane().add(jPanelMain, BorderLayout.CENTER);

		jPanelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
		jButtonOffline.setText(bundle.getString("Register_Offline"));
		jButtonOffline.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				choice = 1;
				dispose();
			}
		});
		jPanelButtons.add(jButtonOffline);
		jButtonOnline.setText(bundle.getString("Register_Online"));
		jButtonOnline.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				choice = 3;
				dispose();
			}
		});
		jPanelButtons.add(jButtonOnline);
		jButtonCancel.setText(bundle.getString("Cancel"));
		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				choice = 2;
				dispose();
			}
		});
		jPanelButtons.add(jButtonCancel);
		getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
	}

	private void addRow(String text, JTextField field, boolean editable) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel label = new JLabel(text);
		label.setFont(new Font("Dialog", 0, 12));
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		label.setPreferredSize(new Dimension(120, 25));
		label.setLabelFor(field);
		row.add(label);
		field.setEditable(editable);
		field.setPreferredSize(new Dimension(260, 22));
		row.add(field);
		jPanelMain.add(row);
	}

	public int getChoice() {
		return choice;
	}

	public String getComapnyName() {
		return jTextCompany.getText();
	}

	public String getUserName() {
		return jTextUser.getText();
	}

	public String getSerialNumber() {
		return jTextSerialNumber.getText();
	}

	public String getEmail() {
		return jTextEmail.getText();
	}

	public String getAddress() {
		return jTextAddress.getText();
	}

	public String getEnteredLicenseKey() {
		return jTextLicenseKey.getText();
	}
}
