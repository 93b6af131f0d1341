package com.cs.license;

import static org.junit.Assert.*;

import com.cs.ModalLoop;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start's licence check, entering and deleting a licence, each on a machine of its own: the
 * user's home and the registry stand-in lie in a temporary folder. Dialogs are answered from
 * another thread.
 */
public class ExpirationTypeLicenseTest {

	/**
	 * Gives the texts that label and button lookups compare against, so the searches follow the
	 * bundle's wording.
	 */
	static final ResourceBundle TEXTS = ResourceBundle.getBundle("com/cs/cslibText");

	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private String realHome;
	private ExpirationTypeLicense check;

	@Before
	public void freshMachine() {
		realHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getRoot().getPath());
		System.setProperty("cs.registry.file", new File(home.getRoot(), "registry.properties").getPath());
		check = new ExpirationTypeLicense(new License());
		// Every test starts from a successful install, which also writes the licence file checked
		// below.
		assertTrue(check.install());
	}

	@After
	public void restore() {
		System.setProperty("user.home", realHome);
		System.clearProperty("cs.registry.file");
		// The flag is static and two tests set it, so it is reset to keep the next test on
		// CustLicenseDialog.
		LicenseConst.DISPLAY_ONLINE_REGISTRATION = false;
	}

	@Test
	public void freshMachineRunsATrialThatEndsAndNoStoredKeyPasses() {
		assertFalse(check.isLicensed());
		assertEquals(29, check.dayToExpire());	// 30 days less the moments since the install
		assertTrue(new File(home.getRoot(), LicenseConst.LICENSE_FILE_NAME).isFile());

		License lic = check.readLicense();
		// Moving the install 31 days back puts it past the 30-day trial, so dayToExpire turns
		// negative.
		lic.getInstallationDate().add(Calendar.DAY_OF_MONTH, -31);
		lic.setLicenseKey("made-up-key");
		// Both registry and file are rewritten, so the second install reads the older date and the
		// made-up key from either source.
		check.createLicenseRegistry(lic);
		check.writeLicenseFile(lic);
		assertTrue(check.install());
		assertTrue(check.dayToExpire() < 0);
		assertFalse(check.isLicensed());
		assertFalse(LicenseConst.IS_HAD_REG);
	}

	/**
	 * If a dialog were never answered the modal call would block for good; the timeout ends the
	 * test then.
	 */
	@Test(timeout = 20000)
	public void madeUpKeyIsRefusedInBothDialogs() {
		whenShown(CustLicenseDialog.class, d -> {
			field(d, "License_Key").setText("1234-5678-9ABC-DEF0");
			button(d, "Register").doClick();
		});
		assertEquals(LicenseController.INPUT_LICENSE_INVALID, check.inputLicenseInformation());

		// With the flag set, inputLicenseInformation shows LicenseDialog, whose offline button
		// registers.
		LicenseConst.DISPLAY_ONLINE_REGISTRATION = true;
		whenShown(LicenseDialog.class, d -> {
			field(d, "License_Key").setText("1234-5678-9ABC-DEF0");
			button(d, "Register_Offline").doClick();
		});
		assertEquals(LicenseController.INPUT_LICENSE_INVALID, check.inputLicenseInformation());
		// A refused key leaves the registry's Key value empty.
		assertEquals("", WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, LicenseConst.REG_KEY_ROOT, "Key"));
		assertFalse(check.isLicensed());
	}

	@Test(timeout = 20000)
	public void cancelOrClosingTheWindowIsACancel() {
		whenShown(CustLicenseDialog.class, d -> button(d, "Cancel").doClick());
		assertEquals(LicenseController.INPUT_LICENSE_USER_CANCEL, check.inputLicenseInformation());

		LicenseConst.DISPLAY_ONLINE_REGISTRATION = true;
		// A WINDOW_CLOSING event is answered like Cancel.
		whenShown(LicenseDialog.class, d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		assertEquals(LicenseController.INPUT_LICENSE_USER_CANCEL, check.inputLicenseInformation());
		assertFalse(check.isLicensed());
	}

	@Test(timeout = 20000)
	public void deleteClearsTheKeyInRegistryAndFileAndCancelKeepsIt() {
		License lic = check.readLicense();
		lic.setLicenseKey("made-up-key");
		lic.setEmail("user@example.com");
		check.createLicenseRegistry(lic);
		check.writeLicenseFile(lic);

		// Cancel reports DELETE_LICENSE_INVALID and leaves the stored key as it was.
		whenShown(DeleteLicenseDialog.class, d -> button(d, "Cancel").doClick());
		assertEquals(LicenseController.DELETE_LICENSE_INVALID, check.deleteLicenseInformation());
		assertEquals("made-up-key", check.readFromRegistry().getLicenseKey());

		// Carries the text read on the event thread back to the test thread.
		AtomicReference<String> shownKey = new AtomicReference<String>();
		whenShown(DeleteLicenseDialog.class, d -> {
			shownKey.set(field(d, "License_Key").getText());
			button(d, "Delete").doClick();
		});
		assertEquals(LicenseController.DELETE_LICENSE_VALID, check.deleteLicenseInformation());
		assertEquals("made-up-key", shownKey.get());
		assertEquals("", check.readFromRegistry().getLicenseKey());
		assertEquals("", check.readFromRegistry().getEmail());
		assertEquals("", check.readFromFile().getLicenseKey());
	}

	/**
	 * Once a window of the type shows and this thread runs its modal loop, runs the action on it on
	 * the event thread.
	 */
	static <T extends Window> void whenShown(Class<T> type, Consumer<T> action) {
		// Captured before the helper starts, because ModalLoop.entered needs the stack of this
		// thread, not the helper's.
		Thread shower = Thread.currentThread();
		Thread t = new Thread(() -> {
			// Polls up to 200 times 50 ms apart, about 10 s, and gives up silently after that.
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows()) {
					if (type.isInstance(w) && w.isShowing() && ModalLoop.entered(shower)) {
						// Acting through invokeLater keeps Swing calls on the event thread, and
						// returning right after means one call answers one window only.
						SwingUtilities.invokeLater(() -> action.accept(type.cast(w)));
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// Daemon, so a helper that never finds its window does not hold up the JVM.
		t.setDaemon(true);
		t.start();
	}

	/** the text field labelled with the text of the key */
	static JTextField field(Container c, String key) {
		// getLabelFor returns the component the label was set for, here its text field.
		return (JTextField) find(c, JLabel.class, TEXTS.getString(key)).getLabelFor();
	}

	static AbstractButton button(Container c, String key) {
		return find(c, AbstractButton.class, TEXTS.getString(key));
	}

	static <T extends Component> T find(Component c, Class<T> type, String text) {
		// A depth-first search that returns the first match in component order, or null when none
		// matches.
		if (type.isInstance(c) && text.equals(c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText())) {
			return type.cast(c);
		}
		// Components that are not containers have no children to search.
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			T found = find(child, type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
