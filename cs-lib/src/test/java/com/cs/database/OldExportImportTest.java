/*
 * Checks that listing records offers to convert a file in the old export format and honours the
 * answer. writeOldExport builds that file with Java serialization. answer() starts a thread that
 * waits for the test thread's modal confirm dialog and sets the pane's value. On NO the file stays
 * and nothing is listed. On YES the record is converted, listed and the file renamed with
 * ".updated". The test is skipped on a headless machine.
 */
package com.cs.database;

import static org.junit.Assert.*;

import com.cs.ModalLoop;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** checkVersion asks with a confirm dialog: needs a display (xvfb-run). */
public class OldExportImportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes an export of the old program: one protocol of 2 channels with 5 records each. */
	static void writeOldExport(File file) throws Exception {
		// The stream holds counts before objects: protocols, then the header, the channel count,
		// and for each channel its header, a record count and the records. The reader relies on
		// this order.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeInt(1);
			ProtocolHeader ph = new ProtocolHeader();
			ph.pref = 7;
			ph.stime = new Timestamp(CSMDFTest.START);
			ph.etime = new Timestamp(CSMDFTest.START + 4000);
			ph.srate = 1;
			ph.description = "Old export";
			out.writeObject(ph);
			out.writeInt(2);
			// n numbers the channels 1 and 2, giving cref 7001 and 7002.
			for (short n = 1; n <= 2; n++) {
				ChannelHeader ch = new ChannelHeader();
				ch.pref = 7;
				ch.cref = 7000 + n;
				ch.dname = "DS300";
				ch.uuid = "12";
				// The second channel has no name, so the import derives "DS300.2" from device name
				// and channel number.
				ch.name = n == 1 ? "Temp" : "";
				ch.number = n;
				ch.unit = n == 1 ? "\u00B0C" : "%";
				ch.resolution = 1;
				out.writeObject(ch);
				out.writeInt(5);
				for (int id = 0; id < 5; id++) {
					MeasurementRecord r = new MeasurementRecord();
					r.cref = ch.cref;
					r.id = id;
					// Channel 1 holds id + 0.5 and channel 2 holds 2·id + 0.5; id 4 gives 4.5 and
					// 8.5.
					r.value = id * n + 0.5f;
					out.writeObject(r);
				}
			}
		}
	}

	/** Answers the next confirm dialog that this thread shows with the given option, from another thread. */
	static Thread answer(int option) {
		// Captured before the new thread starts, since only this thread's stack shows the modal
		// loop.
		Thread shower = Thread.currentThread();
		Thread t = new Thread(() -> {
			// Up to 400 polls 50 ms apart, about 20 s.
			for (int i = 0; i < 400; i++) {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && ModalLoop.entered(shower)
							&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						// Setting a JOptionPane's value closes its dialog and becomes the answer;
						// it runs on the event thread.
						SwingUtilities.invokeLater(() -> pane.setValue(option));
						return;
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// Not a daemon: the test joins it, so it must end on its own.
		t.start();
		return t;
	}

	@Test
	public void oldExportFileIsImportedWhenTheUserAgrees() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		CSMDF db = CSMDFTest.newDatabase(tmp.getRoot());
		File old = new File(tmp.getRoot(), "old.csd");
		writeOldExport(old);

		Thread no = answer(JOptionPane.NO_OPTION);
		// Answered NO, the old file is neither converted nor listed.
		assertTrue(db.getProtocolHeaderList().isEmpty());
		no.join();
		assertTrue(old.exists());

		// the listing that converts the file lists the converted record
		Thread yes = answer(JOptionPane.YES_OPTION);
		// The same call that converts the file already returns the converted record.
		assertEquals(1, db.getProtocolHeaderList().size());
		yes.join();
		assertFalse(old.exists());
		assertTrue(new File(tmp.getRoot(), "old.csd.updated").exists());

		ArrayList<NProtocolHeader> list = db.getProtocolHeaderList();
		assertEquals(1, list.size());
		NProtocolHeader ph = list.get(0);
		assertEquals("Old export", ph.getDescription());
		assertEquals(5, ph.NumOfSamples);
		// The DeviceID comes from the channels' uuid "12".
		assertEquals(12, ph.DeviceID);
		ArrayList<NChannelHeader> chs = CSMDF.findChannelHeaders(ph.Pref);
		assertEquals("Temp", chs.get(0).getDescription());
		assertEquals("\u00B0C", chs.get(0).getUnitText());
		assertEquals("DS300.2", chs.get(1).getDescription());
		ArrayList<NMeasurementRecordLine> lines = db.queryMeasurementRecord(ph.Pref, null, -1, -1);
		assertEquals(5, lines.size());
		assertEquals(4, lines.get(4).ID);
		assertArrayEquals(new double[] { 4.5, 8.5 }, lines.get(4).Values, 0);
	}
}
