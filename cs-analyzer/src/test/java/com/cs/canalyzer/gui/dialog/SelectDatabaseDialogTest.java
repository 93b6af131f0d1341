/*
 * Drives SelectDatabaseDialog over a CommonValue whose list starts with one open, empty database,
 * reaching its private widgets by name through field. One test adds a second entry through the New
 * dialog and a file chooser, then opens it and checks the record it holds. The other shows that
 * Remove and Select do nothing without a chosen row, and that an entry whose path lies below a
 * regular file fails to open while the earlier database and selected index stay as they were.
 */
package com.cs.canalyzer.gui.dialog;

import static com.cs.canalyzer.UiTestSupport.MESSAGES;
import static com.cs.canalyzer.UiTestSupport.field;
import static com.cs.canalyzer.UiTestSupport.later;
import static com.cs.canalyzer.UiTestSupport.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cs.canalyzer.UiTestSupport;
import com.cs.canalyzer.structs.CommonValue;
import com.cs.canalyzer.structs.DatabaseInformation;
import com.cs.database.CSMDF;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicFileChooserUI;

import org.junit.Test;

public class SelectDatabaseDialogTest {

	/** The open database is an empty folder, the only entry of the list. */
	private static CommonValue emptyDatabase() throws Exception {
		CSMDF db = new CSMDF();
		DatabaseInformation info = new DatabaseInformation();
		info.DatabasePath = UiTestSupport.tempDir("empty").getPath();
		// The result of openDatabase is not checked here; the folder is freshly made and empty.
		db.openDatabase(info.DatabasePath);
		CommonValue common = new CommonValue();
		common.setDataBase(db);
		common.getDatabaseInformations().add(info);
		return common;
	}

	@Test
	public void addsAFolderAndOpensIt() throws Exception {
		String folder = UiTestSupport.databaseWithRecord().getDatabaseDirectory();
		CommonValue common = emptyDatabase();
		SelectDatabaseDialog dlg = new SelectDatabaseDialog(common);
		JDialog add = field(dlg, "jDialogNew");
		JLabel path = field(dlg, "jLabelDBPath");

		// New: name it, pick the folder in the file chooser, OK
		later(() -> add.isShowing(), () -> {
			UiTestSupport.<JTextField>field(dlg, "jTextDBName").setText("Second");
			UiTestSupport.<JButton>field(dlg, "jButtonSelectFile").doClick();
		});
		File chosen = new File(folder);
		// Pointing the chooser at the parent directory makes the chosen folder an entry of its
		// list.
		later(() -> showing(JFileChooser.class) != null,
				() -> showing(JFileChooser.class).setCurrentDirectory(chosen.getParentFile()));
		// chosen once the chooser has listed the folder, so no late listing clears the choice
		later(() -> showing(JFileChooser.class) != null
				&& ((BasicFileChooserUI) showing(JFileChooser.class).getUI()).getModel().contains(chosen), () -> {
			JFileChooser fc = showing(JFileChooser.class);
			fc.setSelectedFile(chosen);
			fc.approveSelection();
		});
		// OK is clicked only after the path label shows the chosen folder's absolute path, so the
		// entry is stored with that path.
		later(() -> chosen.getAbsolutePath().equals(path.getText()), () -> {
			UiTestSupport.<JButton>field(dlg, "jButtonOK").doClick();
		});
		UiTestSupport.<JButton>field(dlg, "jButtonNewDB").doClick();
		// The new entry comes after the empty database, at index 1.
		assertEquals("Second", common.getDatabaseInformations().get(1).Name);
		assertEquals(2, UiTestSupport.<JTable>field(dlg, "jTableMain").getRowCount());

		// Select the new entry
		UiTestSupport.<JTable>field(dlg, "jTableMain").setRowSelectionInterval(1, 1);
		MESSAGES.clear();
		UiTestSupport.<JButton>field(dlg, "jButtonSelectDB").doClick();
		assertEquals("[Database opened successfully.]", MESSAGES.toString());
		assertFalse(dlg.isDisplayable());
		assertEquals(1, common.getSelectedDatabaseIndex());
		// The folder from databaseWithRecord holds one record, so the opened database lists one
		// header.
		assertEquals(1, common.getDataBase().getProtocolHeaderList().size());
	}

	/**
	 * A folder that cannot be made is refused and the open database stays open; Select and
	 * Remove without a chosen row do nothing.
	 */
	@Test
	public void refusesAFolderThatCannotBeMadeAndActsOnlyOnAChosenRow() throws Exception {
		CommonValue common = emptyDatabase();
		String open = common.getDataBase().getDatabaseDirectory();
		DatabaseInformation bad = new DatabaseInformation();
		File file = new File(UiTestSupport.tempDir("file"), "file.txt");
		assertTrue(file.createNewFile());
		// A path below a regular file, so no folder can ever be made there.
		bad.DatabasePath = file + File.separator + "db";
		common.getDatabaseInformations().add(bad);
		SelectDatabaseDialog dlg = new SelectDatabaseDialog(common);
		JTable table = field(dlg, "jTableMain");

		// Without a selected row neither Remove nor Select acts: the list keeps both entries and
		// no message appears.
		table.clearSelection();
		MESSAGES.clear();
		UiTestSupport.<JButton>field(dlg, "jButtonRemove").doClick();
		UiTestSupport.<JButton>field(dlg, "jButtonSelectDB").doClick();
		assertEquals(2, common.getDatabaseInformations().size());
		assertEquals("[]", MESSAGES.toString());

		table.setRowSelectionInterval(1, 1);
		UiTestSupport.<JButton>field(dlg, "jButtonSelectDB").doClick();
		// The failure leaves the dialog open, the selected index at 0 and the first database open.
		assertTrue(MESSAGES.toString(), MESSAGES.get(0).startsWith("<html>Opening the database failed."));
		assertTrue(dlg.isDisplayable());
		assertEquals(0, common.getSelectedDatabaseIndex());
		assertEquals(open, common.getDataBase().getDatabaseDirectory());
	}
}
