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
 * The modal form the licence dialogs share: a hint above, a row of label and field each for the
 * licence's local ID (only shown), user, company, serial number and email, and the buttons below.
 * Each dialog adds its further rows, the licence key's last, and its buttons; a button closes the
 * dialog with its choice, and closing the window leaves choice 2, the cancel.
 */
abstract class LicenseFormDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	final ResourceBundle bundle = ResourceBundle.getBundle("com/cs/cslibText");

	/**
	 * 2 is the cancel. Only choose changes it, so closing the window without a button leaves 2.
	 */
	private int choice = 2;

	private final JPanel jPanelMain = new JPanel();
	private final JPanel jPanelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private final JTextField jTextUser;
	private final JTextField jTextCompany;
	private final JTextField jTextSerialNumber;
	private final JTextField jTextEmail;
	/** set by each dialog when it adds the key's row */
	JTextField jTextLicenseKey;

	/** title and hint are keys of the texts; editable tells whether user, company, serial number and email may be changed */
	LicenseFormDialog(Frame owner, License license, String title, String hint, boolean editable) {
		// Modal: showing the dialog blocks until choose or the close disposes it, so getChoice is
		// read after that.
		super(owner, true);
		// Disposing on close returns to the caller with the choice unchanged.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(bundle.getString(title));
		setResizable(false);

		JLabel jLabelHint = new JLabel(bundle.getString(hint));
		jLabelHint.setFont(new Font("Dialog", 0, 12));
		jLabelHint.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		getContentPane().add(jLabelHint, BorderLayout.NORTH);

		jPanelMain.setLayout(new BoxLayout(jPanelMain, BoxLayout.Y_AXIS));
		// The local ID is always read-only, and its field is not kept, so no getter can read it
		// back.
		addRow("Local_ID", license.getLocalID(), false);
		jTextUser = addRow("User_Name", license.getUser(), editable);
		jTextCompany = addRow("Company", license.getCompany(), editable);
		jTextSerialNumber = addRow("Serial_Number", license.getSerialNumber(), editable);
		jTextEmail = addRow("Email", license.getEmail(), editable);
		getContentPane().add(jPanelMain, BorderLayout.CENTER);
		getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
	}

	/** adds a row of the label of the key and a field holding the text */
	JTextField addRow(String key, String text, boolean editable) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel label = new JLabel(bundle.getString(key));
		label.setFont(new Font("Dialog", 0, 12));
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		// Fixed label and field widths (120 and 260) line the fields up in one column, since rows
		// are left-aligned flow panels.
		label.setPreferredSize(new Dimension(120, 25));
		JTextField field = new JTextField();
		label.setLabelFor(field);
		row.add(label);
		field.setEditable(editable);
		field.setPreferredSize(new Dimension(260, 22));
		row.add(field);
		jPanelMain.add(row);
		// A null text leaves the field empty.
		field.setText(text);
		return field;
	}

	/** adds a button of the text of the key that closes the dialog with the choice */
	JButton addButton(String key, final int buttonChoice) {
		JButton button = new JButton(bundle.getString(key));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// choose both records the choice and disposes, which releases the modal call.
				choose(buttonChoice);
			}
		});
		jPanelButtons.add(button);
		return button;
	}

	void choose(int buttonChoice) {
		choice = buttonChoice;
		dispose();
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

	public String getEnteredLicenseKey() {
		// jTextLicenseKey stays null until a subclass adds the key row; calling this before then
		// throws.
		return jTextLicenseKey.getText();
	}
}
