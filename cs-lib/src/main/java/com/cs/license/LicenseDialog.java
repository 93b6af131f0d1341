package com.cs.license;

import java.awt.Frame;

import javax.swing.JTextField;

/**
 * Modal dialog to register this machine, shown when online registration is offered. It shows the
 * licence's local ID and takes the user's details and, for an offline registration, the licence
 * key. Register offline closes it with choice 1, Register online with choice 3; Cancel or closing
 * the window leaves choice 2.
 */
public class LicenseDialog extends LicenseFormDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField jTextAddress;

	public LicenseDialog(Frame owner, License license) {
		super(owner, license, "License_Registration", "Register_offline_with_a_key_or_online_with_your_details", true);
		// The address row comes after the shared rows and before the key row, because the form
		// keeps the licence key's row last.
		jTextAddress = addRow("Address", license.getAddress(), true);
		// getEnteredLicenseKey reads this field, so it must be set here.
		jTextLicenseKey = addRow("License_Key", null, true);
		addButton("Register_Offline", 1);
		addButton("Register_Online", 3);
		// Cancel's choice 2 equals the form's starting choice, so Cancel and closing the window
		// read the same.
		addButton("Cancel", 2);
		pack();
		setLocationRelativeTo(owner);
	}

	public String getAddress() {
		return jTextAddress.getText();
	}
}
