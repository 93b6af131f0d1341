/*
 * Shows the saved database connection entries (name, description, path) in a window and lets the
 * user open one, add one, edit one or remove one. The entries come from the list that the shared
 * CommonValue returns. That object also holds the open database object and the index of the open
 * entry, which opening and removing keep in step with the list. Adding and editing go through a
 * modal sub-dialog (jDialogNew), and the selectedIndex field tells its OK handler which entry to
 * replace, or -1 to append. After every change, addDatabaseInformation rebuilds the table so that
 * table row i always matches list index i, which every handler relies on.
 */
package com.cs.canalyzer.gui.dialog;

import com.cs.canalyzer.gui.PropertyUtil;
import com.cs.canalyzer.structs.CommonValue;
import com.cs.canalyzer.structs.DatabaseInformation;
import com.cs.database.CSMDF;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings("serial")
public class SelectDatabaseDialog extends JFrame {

	/**
	 * for Add Database Dialog Font
	 */
	private final Font DIALOG_FONT = new Font("SansSerif", Font.BOLD, 10);
	/**
	 * Size of the add/edit sub-dialog; myInit centres it horizontally and places it a third of the
	 * way down the screen.
	 */
	private final int DIALOG_WIDTH = 440;
	private final int DIALOG_HEIGHT = 400;

	/**
	 * for Select database Dialog width and height
	 */
	private final int WIDTH = 600;
	/**
	 * Size of the main window. These fields hide the WIDTH and HEIGHT constants that JFrame
	 * inherits from ImageObserver through Component, so inside this class the names mean 600.
	 */
	private final int HEIGHT = 600;

	/**
	 * Dialog Title
	 */
	private final String ADD_DATABASE_DIALOG_TITLE = ResourceBundle
			.getBundle("com/cs/canalyzer/CAATexts").getString(
					"Add_Database_Connection");
	/**
	 * Both titles are looked up when the object is built, so a missing bundle key throws
	 * MissingResourceException during construction.
	 */
	private final String EDIT_DATABASE_DIALOG_TITLE = ResourceBundle
			.getBundle("com/cs/canalyzer/CAATexts").getString(
					"Edit_Database_Connection");

	/**
	 * Table Model
	 */
	private DefaultTableModel mainModel;

	/**
	 * Database Informations
	 */
	private ArrayList<DatabaseInformation> myDatabaseInformations;

	/**
	 * Shared application state: the open CSMDF database and the index of the open entry in the
	 * list, which is -1 when no entry is open (remove sets it so).
	 */
	private CommonValue theCommonValue;

	/**
	 * Creates new Dialog
	 */
	public SelectDatabaseDialog(CommonValue common) {
		theCommonValue = common;
		// The list must be fetched before myInit, because addDatabaseInformation iterates it while
		// the table is being filled.
		myDatabaseInformations = common.getDatabaseInformations();
		myInit();

	}

	/**
	 * Builds the widgets, fills the table, preselects the open entry and positions both windows.
	 */
	private void myInit() {
		// Must run first: every later step uses jTableMain or jDialogNew, which are created there.
		initComponents();
		addDatabaseInformation();
		// The handlers read only the first selected row, so single selection matches what they act
		// on.
		jTableMain.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		// select the currently open database
		jTableMain.changeSelection(theCommonValue.getSelectedDatabaseIndex(),
				0, false, false);

		// set add dialog location
		java.awt.Dimension dim = java.awt.Toolkit.getDefaultToolkit()
				.getScreenSize();
		int x = (dim.width - DIALOG_WIDTH) / 2;
		// Example on a 1920x1080 screen: x = (1920-440)/2 = 740, y = (1080-400)/3 = 680/3 = 226
		// after integer division.
		int y = (dim.height - DIALOG_HEIGHT) / 3;
		jDialogNew
				.setIconImage(new ImageIcon(this.getClass().getResource(
						"/com/cs/canalyzer/gui/img/logo.png")).getImage());
		// jDialogNew is never packed, so this call is what gives it a size.
		jDialogNew.setBounds(x, y, DIALOG_WIDTH, DIALOG_HEIGHT);

		// Select Dialog
		x = (dim.width - WIDTH) / 2;
		// Same screen: x = (1920-600)/2 = 660, y = (1080-600)/2 = 240, so the main window is
		// centred on both axes.
		y = (dim.height - HEIGHT) / 2;
		this.setIconImage(new ImageIcon(this.getClass().getResource(
				"/com/cs/canalyzer/gui/img/logo.png")).getImage());
		// Runs after the pack() in initComponents, so this fixed 600x600 size replaces the packed
		// size.
		this.setBounds(x, y, WIDTH, HEIGHT);
	}

	/**
	 * Rebuilds the table from myDatabaseInformations. It is called after every add, edit or
	 * remove, so the table never drifts from the list.
	 */
	private void addDatabaseInformation() {
		// The cast holds because initComponents installs a DefaultTableModel subclass; mainModel
		// is cached here on each call.
		mainModel = (DefaultTableModel) jTableMain.getModel();

		// One array is reused for every row. DefaultTableModel.addRow(Object[]) copies the values
		// into a new Vector, so overwriting the array on the next pass does not change rows that
		// are already added.
		String[] row = new String[3];
		// Removes every old row first, so repeated calls do not duplicate entries.
		while (mainModel.getRowCount() > 0) {
			mainModel.removeRow(0);
		}

		// Rows are added in list order, so table row i is list index i.
		for (DatabaseInformation dbInfo : myDatabaseInformations) {
			row[0] = dbInfo.Name;
			row[1] = dbInfo.Description;
			row[2] = dbInfo.DatabasePath;
			mainModel.addRow(row);
		}
	}

	/**
	 * Creates and lays out both windows: the modal add/edit dialog jDialogNew and this frame, with
	 * its table and button column.
	 */
	private void initComponents() {
		jDialogNew = new javax.swing.JDialog();
		jLabel1 = new javax.swing.JLabel();
		jTextDBDescription = new javax.swing.JTextField();
		jLabelNewDBDialogTitle = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jTextDBName = new javax.swing.JTextField();
		jLabel4 = new javax.swing.JLabel();
		jButtonSelectFile = new javax.swing.JButton();
		jButtonOK = new javax.swing.JButton();
		jButtonCancel = new javax.swing.JButton();
		jPanel1 = new javax.swing.JPanel();
		jLabelDBPath = new javax.swing.JLabel();
		jLabelDBPath1 = new javax.swing.JLabel();
		jPanel2 = new javax.swing.JPanel();
		jButtonSelectDB = new javax.swing.JButton();
		jButtonNewDB = new javax.swing.JButton();
		jButtonEditDB = new javax.swing.JButton();
		jButtonExit = new javax.swing.JButton();
		jButtonRemove = new javax.swing.JButton();
		jLabel6 = new javax.swing.JLabel();
		jPanel3 = new javax.swing.JPanel();
		jPanel4 = new javax.swing.JPanel();
		jLabel7 = new javax.swing.JLabel();
		jScrollPane1 = new javax.swing.JScrollPane();
		jTableMain = new javax.swing.JTable();

		ResourceBundle bundle = ResourceBundle
				.getBundle("com/cs/canalyzer/CAATexts"); //$NON-NLS-1$

		jDialogNew.setTitle(bundle.getString("Select_Database")); //$NON-NLS-1$
		// Modal, and the handlers also set APPLICATION_MODAL before each show, so setVisible(true)
		// in Edit and New blocks until OK or Cancel disposes the dialog.
		jDialogNew.setModal(true);
		jDialogNew.setResizable(false);

		jLabel1.setFont(DIALOG_FONT);
		jLabel1.setText(bundle.getString("Name:")); //$NON-NLS-1$

		jTextDBDescription.setFont(DIALOG_FONT);
		jTextDBDescription
				.setHorizontalAlignment(javax.swing.JTextField.LEFT);
		// Field defaults come from DatabaseInformation; the New handler resets them the same way.
		jTextDBDescription.setText(DatabaseInformation.DEFAULT_DESCRIPTION);

		jLabelNewDBDialogTitle.setFont(new java.awt.Font("Dialog", 1, 12)); //$NON-NLS-1$
		jLabelNewDBDialogTitle.setText(ADD_DATABASE_DIALOG_TITLE);

		jLabel3.setFont(DIALOG_FONT);
		jLabel3.setText(bundle.getString("Description:")); //$NON-NLS-1$

		jTextDBName.setFont(DIALOG_FONT);
		jTextDBName.setText(DatabaseInformation.DEFAULT_NAME);

		jLabel4.setFont(DIALOG_FONT);
		jLabel4.setText(bundle.getString("Database_File_Path:")); //$NON-NLS-1$

		jButtonSelectFile.setFont(DIALOG_FONT);
		jButtonSelectFile.setText(bundle.getString("Select")); //$NON-NLS-1$
		jButtonSelectFile.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSelectFileActionPerformed(evt);
			}
		});

		jButtonOK.setFont(DIALOG_FONT);
		jButtonOK.setText(bundle.getString("OK")); //$NON-NLS-1$
		jButtonOK.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonCancel.setFont(DIALOG_FONT);
		jButtonCancel.setText(bundle.getString("Cancel")); //$NON-NLS-1$
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCancelActionPerformed(evt);
			}
		});

		// jLabelDBPath holds the raw chosen path. It is hidden once a path is set, and the OK
		// handler reads it as the entry's path.
		jLabelDBPath.setFont(new java.awt.Font("SansSerif", 0, 12)); //$NON-NLS-1$
		jLabelDBPath.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelDBPath
				.setText(bundle.getString("(_please_select_file_path_)")); //$NON-NLS-1$

		// jLabelDBPath1 is the visible copy, wrapped into lines by displayFilePath.
		jLabelDBPath1.setFont(new java.awt.Font("SansSerif", 0, 12)); //$NON-NLS-1$
		jLabelDBPath1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelDBPath1
				.setText(bundle.getString("(_please_select_file_path_)")); //$NON-NLS-1$

		// Both path labels sit in parallel groups that span the same area of jPanel1, so hiding
		// jLabelDBPath leaves only the wrapped label showing in that space.
		org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(
				jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout
				.setHorizontalGroup(jPanel1Layout
						.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
						.add(0, 408, Short.MAX_VALUE)
						.add(jPanel1Layout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(jPanel1Layout
										.createSequentialGroup()
										.addContainerGap()
										.add(jLabelDBPath,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE).addContainerGap()))
						.add(
								jPanel1Layout
										.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
										.add(
												jLabelDBPath1,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												408, Short.MAX_VALUE)));
		jPanel1Layout
				.setVerticalGroup(jPanel1Layout
						.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
						.add(0, 77, Short.MAX_VALUE)
						.add(jPanel1Layout
								.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(jPanel1Layout
										.createSequentialGroup()
										.addContainerGap()
										.add(jLabelDBPath,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
												55,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
										.addContainerGap(
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)))
						.add(
								jPanel1Layout
										.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
										.add(
												jLabelDBPath1,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												76, Short.MAX_VALUE)));

		// Top to bottom, the sub-dialog holds: title, Name row, Description row, path caption with
		// Select button, the path panel, then OK and Cancel.
		org.jdesktop.layout.GroupLayout jDialogNewLayout = new org.jdesktop.layout.GroupLayout(
				jDialogNew.getContentPane());
		jDialogNew.getContentPane().setLayout(jDialogNewLayout);
		jDialogNewLayout
				.setHorizontalGroup(jDialogNewLayout
						.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								org.jdesktop.layout.GroupLayout.TRAILING,
								jDialogNewLayout
										.createSequentialGroup()
										.add(
												jDialogNewLayout
														.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
														.add(
																org.jdesktop.layout.GroupLayout.LEADING,
																jDialogNewLayout
																		.createSequentialGroup()
																		.add(111,
																				111,
																				111)
																		.add(
																				jLabelNewDBDialogTitle,
																				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																				172,
																				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
																		.add(
																				0,
																				0,
																				Short.MAX_VALUE))
														.add(
																org.jdesktop.layout.GroupLayout.LEADING,
																jDialogNewLayout
																		.createSequentialGroup()
																		.add(
																				33,
																				33,
																				33)
																		.add(
																				jDialogNewLayout
																						.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
																						.add(
																								jDialogNewLayout
																										.createSequentialGroup()
																										.add(
																												jDialogNewLayout
																														.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
																														.add(
																																jLabel1)
																														.add(
																																jLabel3))
																										.addPreferredGap(
																												org.jdesktop.layout.LayoutStyle.RELATED,
																												75,
																												Short.MAX_VALUE)
																										.add(
																												jDialogNewLayout
																														.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
																														.add(
																																jTextDBDescription,
																																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																																212,
																																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
																														.add(
																																jTextDBName,
																																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																																212,
																																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
																						.add(
																								jDialogNewLayout
																										.createSequentialGroup()
																										.add(
																												jLabel4)
																										.add(
																												52,
																												52,
																												52)
																										.add(
																												jButtonSelectFile)
																										.add(
																												0,
																												0,
																												Short.MAX_VALUE)))))
										.add(51, 51, 51))
						.add(
								jDialogNewLayout
										.createSequentialGroup()
										.addContainerGap()
										.add(jPanel1,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addContainerGap())
						.add(
								org.jdesktop.layout.GroupLayout.TRAILING,
								jDialogNewLayout
										.createSequentialGroup()
										.add(
												0,
												0,
												Short.MAX_VALUE)
										.add(jButtonOK)
										.add(30, 30, 30)
										.add(jButtonCancel)
										.add(48, 48, 48)));

		// Gives OK and Cancel the same width.
		jDialogNewLayout.linkSize(new java.awt.Component[] { jButtonCancel,
				jButtonOK }, org.jdesktop.layout.GroupLayout.HORIZONTAL);

		jDialogNewLayout
				.setVerticalGroup(jDialogNewLayout
						.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								jDialogNewLayout
										.createSequentialGroup()
										.add(23, 23, 23)
										.add(jLabelNewDBDialogTitle)
										.add(35, 35, 35)
										.add(
												jDialogNewLayout
														.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
														.add(jLabel1)
														.add(
																jTextDBName,
																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
										.add(15, 15, 15)
										.add(
												jDialogNewLayout
														.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
														.add(jLabel3)
														.add(
																jTextDBDescription,
																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
																org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
										.add(21, 21, 21)
										.add(
												jDialogNewLayout
														.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
														.add(jButtonSelectFile)
														.add(jLabel4))
										.add(18, 18, 18)
										.add(jPanel1,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
												org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
												org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(
												org.jdesktop.layout.LayoutStyle.RELATED)
										.add(
												jDialogNewLayout
														.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
														.add(jButtonOK).add(
																jButtonCancel))
										.addContainerGap(43, Short.MAX_VALUE)));

		// Closing the frame's window disposes it, as the Exit button does; the open database is
		// left as it is.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(bundle.getString("Select_Database")); //$NON-NLS-1$

		// jPanel2 is the right-hand column that holds the five action buttons stacked top to
		// bottom.
		jPanel2.setPreferredSize(new Dimension(110, 100));

		jButtonSelectDB.setFont(DIALOG_FONT);
		jButtonSelectDB.setText(bundle.getString("Select")); //$NON-NLS-1$  
		jButtonSelectDB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSelectDBActionPerformed(evt);
			}
		});

		jButtonNewDB.setFont(DIALOG_FONT);
		jButtonNewDB.setText(bundle.getString("New")); //$NON-NLS-1$
		jButtonNewDB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonNewDBActionPerformed(evt);
			}
		});

		jButtonEditDB.setFont(DIALOG_FONT);
		jButtonEditDB.setText(bundle.getString("Edit")); //$NON-NLS-1$
		jButtonEditDB.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonEditDBActionPerformed(evt);
			}
		});

		jButtonExit.setFont(DIALOG_FONT);
		jButtonExit.setText(bundle.getString("Exit")); //$NON-NLS-1$
		jButtonExit.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonExitActionPerformed(evt);
			}
		});

		jButtonRemove.setFont(DIALOG_FONT);
		jButtonRemove.setText(bundle.getString("Remove")); //$NON-NLS-1$
		jButtonRemove.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonRemoveActionPerformed(evt);
			}
		});

		org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(
				jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout
				.setHorizontalGroup(jPanel2Layout
						.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								org.jdesktop.layout.GroupLayout.TRAILING,
								jPanel2Layout
										.createSequentialGroup()
										.addContainerGap(21, Short.MAX_VALUE)
										.add(
												jPanel2Layout
														.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
														.add(jButtonExit)
														.add(jButtonRemove)
														.add(
																jPanel2Layout
																		.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
																		.add(
																				jButtonEditDB)
																		.add(
																				jButtonNewDB)
																		.add(
																				jButtonSelectDB)))
										.add(18, 18, 18)));

		// All five action buttons share one width, so the column lines up.
		jPanel2Layout.linkSize(new java.awt.Component[] { jButtonEditDB,
				jButtonExit, jButtonNewDB, jButtonRemove, jButtonSelectDB },
				org.jdesktop.layout.GroupLayout.HORIZONTAL);

		jPanel2Layout
				.setVerticalGroup(jPanel2Layout
						.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
						.add(
								jPanel2Layout
										.createSequentialGroup()
										.addContainerGap()
										.add(jButtonSelectDB)
										.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
										.add(jButtonNewDB)
										.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
										.add(jButtonEditDB)
										.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
										.add(jButtonRemove)
										.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
										.add(jButtonExit)
										.addContainerGap(302, Short.MAX_VALUE)));

		// The frame uses BorderLayout: buttons east, heading north, an empty spacer west, and the
		// table with its hint text in the centre.
		getContentPane().add(jPanel2, BorderLayout.EAST);

		jLabel6.setFont(new java.awt.Font("DialogInput", 1, 12));
		jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel6.setText(bundle.getString("Select_Database")); //$NON-NLS-1$
		jLabel6.setPreferredSize(new Dimension(42, 50));

		getContentPane().add(jLabel6, BorderLayout.NORTH);

		// jPanel3 holds no components; it only keeps a 30-pixel margin on the left.
		jPanel3.setPreferredSize(new Dimension(30, 100));
		org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(
				jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout
				.setHorizontalGroup(jPanel3Layout
						.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
						.add(0, 30, Short.MAX_VALUE));
		jPanel3Layout
				.setVerticalGroup(jPanel3Layout
						.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
						.add(0, 452, Short.MAX_VALUE));

		getContentPane().add(jPanel3, BorderLayout.WEST);

		jPanel4.setLayout(new java.awt.BorderLayout());

		jLabel7.setFont(DIALOG_FONT);
		jLabel7
				.setText(bundle.getString("<html>Please_select_database_for_analyzation._<br><br>You_can_also_add_new_database_connection_or_edit_existing_one._</html>")); //$NON-NLS-1$
		jLabel7.setPreferredSize(new Dimension(42, 100));

		jPanel4.add(jLabel7, BorderLayout.SOUTH);

		// Three String columns, none of them editable, so entries can change only through the
		// add/edit dialog. The headers are fixed text, not bundle lookups.
		jTableMain.setModel(new DefaultTableModel(
		// Row
				new Object[][] {},
				// Header
				new String[] { "Database Name", "Description", "Data File Path" })  // No I18N
		{
			// Column
			Class[] types = new Class[] { String.class, String.class,
					String.class };
			// Column Editable, False Means can't be edit
			boolean[] canEdit = new boolean[] { false, false, false };

			@Override
			public Class getColumnClass(int columnIndex) {
				// The JTable asks with columnIndex 0 to 2, which matches the three-element arrays.
				return types[columnIndex];
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit[columnIndex];
			}
		});

		jScrollPane1.setViewportView(jTableMain);

		jPanel4.add(jScrollPane1, BorderLayout.CENTER);

		getContentPane().add(jPanel4, BorderLayout.CENTER);

		// Sizes the frame from its layout; myInit then replaces this size with setBounds.
		pack();
	}

	/**
	 * Removes the selected entry and keeps the open-entry index pointing at the same entry.
	 * Example: with the open index at 3, removing row 1 shifts the list, so the index becomes 2;
	 * removing row 5 leaves it at 3.
	 */
	private void jButtonRemoveActionPerformed(java.awt.event.ActionEvent evt) {
		// if no selected rows
		int[] indexes = jTableMain.getSelectedRows();
		// With no row selected, nothing changes.
		if (indexes.length <= 0) {
			return;
		}

		// selectedIndex is borrowed here and reset to -1 after the removal, so a later OK cannot
		// target a stale row.
		selectedIndex = indexes[0];

		// removing the currently open database needs confirmation
		String tail = "";
		// Removing the open entry needs confirmation and shuts that database down. The selected
		// index is then cleared, so no entry counts as open.
		if (selectedIndex == theCommonValue.getSelectedDatabaseIndex()) {
			// Any reply other than Yes, including closing the prompt, returns before anything is
			// shut down or removed.
			int reply = javax.swing.JOptionPane.showConfirmDialog(this, 
					ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Selected_database_is_currently_open._Are_you_sure_to_remove_it?"),
					ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Please_confirm"), 
					javax.swing.JOptionPane.YES_NO_OPTION);
			if (reply != javax.swing.JOptionPane.YES_OPTION) {
				return;
			}

			// The database is shut down before the index is cleared, so nothing stays open for an
			// entry that no longer exists.
			theCommonValue.getDataBase().shutDown();
			theCommonValue.setSelectedDatabaseIndex(-1);
			// This extra text goes into the final message only when the open entry was removed.
			tail = ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("<br><br>Please_select_another_one_to_open.<br><br>");
		} else if (selectedIndex < theCommonValue.getSelectedDatabaseIndex()) {
			// Entries above the removed row keep their positions, so only an open index greater
			// than the removed row is decremented.
			theCommonValue.setSelectedDatabaseIndex(theCommonValue.getSelectedDatabaseIndex() - 1);
		}

		// Runs after the index adjustment, which compares positions as they were before the
		// removal.
		myDatabaseInformations.remove(selectedIndex);
		// set selectedIndex
		selectedIndex = -1;
		// Rebuilds the table so that its rows match the shortened list.
		addDatabaseInformation();
		// The bundle text opens the HTML; the optional tail goes in the middle, and the closing
		// tag is added here.
		javax.swing.JOptionPane
				.showMessageDialog(
						this,
						ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").
						getString("<html>Database_connection_removed._")
								+ tail + "</html>");
	}

	/**
	 * Lets the user pick the database directory and stores its absolute path in the hidden label
	 * that the OK handler reads.
	 */
	private void jButtonSelectFileActionPerformed(ActionEvent evt) {
		// choose the database directory and store it in jLabelDBPath
		javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
		// Files can be picked as well, so that choosing one reaches the explicit "select a
		// directory" message below.
		fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_AND_DIRECTORIES);
		// Starts the chooser at the path currently stored in the hidden label.
		fc.setSelectedFile(new File(jLabelDBPath.getText()));

		int returnVal = fc.showOpenDialog(this);

		// Cancelling the chooser leaves the stored path unchanged.
		if (returnVal == javax.swing.JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			String fileName = file.getAbsolutePath();
			// A typed path that does not exist only shows a message; the stored path stays as it
			// was.
			if (file.exists() == false) {
				javax.swing.JOptionPane
						.showMessageDialog(this, ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").
								getString("Directory_doesn't_exist._Please_try_again."));
			} else if (file.isDirectory() == false) {
				javax.swing.JOptionPane
						.showMessageDialog(this,
								ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").
										getString("Please_select_a_directory_instead_of_a_file."));
			} else {
				// The raw path goes into the hidden label for OK, and displayFilePath shows a
				// wrapped copy.
				jLabelDBPath.setText(fileName);
				jLabelDBPath.setVisible(false);

				displayFilePath(fileName);
			}
		}
	}

	/**
	 * Wraps a path into HTML lines of at most 130 characters for jLabelDBPath1. Example: 300
	 * characters gives 300/130 = 2 remainder 40, so three lines: [0,130), [130,260) and [260,300).
	 * With 260 characters the remainder is 0, so two lines.
	 */
	private void displayFilePath(String fileName) {
		// A null path blanks the display label.
		if (fileName == null) {
			jLabelDBPath1.setText("");
			return;
		}

		int len = fileName.length();
		int splitLen = 130;
		int strFileNameCount = 0;
		String strTmp;
		int strFileNameOther = 0;

		strFileNameCount = len / splitLen;
		strFileNameOther = len % splitLen;
		// A partial last chunk adds one more line, which is ceiling division done in two steps.
		if (strFileNameOther > 0) {
			strFileNameCount++;
		}

		strTmp = "<html>";
		String displayFileNamePath = fileName;

		// For a zero-length path the count is 0, the loop is skipped, and the label gets the path
		// unchanged with no HTML wrapper.
		for (int i = 0; i < strFileNameCount; i++) {
			// The last chunk ends at len rather than at a multiple of 130, and it closes the HTML.
			if (i == (strFileNameCount - 1)) { // last
				strTmp = strTmp + fileName.substring(splitLen * i, len)
						+ "</html>";
			} else {
				strTmp = strTmp
						+ fileName.substring(splitLen * i, splitLen * (i + 1))
						+ "<br>";

			}

			// This is reassigned on every pass, so after the loop it holds the complete wrapped
			// text.
			displayFileNamePath = strTmp;
		}

		jLabelDBPath1.setText(displayFileNamePath);
	}

	/**
	 * Closes only this window; the open database and the list are left as they are.
	 */
	private void jButtonExitActionPerformed(java.awt.event.ActionEvent evt) {
		this.dispose();
	}

	/**
	 * Loads the selected entry into the sub-dialog and sets selectedIndex so that OK replaces that
	 * entry. Exceptions from filling or showing the dialog are printed to standard output, not
	 * shown to the user.
	 */
	private void jButtonEditDBActionPerformed(java.awt.event.ActionEvent evt) {
		// if no selected rows
		int[] indexes = jTableMain.getSelectedRows();
		if (indexes.length <= 0)
			return;

		// get the index
		selectedIndex = indexes[0];

		// get the database information
		DatabaseInformation dbInfo = myDatabaseInformations.get(indexes[0]);

		try {
			// show dialogs
			jLabelNewDBDialogTitle.setText(EDIT_DATABASE_DIALOG_TITLE);
			jTextDBName.setText(dbInfo.Name);
			jTextDBDescription.setText(dbInfo.Description);
			// Seeds the hidden path holder so that OK keeps the existing path if no new directory
			// is chosen.
			jLabelDBPath.setText(dbInfo.DatabasePath);
			jLabelDBPath.setVisible(false);

			displayFilePath(dbInfo.DatabasePath);

			jDialogNew
					.setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
			// Blocks until OK or Cancel disposes the dialog.
			jDialogNew.setVisible(true);

		} catch (Exception e) {
			System.out.println("jButtonEditDBActionPerformed: "
					+ e.getMessage());
		}
	}

	/**
	 * Opens the sub-dialog in add mode: selectedIndex -1 makes OK append, and the fields are reset
	 * to defaults with an empty path.
	 */
	private void jButtonNewDBActionPerformed(java.awt.event.ActionEvent evt) {
		// selected index
		selectedIndex = -1;

		// show dialogs
		jLabelNewDBDialogTitle.setText(ADD_DATABASE_DIALOG_TITLE);
		jTextDBName.setText(DatabaseInformation.DEFAULT_NAME);
		jTextDBDescription.setText(DatabaseInformation.DEFAULT_DESCRIPTION);
		jLabelDBPath.setText("");
		jLabelDBPath.setVisible(false);
		jLabelDBPath1.setText("");

		jDialogNew
				.setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
		jDialogNew.setVisible(true);
	}

	/**
	 * Closes the sub-dialog without touching the list; selectedIndex keeps whatever value it held.
	 */
	private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
		jDialogNew.dispose();
	}

	/**
	 * Add a new database connection or update the edited one
	 */
	private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
		// A fresh object replaces the old entry rather than changing it, so the old path can still
		// be read for the comparison below.
		DatabaseInformation dbInfo = new DatabaseInformation();
		dbInfo.Name = jTextDBName.getText();
		dbInfo.Description = jTextDBDescription.getText();
		dbInfo.DatabasePath = jLabelDBPath.getText();

		// Zero or more means edit mode (set by Edit); -1 means add mode (set by New).
		if (selectedIndex >= 0) {
			// Reopening happens only when the edited entry is the open one and its path text
			// changed; a change to name or description alone does not touch the database.
			if (selectedIndex == theCommonValue.getSelectedDatabaseIndex() && myDatabaseInformations.get(selectedIndex).DatabasePath.compareTo(dbInfo.DatabasePath) != 0) {
				CSMDF db = theCommonValue.getDataBase();
				// The current database is shut down before openDatabase is tried on the new path.
				db.shutDown();

				// On success the open index stays on this entry and the same CSMDF object is
				// stored back.
				if (db.openDatabase(dbInfo.DatabasePath)) {
					theCommonValue.setSelectedDatabaseIndex(selectedIndex);
					theCommonValue.setDataBase(db);

					javax.swing.JOptionPane
							.showMessageDialog(this, ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Database_open_successfully."));
				} else {
					// On failure, the old path is reopened from the list, which still holds the
					// previous entry because the replacement below has not run yet.
					db
							.openDatabase(myDatabaseInformations
									.get(theCommonValue.getSelectedDatabaseIndex()).DatabasePath);
					// The message is built from two bundle entries; PropertyUtil.isIRLogoType()
					// chooses which key supplies the second line.
					javax.swing.JOptionPane
							.showMessageDialog(this, 
									ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("<html>Open_database_failed._Please_check:<br><br>1)_is_the_database_path_setting_correct?")
								+ ResourceBundle
										.getBundle("com/cs/canalyzer/CAATexts").
										getString(PropertyUtil.isIRLogoType() ? "<br>2)_is_the_database_being_used_by_another_problem_(_IRSoft_)?<br><br>"
												: "<br>2)_is_the_database_being_used_by_another_problem_(_CSSoft_)?<br><br>"));
				}
			}

			// Replacing at the same index keeps the row position and the open index valid.
			myDatabaseInformations.set(selectedIndex, dbInfo);
		} else {
			// Appending at the end leaves every existing index, including the open one, unchanged.
			myDatabaseInformations.add(dbInfo);
		}

		// Disposing the dialog lets the blocked setVisible call in the Edit or New handler return.
		jDialogNew.dispose();

		// Refreshes the table so it shows the added or changed entry.
		addDatabaseInformation();
	}

	/**
	 * Opens the selected entry in place of the current database; the window closes only when
	 * opening succeeds.
	 */
	private void jButtonSelectDBActionPerformed(java.awt.event.ActionEvent evt) {
		// if no selected rows
		int[] indexes = jTableMain.getSelectedRows();
		if (indexes.length <= 0) {
			return;
		}

		selectedIndex = indexes[0];

		// get the database information
		DatabaseInformation dbInfo = myDatabaseInformations.get(selectedIndex);

		CSMDF db = theCommonValue.getDataBase();
		// shutDown runs even when no entry is open (index -1), before openDatabase is tried on the
		// chosen path.
		db.shutDown();

		if (db.openDatabase(dbInfo.DatabasePath)) {
			// On success the chosen row becomes the open entry and the window is disposed after
			// the message.
			theCommonValue.setSelectedDatabaseIndex(selectedIndex);
			theCommonValue.setDataBase(db);	
			
			javax.swing.JOptionPane
					.showMessageDialog(this, ResourceBundle
							.getBundle("com/cs/canalyzer/CAATexts").
							getString("Database_open_successfully."));
			
			
			this.dispose();
		} else {
			// On failure the previously open entry is reopened if there was one; with index -1 the
			// database stays shut down.
			if (theCommonValue.getSelectedDatabaseIndex() >= 0) {
				db
						.openDatabase(myDatabaseInformations
								.get(theCommonValue.getSelectedDatabaseIndex()).DatabasePath);
			}
			// Same two-part failure message as in the OK handler, with the second key chosen by
			// PropertyUtil.isIRLogoType().
			javax.swing.JOptionPane
					.showMessageDialog(this, 
							ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("<html>Open_database_failed._Please_check:<br><br>1)_is_the_database_path_setting_correct?")
							+ ResourceBundle
									.getBundle("com/cs/canalyzer/CAATexts").
									getString(PropertyUtil.isIRLogoType() ? "<br>2)_is_the_database_being_used_by_another_problem_(_IRSoft_)?<br><br>"
											: "<br>2)_is_the_database_being_used_by_another_problem_(_CSSoft_)?<br><br>"));
		}
	}

	/**
	 * The widget fields below are created in initComponents and are null before it runs.
	 */
	private javax.swing.JButton jButtonCancel;
	private javax.swing.JButton jButtonEditDB;
	private javax.swing.JButton jButtonExit;
	private javax.swing.JButton jButtonNewDB;
	private javax.swing.JButton jButtonOK;
	private javax.swing.JButton jButtonRemove;
	private javax.swing.JButton jButtonSelectDB;
	private javax.swing.JButton jButtonSelectFile;
	private javax.swing.JDialog jDialogNew;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	/**
	 * Hidden holder of the raw directory path, read by the OK handler and used as the file
	 * chooser's starting point.
	 */
	private javax.swing.JLabel jLabelDBPath;
	/**
	 * Visible label showing the HTML-wrapped form of the same path.
	 */
	private javax.swing.JLabel jLabelDBPath1;
	private javax.swing.JLabel jLabelNewDBDialogTitle;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JPanel jPanel4;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTable jTableMain;
	private javax.swing.JTextField jTextDBDescription;
	private javax.swing.JTextField jTextDBName;

	/**
	 * Index of the list entry that the OK handler replaces, or -1 to append. New and Edit set it,
	 * Remove clears it to -1, and Select sets it to the chosen row.
	 */
	private int selectedIndex = -1;
}
