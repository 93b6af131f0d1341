package com.cs.license;

import java.awt.Frame;

import javax.swing.JButton;

/**
 * Modal dialog to enter the licence key of this machine. It shows the licence's local ID, which a
 * key is issued for, and the licence's user, company, serial number and email. Register closes it
 * with choice 1; Cancel or closing the window leaves choice 2.
 */
public class CustLicenseDialog extends LicenseFormDialog {

	private static final long serialVersionUID = 1L;

	private final JButton jButtonCancel;
	private final JButton jButtonRegister;

	public CustLicenseDialog(Frame owner, License license) {
		// The licence's own fields are only shown; the key is the one thing entered here.
		super(owner, license, "License_Registration", "Enter_the_license_key_issued_for_the_local_ID", false);
		jTextLicenseKey = addRow("License_Key", null, true);
		// Choices 1 and 2 are the values custLicenseDialog in ExpirationTypeLicense tests; any
		// choice but 1 counts as not registering.
		jButtonRegister = addButton("Register", 1);
		jButtonCancel = addButton("Cancel", 2);
		// Pressing Enter in the dialog triggers Register.
		getRootPane().setDefaultButton(jButtonRegister);
		pack();
		setLocationRelativeTo(owner);
	}
}
