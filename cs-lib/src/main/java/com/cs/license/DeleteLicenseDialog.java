package com.cs.license;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Modal dialog that shows the licence of this machine and deletes its key on Delete: the key and
 * email are cleared and the local ID is made anew, in the registry and in the licence file. If
 * either fails, both are put back. Cancel or closing the window deletes nothing.
 */
public class DeleteLicenseDialog extends LicenseFormDialog {

	private static final long serialVersionUID = 1L;

	private final License license;
	private boolean delSuc = false;

	public DeleteLicenseDialog(Frame owner, License license) {
		super(owner, license, "Delete_License", "Delete_the_license_of_this_computer?", false);
		this.license = license;
		jTextLicenseKey = addRow("License_Key", license.getLicenseKey(), false);
		addButton("Delete", 1);
		addButton("Cancel", 2);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Delete (choice 1) deletes the key and tells when that failed before the dialog closes. */
	@Override
	void choose(int buttonChoice) {
		if (buttonChoice == 1 && !deleteLicense()) {
			JOptionPane.showMessageDialog(this, bundle.getString("License_delete_failed"));
		}
		super.choose(buttonChoice);
	}

	/**
	 * Deletes the key from the registry, then from the licence file; if either fails, the old key,
	 * version, email and local ID are written back to both.
	 */
	private boolean deleteLicense() {
		LicenseController controller = new ExpirationTypeLicense(license);
		// Read before deleting, so the values written back on failure are those from before the
		// attempt.
		String oldLicenseKey = license.getLicenseKey();
		String oldVersion = license.getVersion();
		String oldEmail = license.getEmail();
		String oldLocalID = license.getLocalID();
		// If the registry delete fails, the file delete is not tried, but both restores below
		// still run.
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
