/*
 * Points user.home and the registry file property at a temp folder, runs the licence action, and
 * checks the LocalID and Version registry values and the licence file. After the registry file is
 * deleted, a reinstall must restore the same InstallationDate.
 */
package com.cs.license;

import static org.junit.Assert.*;

import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PostInstallLicenseActionTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	/**
	 * Read when the test object is built, before the test changes user.home.
	 */
	private final String realHome = System.getProperty("user.home");

	@After
	public void restore() {
		System.setProperty("user.home", realHome);
		// Cleared so WinRegistry falls back to its default file afterwards.
		System.clearProperty("cs.registry.file");
	}

	@Test
	public void installLeavesALicenceInRegistryAndFileAndAReinstallKeepsTheTrialDate() {
		System.setProperty("user.home", home.getRoot().getPath());
		File registry = new File(home.getRoot(), "registry.properties");
		System.setProperty("cs.registry.file", registry.getPath());

		assertTrue(new PostInstallLicenseAction().install(null));
		assertEquals(License.calculateLocalID(), WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, LicenseConst.REG_KEY_ROOT, "LocalID"));
		assertEquals(LicenseConst.VERSION, WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, LicenseConst.REG_KEY_ROOT, "Version"));
		assertTrue(new File(home.getRoot(), LicenseConst.LICENSE_FILE_NAME).isFile());
		Object installed = WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, LicenseConst.REG_KEY_ROOT, "InstallationDate");

		// the registry lost, a new install takes the licence back from the file
		assertTrue(registry.delete());
		assertTrue(new PostInstallLicenseAction().install(null));
		assertEquals(installed, WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, LicenseConst.REG_KEY_ROOT, "InstallationDate"));
	}
}
