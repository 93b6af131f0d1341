/*
 * Starts the analyzer and runs its main window. main checks the licence, opens the default
 * database, reports the old-database upgrade if one happened, and only then builds the window on
 * the event thread. The window keeps the records list and the table model in step, row for row, so
 * a selected table row indexes the records list. reloadRecords refills both from the current
 * database, filtered by the period fields that the time-period dialog sets and Show_All_Records
 * clears. Export and print preview each act on the selected record, and the instrument menu calls
 * reloadRecords after it reads a logger into the database.
 */
package com.cs.canalyzer;

import com.cs.caa.registaer.RegistrationInfoDialog;
import com.cs.canalyzer.file.export.ExportDataOptionDialog;
import com.cs.canalyzer.file.export.ExportingDataDialog;
import com.cs.canalyzer.gui.GUIConst;
import com.cs.canalyzer.gui.InstrumentMenu;
import com.cs.canalyzer.gui.dialog.SelectDatabaseDialog;
import com.cs.canalyzer.gui.dialog.settings.SelectTimePeriodDialog;
import com.cs.canalyzer.gui.dialog.settings.ServiceCompanySettingDialog;
import com.cs.canalyzer.print.printing.NewWaitingDialog;
import com.cs.canalyzer.print.printing.PrintDetailGraphicPreviewDialog;
import com.cs.canalyzer.structs.BasicSetting;
import com.cs.canalyzer.structs.CommonValue;
import com.cs.canalyzer.structs.DatabaseInformation;
import com.cs.database.CSMDF;
import com.cs.database.NChannelHeader;
import com.cs.database.NMeasurementRecordLine;
import com.cs.database.NProtocolHeader;
import com.cs.database.upgrade.Upgrader;
import com.cs.database.upgrade.UpgraderHSQLDBToCSMDF;
import com.cs.license.ExpirationTypeLicense;
import com.cs.license.License;
import com.cs.license.LicenseController;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * The analyzer program: it checks the licence, opens the default database and shows the records
 * of the open database in a main window whose menus open the analyzer's dialogs.
 */
@SuppressWarnings("serial")
public class CAnalyzer extends JFrame {

	private static final ResourceBundle TEXTS = ResourceBundle.getBundle("com/cs/canalyzer/CAATexts");

	/**
	 * Holds the database list and the selected database; every read of records goes through its
	 * getDataBase, so a database chosen later is used from then on.
	 */
	private final CommonValue commonValue;
	private final ExpirationTypeLicense license;
	/**
	 * Loaded in the constructor and handed to the service company dialog.
	 */
	private final BasicSetting basicSetting = new BasicSetting();

	/** one row per shown record, in the order of records */
	private final DefaultTableModel recordModel;
	private final JTable recordTable;
	/**
	 * Entry i is the record shown in table row i; reloadRecords clears and fills both together,
	 * and selectedRecord relies on that.
	 */
	private final ArrayList<NProtocolHeader> records = new ArrayList<NProtocolHeader>();

	/** records are shown only if they start within this period; a null bound is open */
	private Calendar periodStart = null;
	/**
	 * With both bounds null every record is shown.
	 */
	private Calendar periodEnd = null;

	public static void main(String[] args) {
		final ExpirationTypeLicense license = new ExpirationTypeLicense(new License());
		if (!checkLicense(license)) {
			System.exit(1);
		}
		final CommonValue common = openDefaultDatabase();
		int upgrade = UpgraderHSQLDBToCSMDF.upgradeOldDatabase();
		// A message shows only when an upgrade was attempted; the text gets the report file name
		// as its first argument and the upgrade code as its second.
		if (upgrade != Upgrader.DB_UPGRADE_DATABASE_NOT_EXIST && upgrade != Upgrader.DB_UPGRADE_DATABASE_ALREADY_UPGRADED) {
			JOptionPane.showMessageDialog(null, MessageFormat.format(TEXTS.getString(upgrade == Upgrader.DB_UPGRADE_OK
					? "Old_database_upgraded" : "Old_database_upgrade_failed"), Upgrader.REPORT_FILE_NAME, upgrade));
		}
		// The window is created and shown on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new CAnalyzer(common, license).setVisible(true);
			}
		});
	}

	/**
	 * Installs the licence on first start, then passes a stored licence or a running trial, and
	 * tells how many trial days are left. Once the trial is over without a licence, the user may
	 * enter one; the program may go on only if that succeeds.
	 */
	static boolean checkLicense(ExpirationTypeLicense license) {
		license.install();
		if (license.isLicensed()) {
			return true;
		}
		// More than zero days means the trial is still running, e.g. 5 days left shows the count
		// and lets the program start.
		int days = license.dayToExpire();
		if (days > 0) {
			JOptionPane.showMessageDialog(null, MessageFormat.format(TEXTS.getString("Trial_days_left"), days));
			return true;
		}
		JOptionPane.showMessageDialog(null, TEXTS.getString("Trial_period_is_over"));
		int answer = license.inputLicenseInformation();
		if (answer == LicenseController.INPUT_LICENSE_INVALID) {
			JOptionPane.showMessageDialog(null, TEXTS.getString("License_key_not_accepted"));
		}
		// Any answer other than valid returns false and main exits with status 1; an answer that
		// is neither valid nor invalid shows no message.
		return answer == LicenseController.INPUT_LICENSE_VALID;
	}

	/**
	 * The database the library opens by default, as the one entry of the database list.
	 */
	static CommonValue openDefaultDatabase() {
		CSMDF db = new CSMDF();
		CommonValue common = new CommonValue();
		common.setDataBase(db);
		DatabaseInformation info = new DatabaseInformation();
		// the folder as the user names it, without the separator the library ends it with
		info.DatabasePath = db.getDatabaseDirectory().replaceAll("[\\\\/]+$", "");
		common.getDatabaseInformations().add(info);
		// Selects the single entry just added.
		common.setSelectedDatabaseIndex(0);
		return common;
	}

	public CAnalyzer(CommonValue common, ExpirationTypeLicense license) {
		commonValue = common;
		this.license = license;
		basicSetting.load();
		setTitle(TEXTS.getString("Analyzer"));
		setIconImage(new ImageIcon(getClass().getResource("/com/cs/canalyzer/gui/img/logo.png")).getImage());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// The column order here must match the order of the cells that reloadRecords adds for each
		// row.
		recordModel = new DefaultTableModel(new Object[] { TEXTS.getString("Description"), TEXTS.getString("Start_Time"),
				TEXTS.getString("End_Time"), TEXTS.getString("Samples"), TEXTS.getString("Channels") }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Cells are read-only, so the table only shows records.
				return false;
			}
		};
		JScrollPane listPanel = createRecordListPanel();
		// The view inside the scroll pane is the table that createRecordListPanel made, which
		// shares recordModel.
		recordTable = (JTable) listPanel.getViewport().getView();
		// Single selection makes selectedRecord return exactly one record.
		recordTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getContentPane().add(listPanel, BorderLayout.CENTER);

		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu(TEXTS.getString("File"));
		file.add(item("Database...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectDatabase();
			}
		}));
		file.add(item("Export_Data...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportSelectedRecord();
			}
		}));
		file.add(item("Print_Preview...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				previewSelectedRecord();
			}
		}));
		file.addSeparator();
		file.add(item("Exit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Posts a closing event so Exit takes the same path as the window's close button,
				// which ends the program through EXIT_ON_CLOSE.
				dispatchEvent(new WindowEvent(CAnalyzer.this, WindowEvent.WINDOW_CLOSING));
			}
		}));
		menuBar.add(file);

		JMenu settings = new JMenu(TEXTS.getString("Settings"));
		settings.add(item("Service_Company...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ServiceCompanySettingDialog dlg = new ServiceCompanySettingDialog(basicSetting);
				dlg.setModal(true);
				dlg.setVisible(true);
			}
		}));
		settings.add(item("Select_Time_Period...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectTimePeriod();
			}
		}));
		settings.add(item("Show_All_Records", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				periodStart = null;
				periodEnd = null;
				reloadRecords();
			}
		}));
		menuBar.add(settings);

		// The supplier reads the database at each call, so the instrument menu reads into
		// whichever database is selected at that moment; reloadRecords is run after a logger read
		// adds records.
		menuBar.add(new InstrumentMenu(this, () -> commonValue.getDataBase(), this::reloadRecords));

		JMenu licence = new JMenu(TEXTS.getString("License"));
		licence.add(item("Registration_Info", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new RegistrationInfoDialog(CAnalyzer.this, true).setVisible(true);
			}
		}));
		licence.add(item("Enter_License...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An answer that is neither valid nor invalid shows no message.
				int answer = CAnalyzer.this.license.inputLicenseInformation();
				if (answer == LicenseController.INPUT_LICENSE_VALID) {
					JOptionPane.showMessageDialog(CAnalyzer.this, TEXTS.getString("License_registered"));
				} else if (answer == LicenseController.INPUT_LICENSE_INVALID) {
					JOptionPane.showMessageDialog(CAnalyzer.this, TEXTS.getString("License_key_not_accepted"));
				}
			}
		}));
		licence.add(item("Delete_License...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (CAnalyzer.this.license.deleteLicenseInformation() == LicenseController.DELETE_LICENSE_VALID) {
					JOptionPane.showMessageDialog(CAnalyzer.this, TEXTS.getString("License_deleted"));
				}
			}
		}));
		menuBar.add(licence);
		setJMenuBar(menuBar);

		// Fills the table once at start, with no period set, so every record of the database
		// shows.
		reloadRecords();
		setSize(800, 500);
		setLocationRelativeTo(null);
	}

	private static JMenuItem item(String key, ActionListener action) {
		JMenuItem item = new JMenuItem(TEXTS.getString(key));
		item.addActionListener(action);
		return item;
	}

	/** a scrolled table of the record list; every one made shows the same rows */
	JScrollPane createRecordListPanel() {
		return new JScrollPane(new JTable(recordModel));
	}

	/** Reads the records of the open database again, keeping those within the period. */
	void reloadRecords() {
		records.clear();
		recordModel.setRowCount(0);
		// Both bounds are inclusive and compare start times in milliseconds, e.g. with periodStart
		// at 08:00 a record starting at 07:59 is skipped and one starting at 08:00 is kept.
		for (NProtocolHeader pheader : commonValue.getDataBase().getProtocolHeaderList()) {
			if ((periodStart != null && pheader.StartTime < periodStart.getTimeInMillis())
					|| (periodEnd != null && pheader.StartTime > periodEnd.getTimeInMillis())) {
				continue;
			}
			records.add(pheader);
			recordModel.addRow(new Object[] { pheader.getDescription(),
					GUIConst.DEFAULT_DATE_AND_TIME_FORMAT(new Timestamp(pheader.StartTime)),
					pheader.StopTime == 0 ? "" : GUIConst.DEFAULT_DATE_AND_TIME_FORMAT(new Timestamp(pheader.StopTime)),
					pheader.NumOfSamples, pheader.NumOfChannels });
		}
	}

	private void selectDatabase() {
		SelectDatabaseDialog dlg = new SelectDatabaseDialog(commonValue);
		// Records are reloaded once the dialog is disposed, so the table shows the database the
		// dialog leaves selected.
		dlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				reloadRecords();
			}
		});
		dlg.setVisible(true);
	}

	/**
	 * The pickers keep to the days of the shown database's records, from the first start to the
	 * last start or stop.
	 */
	private void selectTimePeriod() {
		// Both bounds start at the current time, so with no records the pickers open on today.
		Calendar first = Calendar.getInstance();
		Calendar last = Calendar.getInstance();
		boolean any = false;
		for (NProtocolHeader pheader : commonValue.getDataBase().getProtocolHeaderList()) {
			// The later of start and stop is used, so a stop time of 0 falls back to the start
			// time, e.g. start 1000 and stop 0 give an end of 1000.
			long end = Math.max(pheader.StartTime, pheader.StopTime);
			if (!any || pheader.StartTime < first.getTimeInMillis()) {
				first.setTimeInMillis(pheader.StartTime);
			}
			if (!any || end > last.getTimeInMillis()) {
				last.setTimeInMillis(end);
			}
			any = true;
		}
		SelectTimePeriodDialog dlg = new SelectTimePeriodDialog(first, last, true);
		dlg.setModal(true);
		dlg.setVisible(true);
		if (dlg.getSelection() != SelectTimePeriodDialog.SELECTION_OK) {
			return;
		}
		periodStart = dlg.getStartTime();
		// Without a chosen end only the lower bound filters the records.
		periodEnd = dlg.selectEndTime() ? dlg.getEndTime() : null;
		reloadRecords();
	}

	/** The selected record, or null after asking for one when no row is selected. */
	private NProtocolHeader selectedRecord() {
		int row = recordTable.getSelectedRow();
		if (row < 0) {
			JOptionPane.showMessageDialog(this, TEXTS.getString("Please_select_a_record"));
			return null;
		}
		// The table has no sorter, so the view row equals the model row and the index into
		// records.
		return records.get(row);
	}

	/**
	 * Previews the selected record's measurement lines, read through the database as the export
	 * reads them: the time, then each channel's value at its resolution.
	 */
	private void previewSelectedRecord() {
		NProtocolHeader pheader = selectedRecord();
		if (pheader == null) {
			return;
		}
		ArrayList<NChannelHeader> chheaders = CSMDF.findChannelHeaders(pheader.Pref);
		DefaultTableModel lines = new DefaultTableModel(0, 0);
		lines.addColumn("TIME");
		for (NChannelHeader chheader : chheaders) {
			lines.addColumn(CommonValue.getViewChannelFullName(pheader, chheader));
		}
		// Null and -1 bounds ask for all lines of the record, the same -1 convention export uses
		// for all data.
		for (NMeasurementRecordLine line : commonValue.getDataBase().queryMeasurementRecord(pheader.Pref, null, -1, -1)) {
			Object[] cells = new Object[chheaders.size() + 1];
			// The cast to long before multiplying keeps the product from overflowing int; e.g.
			// rate 10, factor 1000 and line ID 3 give a time 30000 ms after the start.
			cells[0] = CSMDF.DEFAULT_DATE_AND_TIME_FORMAT(pheader.StartTime + (long) pheader.SampleRate * pheader.SampleRateFactor * line.ID);
			for (int i = 0; i < chheaders.size(); i++) {
				// Decimal places follow the channel's resolution, negative ones taken as 0, e.g.
				// resolution 2 turns 3.14159 into "3.14"; Values[i] belongs to channel header i.
				cells[i + 1] = String.format("%." + Math.max(chheaders.get(i).Resolution, 0) + "f", line.Values[i]);
			}
			lines.addRow(cells);
		}
		new PrintDetailGraphicPreviewDialog(new JScrollPane(new JTable(lines))).setVisible(true);
	}

	/**
	 * Asks for all data or a period, then for the target file, and exports the selected record.
	 */
	private void exportSelectedRecord() {
		NProtocolHeader pheader = selectedRecord();
		if (pheader == null) {
			return;
		}
		ExportDataOptionDialog option = new ExportDataOptionDialog(pheader, commonValue.getDataBase());
		option.setModal(true);
		option.setVisible(true);
		if (option.getSelection() == ExportDataOptionDialog.SELECTION_CANCEL) {
			return;
		}
		// Left at -1 the whole record is exported; only the time-period choice sets real bounds.
		int startID = -1;
		int endID = -1;
		if (option.getSelection() == ExportDataOptionDialog.SELECTION_SELECT_TIME_PERIOD) {
			startID = option.getStartID();
			endID = option.getEndID();
		}

		JFileChooser fc = new JFileChooser();
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new FileNameExtensionFilter(TEXTS.getString("CSV_Files"), "csv"));
		fc.addChoosableFileFilter(new FileNameExtensionFilter(TEXTS.getString("Excel_97_Files"), "xls"));
		fc.addChoosableFileFilter(new FileNameExtensionFilter(TEXTS.getString("Excel_Files"), "xlsx"));
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String fileName = fc.getSelectedFile().getAbsolutePath();
		// The accept-all filter is off, so the chosen filter is one of the three extension
		// filters, each with a single extension.
		String extension = ((FileNameExtensionFilter) fc.getFileFilter()).getExtensions()[0];
		// A name already ending in csv, xls or xlsx, in any case, is kept, otherwise the filter's
		// extension is added, e.g. "run1" under the xlsx filter becomes "run1.xlsx" while
		// "run1.CSV" stays as typed even under the xls filter.
		if (!fileName.toLowerCase().matches(".*\\.(csv|xls|xlsx)")) {
			fileName += "." + extension;
		}
		export(pheader, fileName, startID, endID);
	}

	/**
	 * CSV and xls files are written by the exporting window, xlsx files by the database while the
	 * waiting box shows. A startID and endID of -1 export all data.
	 */
	void export(NProtocolHeader pheader, final String fileName, final int startID, final int endID) {
		final long pref = pheader.Pref;
		if (!fileName.toLowerCase().endsWith(".xlsx")) {
			// Any name not ending in .csv, here an .xls name, takes the Excel mode.
			int mode = fileName.toLowerCase().endsWith(".csv") ? ExportingDataDialog.EXPORT_CSV_FILE : ExportingDataDialog.EXPORT_EXCEL_FILE;
			new ExportingDataDialog(commonValue.getDataBase(), pref, fileName, mode, startID, endID).setVisible(true);
			return;
		}
		// The overwrite question is asked only on the xlsx path; declining it ends the export.
		if (new File(fileName).exists() && JOptionPane.showConfirmDialog(this, TEXTS.getString("Target_file_already_exists"),
				TEXTS.getString("Please_confirm"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		final NewWaitingDialog waiting = new NewWaitingDialog();
		// The export runs in the timer task away from the event thread, while the waiting box
		// shows.
		waiting.showUp(TEXTS.getString("Exporting_data_This_may_take_a_while"), new TimerTask() {
			@Override
			public void run() {
				final int result = commonValue.getDataBase().exportPHeaderToExcel(pref, fileName, startID, endID, false, true, false);
				// Closing the waiting box and reporting go back to the event thread; a result of 0
				// counts as success, any other value as failure.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						waiting.unShow();
						waiting.dispose();
						JOptionPane.showMessageDialog(CAnalyzer.this,
								TEXTS.getString(result == 0 ? "Data_exported" : "Sorry_Exportation_failed"));
					}
				});
			}
		});
	}
}
