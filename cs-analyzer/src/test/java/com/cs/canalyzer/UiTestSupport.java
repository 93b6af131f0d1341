package com.cs.canalyzer;

import com.cs.database.CSMDF;
import com.cs.database.NChannelHeader;
import com.cs.database.NMeasurementRecordLine;
import com.cs.database.NProtocolHeader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shared by the analyzer's window tests: a database folder holding one record made with the
 * library's writer, and a watcher that answers every message or confirm box with its first
 * button (OK / Yes), once a waiting filler has filled in or answered it, and keeps its text, so
 * no modal box blocks a test.
 */
public class UiTestSupport {

	/** holds every folder the tests make; removed when the tests end */
	private static final File TEMP;

	/** texts of the message boxes answered so far */
	public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<String>());

	/** fillers of the next boxes, one a box in turn: each fills in its box's fields or answers it */
	public static final List<Consumer<JOptionPane>> FILLERS = Collections.synchronizedList(new ArrayList<Consumer<JOptionPane>>());

	/** the waiting actions of {@link #later}: each says whether it is done */
	private static final List<BooleanSupplier> LATER = Collections.synchronizedList(new ArrayList<BooleanSupplier>());

	static {
		// The temporary folder is made once per JVM, and every tempDir() folder goes inside it.
		try {
			TEMP = Files.createTempDirectory("caa-test").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Deletes the folder and everything in it when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(TEMP)));
		// Every 50 ms, runs poll() on the event thread and waits for it to finish, so rounds never
		// overlap.
		Thread watcher = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(50);
					SwingUtilities.invokeAndWait(UiTestSupport::poll);
				} catch (InterruptedException e) {
					// An interrupt ends the watcher.
					return;
				} catch (InvocationTargetException e) {
					// A failing round is printed and polling carries on.
					e.printStackTrace();
				}
			}
		});
		// A daemon thread, so the endless loop never keeps the JVM alive after the tests.
		watcher.setDaemon(true);
		watcher.start();
	}

	/**
	 * On the event thread: answers the showing boxes and runs the waiting actions whose condition
	 * holds. A modal dialog shown from another thread and hidden before that thread waits in the
	 * dialog's event loop leaves the thread waiting for good, so nothing is done until each showing
	 * modal dialog runs its loop here. A box is answered after its own "shown" event, which resets
	 * its value, so the thread that showed it reads Yes.
	 */
	private static void poll() {
		// Counts the nested modal event loops on this event-thread stack: frames in
		// WaitDispatchSupport that called pumpEventsForFilter.
		int loops = 0;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		for (int i = 1; i < stack.length; i++) {
			loops += stack[i].getClassName().startsWith("java.awt.WaitDispatchSupport")
					&& stack[i - 1].getMethodName().equals("pumpEventsForFilter") ? 1 : 0;
		}
		// Each showing modal dialog should own exactly one such loop.
		for (Window w : Window.getWindows()) {
			loops -= w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal() ? 1 : 0;
		}
		// A mismatch means some modal dialog has not reached its loop yet; the next round, 50 ms
		// later, tries again.
		if (loops != 0) {
			return;
		}
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JDialog
					&& ((JDialog) w).getContentPane().getComponentCount() > 0
					&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
				JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				// Queued rather than run now, so the box's pending events, its "shown" event among
				// them, come first.
				SwingUtilities.invokeLater(() -> {
					// Checked again because the box may have closed, or been answered, since it
					// was queued.
					if (w.isShowing() && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
						// String.valueOf also records a panel message, as its toString.
						MESSAGES.add(String.valueOf(pane.getMessage()));
						if (!FILLERS.isEmpty()) {
							// Fillers are used in order, one per box; a box with none left just
							// gets Yes.
							FILLERS.remove(0).accept(pane);
						}
						// A filler that set its own value, such as No, keeps it. YES_OPTION and
						// OK_OPTION are both 0, so this also answers a plain message box.
						if (pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
							pane.setValue(JOptionPane.YES_OPTION);
						}
					}
				});
			}
		}
		// Each waiting action says true once it has run or expired, which removes it.
		LATER.removeIf(BooleanSupplier::getAsBoolean);
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file, so the loop is skipped then.
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		// Children go first because a folder must be empty to delete; a failed delete is ignored.
		f.delete();
	}

	/** a new empty folder */
	public static File tempDir(String prefix) throws IOException {
		// Made inside TEMP so the shutdown hook removes it.
		return Files.createTempDirectory(TEMP.toPath(), prefix).toFile();
	}

	/** 10:00 on 10 March 2020, local time */
	public static long start() {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time's milliseconds, which set() would keep, so every call
		// returns the same value.
		c.clear();
		c.set(2020, Calendar.MARCH, 10, 10, 0, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Opens a new temporary folder as the database and writes one record into it: two channels,
	 * one sample a minute from 10:00 to 12:59 (IDs 0..179), channel 1 holding the ID and channel 2
	 * half of it.
	 */
	public static CSMDF databaseWithRecord() throws Exception {
		// 180 lines, one a minute, fill three hours.
		return databaseWithRecord(IntStream.range(0, 180).toArray());
	}

	/** The same record holding lines of the given IDs only, as after a gap. */
	public static CSMDF databaseWithRecord(int... ids) throws Exception {
		File dir = tempDir("db");
		CSMDF db = new CSMDF();
		db.openDatabase(dir.getAbsolutePath());
		NProtocolHeader pheader = new NProtocolHeader();
		pheader.setDescription("Test record");
		pheader.NumOfDevices = 1;
		pheader.NumOfChannels = 2;
		// 60 s between lines, so ID 60 falls at 11:00.
		pheader.SampleRate = 60;
		pheader.SampleRateFactor = 1000;
		pheader.StartTime = start();
		ArrayList<NChannelHeader> chheaders = new ArrayList<NChannelHeader>();
		for (String name : new String[] { "Flow", "Half" }) {
			NChannelHeader ch = new NChannelHeader();
			ch.setDescription(name);
			ch.setUnitText("l/min");
			ch.Resolution = 1;
			chheaders.add(ch);
		}
		// Any nonzero result is taken as failure.
		if (db.createRecordFile("Logger", pheader, chheaders) != 0) {
			throw new IllegalStateException("record file not created");
		}
		ArrayList<NMeasurementRecordLine> lines = new ArrayList<NMeasurementRecordLine>();
		for (int id : ids) {
			// id / 2.0 keeps halves: ID 179 gives 89.5.
			lines.add(new NMeasurementRecordLine(id, new double[] { id, id / 2.0 }));
		}
		db.addMeasurementRecordLines(new File(db.getDatabaseDirectory() + db.getRecordFileList().get(0)), lines);
		return db;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 tries of 50 ms each wait about 10 s.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// Checked once more after the last sleep, so a condition that came true during it still
		// passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/**
	 * Once the condition holds, within 10 s, runs the action on the event thread without waiting
	 * for it, so the action may open a modal window. Both run when no modal dialog is still on its
	 * way to its event loop, so the action may close one.
	 */
	public static void later(BooleanSupplier condition, Runnable action) {
		long end = System.currentTimeMillis() + 10000;
		LATER.add(() -> {
			// Past the deadline the condition is no longer asked, and the action is dropped
			// without any error.
			boolean holds = System.currentTimeMillis() < end && condition.getAsBoolean();
			if (holds) {
				// Queued rather than run, because poll() runs under invokeAndWait and a modal
				// window opened here would hold the watcher.
				SwingUtilities.invokeLater(action);
			}
			return holds || System.currentTimeMillis() >= end;
		});
	}

	/** the first component of the type in a showing window, or null */
	public static <T extends Component> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			T found = w.isShowing() ? find(w, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** the component itself or the first of its children of the type, or null */
	public static <T extends Component> T find(Component c, Class<T> type) {
		// Depth first: the component itself, then each child's subtree in order.
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** a private component of a window under test, declared by its class or a class it extends */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			Class<?> type = owner.getClass();
			// Walks up to the class that declares the name. If none does, it stops at Object and
			// the lookup below fails as IllegalStateException.
			while (type.getSuperclass() != null && !declares(type, name)) {
				type = type.getSuperclass();
			}
			Field f = type.getDeclaredField(name);
			// Needed to read a private field.
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean declares(Class<?> type, String name) {
		for (Field f : type.getDeclaredFields()) {
			if (f.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
