/*
 * Checks that the registration dialog started through its main method shows the local ID and
 * serial number stored in the registry, and that its first button closes it. The test points
 * user.home and the registry file property at a temporary folder, and resets both after each test
 * so later tests see the real home folder and no registry override.
 */
package com.cs.caa.registaer;

import static org.junit.Assert.*;

import com.cs.license.ExpirationTypeLicense;
import com.cs.license.License;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistrationInfoDialogTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private final String realHome = System.getProperty("user.home");

	@After
	public void restore() {
		System.setProperty("user.home", realHome);
		System.clearProperty("cs.registry.file");
	}

	/**
	 * The timeout bounds the lookup loop below, which would otherwise spin for good if the dialog
	 * never showed.
	 */
	@Test(timeout = 20000)
	public void mainShowsTheStoredLocalIdAndSerialNumber() throws Exception {
		System.setProperty("user.home", home.getRoot().getPath());
		System.setProperty("cs.registry.file", new File(home.getRoot(), "registry.properties").getPath());
		ExpirationTypeLicense controller = new ExpirationTypeLicense(null);
		License lic = new License();
		lic.setSerialNumber("AB12-CD34-EF56-GH78");
		// The registry entry must exist before main runs, since the dialog's fields are expected
		// to show this licence's local ID and serial number.
		assertTrue(controller.createLicenseRegistry(lic));
		controller.readLicense();

		RegistrationInfoDialog.main(new String[0]);
		RegistrationInfoDialog dialog = null;
		// The dialog is looked up among all windows every 50 ms until an instance is showing.
		while (dialog == null) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof RegistrationInfoDialog && w.isShowing())
					dialog = (RegistrationInfoDialog) w;
		}
		List<String> texts = new ArrayList<String>();
		List<JButton> buttons = new ArrayList<JButton>();
		collect(dialog, texts, buttons);
		// the local ID, then the four parts of the serial number
		assertEquals(lic.getLocalID(), texts.get(0));
		// Joining the four fields with spaces turns AB12, CD34, EF56 and GH78 back into the serial
		// number, with spaces where the dashes were.
		assertEquals("AB12 CD34 EF56 GH78", String.join(" ", texts.subList(1, 5)));
		// The click runs on the event thread and is waited for, so the dialog has been hidden
		// before isShowing is checked.
		SwingUtilities.invokeAndWait(buttons.get(0)::doClick);
		assertFalse(dialog.isShowing());
	}

	/**
	 * Walks the component tree depth first, so the index-based asserts depend on the order in
	 * which the dialog adds its fields and buttons.
	 */
	static void collect(Component c, List<String> texts, List<JButton> buttons) {
		if (c instanceof JTextField)
			texts.add(((JTextField) c).getText());
		if (c instanceof JButton)
			buttons.add((JButton) c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, texts, buttons);
	}
}
