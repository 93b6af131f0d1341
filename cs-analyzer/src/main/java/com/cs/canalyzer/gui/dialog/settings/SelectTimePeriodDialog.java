/*
 * Shows a dialog for choosing a time period as a start date and hour and, optionally, an end date
 * and hour, starting from two given Calendars. The constructor stores the Calendars and runs
 * myInit, which builds the widgets, fixes the allowed day range, loads the current values into the
 * pickers and spinners, and shows or hides the end-time controls. While the dialog is open, the
 * date pickers are held inside the initial day range, and the checkbox toggles the end-time
 * controls. OK writes the chosen date and hour into the same Calendar objects and records
 * SELECTION_OK; Cancel records SELECTION_CANCEL. Both buttons dispose the dialog, and callers then
 * read getSelection, getStartTime, getEndTime and selectEndTime.
 */
package com.cs.canalyzer.gui.dialog.settings;

import com.cs.canalyzer.gui.GUIConst;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

public class SelectTimePeriodDialog extends javax.swing.JDialog
{
    /** Creates new form SelectTimePeriodDialog */
    public SelectTimePeriodDialog(Calendar initStartTime, Calendar initEndTime, boolean selectEndTime)
    {
        // Non-null Calendars are kept by reference, not copied, so pressing OK overwrites the
        // caller's own objects.
        startTime = initStartTime;
        endTime = initEndTime;
        this.selectEndTime = selectEndTime;
        // A null start or end falls back to the current moment, so later code never has to check
        // for null.
        if(startTime == null) startTime = Calendar.getInstance();
        if(endTime == null) endTime = Calendar.getInstance();
        // Runs only after both Calendars and the flag are set, because myInit reads all three.
        myInit();
    }

    private void myInit()
    {
        // Must come first: every later step in myInit touches widgets that only exist after
        // initComponents.
        initComponents();

        // The two bounds are separate Calendars, so later changes to startTime and endTime on OK
        // do not move them.
        initStartDate = Calendar.getInstance();
        initEndDate = Calendar.getInstance();
        // Widens the start to midnight of its day; for a start of 14:30 the bound becomes 00:00:00
        // on that day, with milliseconds kept from the original.
        initStartDate.setTimeInMillis(startTime.getTimeInMillis());
        initStartDate.set(Calendar.HOUR_OF_DAY, 0);
        initStartDate.set(Calendar.MINUTE, 0);
        initStartDate.set(Calendar.SECOND, 0);
        // Widens the end to the last second of its day, so a picked date on the initial end day
        // never counts as after the bound.
        initEndDate.setTimeInMillis(endTime.getTimeInMillis());
        initEndDate.set(Calendar.HOUR_OF_DAY, 23);
        initEndDate.set(Calendar.MINUTE, 59);
        initEndDate.set(Calendar.SECOND, 59);

        // Hour range 0 to 23 in steps of 1; the initial 0 is replaced by initTimeFields, which
        // needs these models to exist already.
        numModelStartHour = new SpinnerNumberModel(0,  0,  23,  1);
        jSpinnerStartHour.setModel(numModelStartHour);
        numModelEndHour = new SpinnerNumberModel(0,  0,  23,  1);
        jSpinnerEndHour.setModel(numModelEndHour);

        initTimeFields();

        // setSelected does not fire the checkbox's action listener, so setEndTimeFields is called
        // by hand to match the controls to the flag.
        jCheckSelectEndTime.setSelected(selectEndTime);
        setEndTimeFields();

        setIconImage(new ImageIcon(getClass().getResource("/com/cs/canalyzer/gui/img/logo.png")).getImage());
        java.awt.Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the 600 by 350 window horizontally and places it a quarter of the way down; on a
        // 1920 by 1080 screen this gives x = 660 and y = 182 after integer division. It also
        // replaces the size chosen by pack.
        setBounds((dim.width - WIDTH)/2,  (dim.height - HEIGHT)/4,  WIDTH,  HEIGHT);   
    }

    // sets the fields with the current values
    private void initTimeFields()
    {
        try
        {
            // The label text comes from GUIConst's formatter, which takes a Timestamp built from
            // the Calendar's milliseconds.
            java.sql.Timestamp stime = new java.sql.Timestamp(startTime.getTimeInMillis());
            jLabelStart.setText(GUIConst.DEFAULT_DATE_AND_TIME_FORMAT(stime));
            jXDatePickerStart.setDate(startTime.getTime());
            // HOUR_OF_DAY is always 0 to 23, which fits the spinner model's range.
            numModelStartHour.setValue(startTime.get(Calendar.HOUR_OF_DAY));

            java.sql.Timestamp etime = new java.sql.Timestamp(endTime.getTimeInMillis());
            jLabelEnd.setText(GUIConst.DEFAULT_DATE_AND_TIME_FORMAT(etime));
            jXDatePickerEnd.setDate(endTime.getTime());
            numModelEndHour.setValue(endTime.get(Calendar.HOUR_OF_DAY));
        }
        catch(Exception e)
        {
            // On any exception the message goes to standard output and the rest of the fields keep
            // their earlier values, since the steps after the failing one are skipped.
            System.out.println("initTimeFields: " + e.getMessage());
        }
    }

    /**
     * Hides or shows only the end date picker, end hour spinner and their labels; the summary
     * labels at the top stay visible either way.
     */
    private void setEndTimeFields()
    {
        jLabelEndTimeDate.setVisible(selectEndTime);
        jLabelEndTimeHour.setVisible(selectEndTime);
        jLabelTo.setVisible(selectEndTime);
        jSpinnerEndHour.setVisible(selectEndTime);
        jXDatePickerEnd.setVisible(selectEndTime);
    }
    
    /**
     * Builds every widget and lays them out; the date and hour values are filled in later by
     * myInit.
     */
    private void initComponents()
    {
        jPanelPeriod = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabelEndTimeHour = new javax.swing.JLabel();
        jLabelEndTimeDate = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabelTo = new javax.swing.JLabel();
        jLabelStart = new javax.swing.JLabel();
        jLabelEnd = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jSpinnerEndHour = new javax.swing.JSpinner();
        jSpinnerStartHour = new javax.swing.JSpinner();
        jXDatePickerStart = new org.jdesktop.swingx.JXDatePicker();
        jXDatePickerEnd = new org.jdesktop.swingx.JXDatePicker();
        jCheckSelectEndTime = new javax.swing.JCheckBox();
        jLabel1 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Each visible text is looked up in the CAATexts bundle; a missing key makes getString
        // throw MissingResourceException and stops the dialog from being built.
        setTitle(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Time_Option"));
        setResizable(false);
        // AbsoluteLayout places each child at fixed x and y pixel positions; a width or height of
        // -1 means the child's preferred size.
        jPanelPeriod.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // Font style 0 is plain, 1 bold and 3 bold italic.
        jLabel2.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabel2.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Current_selected_start_and_end_time:"));
        jPanelPeriod.add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 10, 240, -1));

        jLabel3.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabel3.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Which_period_you_want_to_select?"));
        jPanelPeriod.add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 40, -1, -1));

        jLabelEndTimeHour.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabelEndTimeHour.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Hour"));
        jPanelPeriod.add(jLabelEndTimeHour, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 80, -1, -1));

        jLabelEndTimeDate.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabelEndTimeDate.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Date"));
        jPanelPeriod.add(jLabelEndTimeDate, new org.netbeans.lib.awtextra.AbsoluteConstraints(350, 80, -1, -1));

        jLabel7.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabel7.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Hour"));
        jPanelPeriod.add(jLabel7, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 80, -1, -1));

        jLabel8.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabel8.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Date"));
        jPanelPeriod.add(jLabel8, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 80, -1, -1));

        jLabelTo.setFont(new java.awt.Font("SansSerif", 1, 12));
        jLabelTo.setForeground(new java.awt.Color(0, 153, 153));
        jLabelTo.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("To"));
        jPanelPeriod.add(jLabelTo, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 110, -1, 20));

        jLabelStart.setFont(new java.awt.Font("SansSerif", 3, 12));
        jLabelStart.setForeground(new java.awt.Color(0, 51, 204));
        jLabelStart.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("start"));
        jPanelPeriod.add(jLabelStart, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 10, 120, -1));

        jLabelEnd.setFont(new java.awt.Font("SansSerif", 3, 12));
        jLabelEnd.setForeground(new java.awt.Color(0, 51, 204));
        jLabelEnd.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("end"));
        jPanelPeriod.add(jLabelEnd, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 10, 120, -1));

        jLabel11.setFont(new java.awt.Font("SansSerif", 1, 12));
        jLabel11.setForeground(new java.awt.Color(0, 153, 153));
        jLabel11.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel11.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("To"));
        jPanelPeriod.add(jLabel11, new org.netbeans.lib.awtextra.AbsoluteConstraints(404, 10, 20, -1));

        jSpinnerEndHour.setFont(new java.awt.Font("Dialog", 0, 12));
        jSpinnerEndHour.setPreferredSize(new java.awt.Dimension(35, 25));
        jSpinnerEndHour.addChangeListener(new javax.swing.event.ChangeListener()
        {
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                jSpinnerEndHourStateChanged(evt);
            }
        });

        jPanelPeriod.add(jSpinnerEndHour, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 110, 50, -1));

        jSpinnerStartHour.setFont(new java.awt.Font("Dialog", 0, 12));
        jSpinnerStartHour.setPreferredSize(new java.awt.Dimension(35, 25));
        jSpinnerStartHour.addChangeListener(new javax.swing.event.ChangeListener()
        {
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                jSpinnerStartHourStateChanged(evt);
            }
        });

        jPanelPeriod.add(jSpinnerStartHour, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 110, 50, -1));

        jXDatePickerStart.setFont(new java.awt.Font("Dialog", 0, 12));
        jXDatePickerStart.setFormats(GUIConst.DATE_FORMAT_STRING);
        // Every date the user picks is passed to the clamp handler, which can reset the picker.
        jXDatePickerStart.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jXDatePickerStartActionPerformed(evt);
            }
        });
        jPanelPeriod.add(jXDatePickerStart, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 110, -1, -1));

        jXDatePickerEnd.setFont(new java.awt.Font("Dialog", 0, 12));
        jXDatePickerEnd.setFormats(GUIConst.DATE_FORMAT_STRING);
        jXDatePickerEnd.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jXDatePickerEndActionPerformed(evt);
            }
        });
        jPanelPeriod.add(jXDatePickerEnd, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 110, -1, -1));

        jCheckSelectEndTime.setFont(new java.awt.Font("SansSerif", 0, 12));
        jCheckSelectEndTime.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Specify_End_Time"));
        jCheckSelectEndTime.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jCheckSelectEndTime.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jCheckSelectEndTime.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jCheckSelectEndTimeActionPerformed(evt);
            }
        });

        jPanelPeriod.add(jCheckSelectEndTime, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 160, -1, -1));

        // The dialog's content pane uses BorderLayout: the title label goes north, the period
        // panel centre and the button panel south.
        getContentPane().add(jPanelPeriod, BorderLayout.CENTER);

        jLabel1.setFont(new java.awt.Font("Serif", 1, 14));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Select_Time_Period"));
        jLabel1.setPreferredSize(new java.awt.Dimension(107, 50));
        getContentPane().add(jLabel1, BorderLayout.NORTH);

        jPanel1.setPreferredSize(new java.awt.Dimension(100, 70));
        jButtonOK.setFont(new java.awt.Font("SansSerif", 0, 12));
        jButtonOK.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("OK"));
        jButtonOK.setPreferredSize(new java.awt.Dimension(95, 25));
        jButtonOK.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setFont(new java.awt.Font("SansSerif", 0, 12));
        jButtonCancel.setText(ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Cancel"));
        jButtonCancel.setPreferredSize(new java.awt.Dimension(95, 25));
        jButtonCancel.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonCancelActionPerformed(evt);
            }
        });


        // Horizontally, a flexible gap of at least 345 pixels pushes the two buttons to the right
        // edge, with 16 pixels between them and 37 after Cancel.
        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(345, Short.MAX_VALUE)
                .add(jButtonOK, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(16, 16, 16)
                .add(jButtonCancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(37, 37, 37))
        );

        // Vertically, the buttons share a baseline below a default gap, and a gap of at least 35
        // pixels follows them.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jButtonCancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jButtonOK, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(35, Short.MAX_VALUE))
        );

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        // pack sizes the dialog to its contents, but myInit then replaces that size through
        // setBounds.
        pack();
    }

    /**
     * Updates the flag and the control visibility at once; Cancel does not undo this, so
     * selectEndTime() may differ from the constructor argument afterwards.
     */
    private void jCheckSelectEndTimeActionPerformed(ActionEvent evt)
    {
        selectEndTime = jCheckSelectEndTime.isSelected();
        setEndTimeFields();
    }

    /**
     * Leaves startTime and endTime unchanged, so callers read back the values they passed in.
     */
    private void jButtonCancelActionPerformed(ActionEvent evt)
    {
        selection = SELECTION_CANCEL;
        dispose();
    }

    /**
     * The selection is set before the Calendars are written, and dispose runs last.
     */
    private void jButtonOKActionPerformed(ActionEvent evt)
    {
        selection = SELECTION_OK;
        getSelectedTime();
        dispose();
    }

    // sets startTime and endTime according to the selected values
    private void getSelectedTime()
    {
        // The end fields are read below even when the checkbox is clear and they are hidden; the
        // caller uses this flag to decide whether endTime matters.
        selectEndTime = jCheckSelectEndTime.isSelected();
        // The date comes from the picker, the hour from the spinner, and minutes and seconds are
        // set to zero, so a chosen hour of 9 gives 09:00:00 on the picked day.
        startTime.setTime(jXDatePickerStart.getDate());
        startTime.set(Calendar.HOUR_OF_DAY, numModelStartHour.getNumber().intValue());
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);

        endTime.setTime(jXDatePickerEnd.getDate());
        endTime.set(Calendar.HOUR_OF_DAY, numModelEndHour.getNumber().intValue());
        endTime.set(Calendar.MINUTE, 0);
        endTime.set(Calendar.SECOND, 0);

        // Keeps the period non-negative: a start of 10:00 and an end of 08:00 on the same day
        // leaves the end at 10:00.
        if(endTime.before(startTime)) endTime.setTime(startTime.getTime());
    }

    private void jSpinnerStartHourStateChanged(ChangeEvent evt)
    {
    }

    private void jSpinnerEndHourStateChanged(ChangeEvent evt)
    {
    }

    /**
     * Clamps the picked start date to the range from initStartDate to initEndDate; with an initial
     * range from day 5 00:00:00 to day 7 23:59:59, picking day 9 resets the picker to day 7
     * 23:59:59. The hour and minutes are later replaced on OK.
     */
    private void jXDatePickerStartActionPerformed(ActionEvent evt)
    {
        Date d = jXDatePickerStart.getDate();
        if(d.before(initStartDate.getTime()))
            jXDatePickerStart.setDate(initStartDate.getTime());
        if(d.after(initEndDate.getTime()))
            jXDatePickerStart.setDate(initEndDate.getTime());
    }

    /**
     * Applies the same clamp to the end date picker, against the same two bounds as the start
     * picker.
     */
    private void jXDatePickerEndActionPerformed(ActionEvent evt)
    {
        Date d = jXDatePickerEnd.getDate();
        if(d.before(initStartDate.getTime()))
            jXDatePickerEnd.setDate(initStartDate.getTime());
        if(d.after(initEndDate.getTime()))
            jXDatePickerEnd.setDate(initEndDate.getTime());
    }

    /**
     * Returns the same Calendar object held since construction; it holds the picked values only
     * after OK.
     */
    public Calendar getStartTime()
    {
        return startTime;
    }

    public Calendar getEndTime()
    {
        return endTime;
    }

    /**
     * Compare the result with SELECTION_OK or SELECTION_CANCEL.
     */
    public int getSelection()
    {
        return selection;
    }

    /**
     * Reflects the checkbox as of its last toggle or of OK, whichever came last.
     */
    public boolean selectEndTime()
    {
        return selectEndTime;
    }

    /**
     * These instance constants hide the WIDTH and HEIGHT constants that the dialog inherits
     * through ImageObserver, so the setBounds call in myInit uses 600 and 350.
     */
    private final int WIDTH = 600;
    private final int HEIGHT = 350;

    /**
     * Values returned by getSelection.
     */
    public static final int SELECTION_CANCEL = 0;
    public static final int SELECTION_OK = 1;

    // Variables declaration - do not modify                     
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JCheckBox jCheckSelectEndTime;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabelEnd;
    private javax.swing.JLabel jLabelEndTimeDate;
    private javax.swing.JLabel jLabelEndTimeHour;
    private javax.swing.JLabel jLabelStart;
    private javax.swing.JLabel jLabelTo;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanelPeriod;
    private javax.swing.JSpinner jSpinnerEndHour;
    private javax.swing.JSpinner jSpinnerStartHour;
    private org.jdesktop.swingx.JXDatePicker jXDatePickerEnd;
    private org.jdesktop.swingx.JXDatePicker jXDatePickerStart;
       // End of variables declaration

    private Calendar startTime;
    /**
     * Both Calendars are shared with the caller and change in place when OK is pressed.
     */
    private Calendar endTime;

    /**
     * The day bounds for clamping both date pickers; they are fixed in myInit and never changed.
     */
    private Calendar initStartDate;
    private Calendar initEndDate;

    /**
     * The hour models are shared with the two spinners, and getSelectedTime reads the chosen hours
     * from them.
     */
    private SpinnerNumberModel numModelStartHour;
    private SpinnerNumberModel numModelEndHour;
    private SpinnerNumberModel numModelStartMinute;
    private SpinnerNumberModel numModelEndMinute;
    private SpinnerNumberModel numModelStartSecond;
    private SpinnerNumberModel numModelEndSecond;
    /**
     * Any close other than OK reads as cancelled.
     */
    private int selection = SELECTION_CANCEL;
    /**
     * Field initializers run before the constructor body, so this false is always replaced by the
     * constructor argument.
     */
    private boolean selectEndTime = false;           
}
