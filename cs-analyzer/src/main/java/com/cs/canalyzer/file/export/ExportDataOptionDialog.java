/*
 * Shows a dialog that lets the user export all data or pick a period, and turns the chosen period
 * into sample IDs. The constructors store the protocol header and call myInit, which builds the
 * widgets, installs the hour spinner models and then lets initTimeFields fill the pickers,
 * spinners and labels from the header's StartTime, StopTime, SampleRate and SampleRateFactor. The
 * picker and spinner listeners run verifySelectedStartTime or verifySelectedEndTime; these change
 * the shared startTime and endTime calendars only when the new value passes. OK runs both checks
 * again in period mode before disposing. The caller then reads getSelection and getStartID and
 * getEndID, which turn the accepted calendars into sample indexes.
 */
package com.cs.canalyzer.file.export;

import com.cs.canalyzer.gui.GUIConst;
import com.cs.database.CSMDF;
import com.cs.database.NProtocolHeader;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExportDataOptionDialog extends javax.swing.JDialog {
	/**
	 * The record start date plus the start spinner hour, as text. It is used only in the
	 * out-of-range messages, and null means those messages are not shown.
	 */
	private String pheaderStartTime = null;
	private String pheaderEndTime = null;
    /**
     * Leaves isBigFileToExport at false; the header must be non-null for initTimeFields to fill
     * the time fields.
     */
    public ExportDataOptionDialog(NProtocolHeader pheader, CSMDF db) 
    {
        myPHeader = pheader;
        myDB = db;
        myInit();
    }

    public ExportDataOptionDialog(NProtocolHeader pheader, CSMDF db, boolean isBig)
    {
        myPHeader = pheader;
        myDB = db;
        // Set before myInit so the flag is in place while the dialog is built.
        this.isBigFileToExport = isBig;
        myInit();
    }
    
    private void myInit()
    {
        // Must run first: it creates the spinners, pickers, labels and radio buttons that the
        // following lines use.
        initComponents();
        buttonGroup1.add(jRadioShrink);
        buttonGroup1.add(jRadioSelectPeriod);
        // The hour spinners run from 0 to 23 in steps of 1. They must exist before initTimeFields,
        // which writes their values.
        numModelStartHour = new SpinnerNumberModel(0,0,23,1);
        jSpinnerStartHour.setModel(numModelStartHour);
        numModelEndHour = new SpinnerNumberModel(0,0,23,1);
        jSpinnerEndHour.setModel(numModelEndHour);
        initTimeFields();
        // Hidden to match the preselected export-all radio button;
        // jRadioSelectPeriodActionPerformed shows it.
        jPanelPeriod.setVisible(false);
        // Packing before placing makes getWidth and getHeight hold the real size used in the
        // centering below.
        pack();
        
        final URL urlLogo = this.getClass().getResource("/com/cs/canalyzer/gui/img/logo.png");
        ImageIcon imgIcon = new ImageIcon(urlLogo);
        Image img = imgIcon.getImage();
        this.setIconImage(img);
        
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centered horizontally and placed a quarter of the spare height from the top. Example: a
        // 1920x1080 screen and a 600x300 dialog give (660, 195).
        this.setLocation((dim.width - this.getWidth())/2,(dim.height - this.getHeight())/4);
    }
    
    /**
     * Any exception is printed and the rest is skipped, so the dialog still opens with whatever
     * fields were set before the failure.
     */
    private void initTimeFields(){
    	try {
    	 long stime = 0;
         long etime = 0;
         startTime = Calendar.getInstance();
         endTime = Calendar.getInstance();
         stime = myPHeader.StartTime;
         startTime.setTimeInMillis(stime);
         jLabelStart.setText(GUIConst.DEFAULT_DATE_AND_TIME_FORMAT(new Timestamp(stime)));
         jXDatePickerStart.setDate(startTime.getTime());
         
         // Changing the spinner value fires its change listener, so verifySelectedStartTime runs
         // here. At that point pheaderStartTime is still null, so no range message can appear.
         numModelStartHour.setValue(startTime.get(Calendar.HOUR_OF_DAY));
         
         // Without a recorded stop time, the end is estimated from the sample interval
         int i = myPHeader.SampleRate*myPHeader.SampleRateFactor;
         // The long literal makes the product long, so a large interval does not overflow int.
         // Example: an interval of 1000 gives StartTime plus 64,000,000 ms.
         long timeMilli = stime + i * 64000L;
         // A recorded stop time replaces the estimate and is shown in jLabelEnd. Without one,
         // jLabelEnd keeps its resource text.
         if (myPHeader.StopTime != 0){     
             etime = myPHeader.StopTime;
             jLabelEnd.setText(GUIConst.DEFAULT_DATE_AND_TIME_FORMAT(new Timestamp(etime)));
             timeMilli = etime;
         }   
         // The verifiers check the period against this end, recorded or estimated.
         recordEndTime = timeMilli;
         
         endTime.setTimeInMillis(timeMilli);
         jXDatePickerEnd.setDate(endTime.getTime());
         
         // The end hour is rounded up to the next hour, so the spinner covers a partial last hour.
         // Example: an end at 14:20 gives 15. An end in hour 23 gives 24; setValue does not check
         // the model bounds, and the lenient Calendar in verifySelectedEndTime reads 24 as
         // midnight of the next day.
         numModelEndHour.setValue(endTime.get(Calendar.HOUR_OF_DAY)+1);
       
         try {
        	 // A stop time on a full hour needs no rounding up
        	 if ((etime > 0) && ((etime/1000) % 3600 == 0)){
        		 numModelEndHour.setValue(endTime.get(Calendar.HOUR_OF_DAY));	 
        	 }
        	 // Each string is the formatted date, a space and the unpadded spinner hour. The end
        	 // string uses the rounded-up end hour.
        	 pheaderStartTime = GUIConst.DEFAULT_DATE_FORMAT(new Timestamp(stime)) + " " + numModelStartHour.getNumber().intValue();
             pheaderEndTime = GUIConst.DEFAULT_DATE_FORMAT(new Timestamp(timeMilli)) + " " + numModelEndHour.getNumber().intValue();
         }catch (final Exception ex) {
         	// Clearing both strings only silences the range messages; the verifiers still reject
         	// out-of-range times.
         	pheaderStartTime = null;
    		 pheaderEndTime = null;
         }
    	}catch (final Exception ex) {
    		System.out.println("initTimeFields" + ex.getMessage());
    	}
    }

    /**
     * Builds the widgets and wires every listener to the handler methods below. The GroupLayout
     * and AbsoluteLayout classes come from the swing-layout and NetBeans layout libraries.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        buttonGroup1 = new javax.swing.ButtonGroup();
        dateFormats1 = new jxl.write.DateFormats();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jRadioShrink = new javax.swing.JRadioButton();
        jRadioSelectPeriod = new javax.swing.JRadioButton();
        jPanelPeriod = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jXDatePickerEnd = new org.jdesktop.swingx.JXDatePicker();
        jXDatePickerStart = new org.jdesktop.swingx.JXDatePicker();
        jLabel4 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jLabelStart = new javax.swing.JLabel();
        jLabelEnd = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jSpinnerEndHour = new javax.swing.JSpinner();
        jSpinnerStartHour = new javax.swing.JSpinner();
        jPanel2 = new javax.swing.JPanel();
        jButtonOK = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // DISPOSE_ON_CLOSE alone would leave selection unchanged. This listener makes closing the
        // window count as cancel.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                selection = SELECTION_CANCEL;
            }
        });
        // Every label comes from this bundle; a missing key throws MissingResourceException while
        // the dialog is being built.
        ResourceBundle myLabels = ResourceBundle.getBundle("com/cs/canalyzer/CAATexts");
        setTitle(myLabels.getString("Export_Option"));
        jLabel1.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabel1.setText(myLabels.getString("You_have_following_options"));

        jRadioShrink.setFont(new java.awt.Font("SansSerif", 0, 12));
        // Matches the field default SELECTION_SHRINK; the two must agree, or getSelection would
        // contradict the visible choice.
        jRadioShrink.setSelected(true);
        jRadioShrink.setText(myLabels.getString("Export_all_data"));
        jRadioShrink.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioShrink.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jRadioShrink.addActionListener(
        new java.awt.event.ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent evt){
        		jRadioShrinkActionPerformed(evt);
        	}});

        jRadioSelectPeriod.setFont(new java.awt.Font("SansSerif", 0, 12));
        jRadioSelectPeriod.setText(myLabels.getString("Select_a_certain_time_period"));
        jRadioSelectPeriod.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioSelectPeriod.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jRadioSelectPeriod.addActionListener(
        new java.awt.event.ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent evt){
				jRadioSelectPeriodActionPerformed(evt);
			}});

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(54, 54, 54)
                        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(jRadioSelectPeriod)
                            .add(jRadioShrink)))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(22, 22, 22)
                        .add(jLabel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 458, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(136, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(18, 18, 18)
                .add(jLabel1)
                .add(16, 16, 16)
                .add(jRadioShrink)
                .add(19, 19, 19)
                .add(jRadioSelectPeriod)
                .addContainerGap(18, Short.MAX_VALUE))
        );
        getContentPane().add(jPanel1, java.awt.BorderLayout.NORTH);

        // Children of this panel are placed at fixed pixel coordinates given by each
        // AbsoluteConstraints.
        jPanelPeriod.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel2.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabel2.setText(myLabels.getString("The_record_file_is_within_this_period"));
        jPanelPeriod.add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 10, 240, -1));

        jLabel3.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabel3.setText(myLabels.getString("Which_period_you_want_to_select?"));
        jPanelPeriod.add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 40, -1, -1));
        jXDatePickerEnd.setFormats(GUIConst.DATE_FORMAT_STRING);
        // Picking an end date validates it at once; a rejected date leaves endTime unchanged.
        jXDatePickerEnd.addActionListener(
        	        new java.awt.event.ActionListener(){
        				public void actionPerformed(java.awt.event.ActionEvent evt){
        					jXDatePickerEndActionPerformed(evt);
        				}});
        jPanelPeriod.add(jXDatePickerEnd, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 110, -1, -1));

        jXDatePickerStart.setFormats(GUIConst.DATE_FORMAT_STRING);
        jPanelPeriod.add(jXDatePickerStart, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 110, -1, -1));

        jXDatePickerStart.addActionListener(
    	        new java.awt.event.ActionListener(){
    				public void actionPerformed(java.awt.event.ActionEvent evt){
    					jXDatePickerStartActionPerformed(evt);
    				}});
        
        jLabel4.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabel4.setText(myLabels.getString("Hour"));
        jPanelPeriod.add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(500, 80, -1, -1));

        jLabel6.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabel6.setText(myLabels.getString("Date"));
        jPanelPeriod.add(jLabel6, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 80, -1, -1));

        jLabel7.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabel7.setText(myLabels.getString("Hour"));
        jPanelPeriod.add(jLabel7, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 80, -1, -1));

        jLabel8.setFont(new java.awt.Font("SansSerif", 0, 12));
        jLabel8.setText(myLabels.getString("Date"));
        jPanelPeriod.add(jLabel8, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 80, -1, -1));

        jLabel9.setFont(new java.awt.Font("SansSerif", 1, 12));
        jLabel9.setForeground(new java.awt.Color(0, 153, 153));
        jLabel9.setText(myLabels.getString("To"));
        jPanelPeriod.add(jLabel9, new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 110, -1, -1));

        jLabelStart.setFont(new java.awt.Font("SansSerif", 3, 12));
        jLabelStart.setForeground(new java.awt.Color(0, 51, 204));
        jLabelStart.setText(myLabels.getString("start"));
        jPanelPeriod.add(jLabelStart, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 10, 120, -1));

        jLabelEnd.setFont(new java.awt.Font("SansSerif", 3, 12));
        jLabelEnd.setForeground(new java.awt.Color(0, 51, 204));
        jLabelEnd.setText(myLabels.getString("end"));
        jPanelPeriod.add(jLabelEnd, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 10, 120, -1));

        jLabel11.setFont(new java.awt.Font("SansSerif", 1, 12));
        jLabel11.setForeground(new java.awt.Color(0, 153, 153));
        jLabel11.setText(myLabels.getString("To"));
        jPanelPeriod.add(jLabel11, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 10, -1, -1));

        jSpinnerEndHour.setFont(new java.awt.Font("Dialog", 0, 12));
        jSpinnerEndHour.setPreferredSize(new java.awt.Dimension(35, 20));
        // The spinner fires on every model change, including setValue calls in initTimeFields and
        // in the start clamp, so those also run the verifiers.
        jSpinnerEndHour.addChangeListener(
        		new ChangeListener(){
					public void stateChanged(ChangeEvent evt){
						jSpinnerEndHourStateChanged(evt);
					}});
        jPanelPeriod.add(jSpinnerEndHour, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 110, 50, -1));

        jSpinnerStartHour.setFont(new java.awt.Font("Dialog", 0, 12));
        jSpinnerStartHour.setPreferredSize(new java.awt.Dimension(35, 20));
        jSpinnerStartHour.addChangeListener(
        		new ChangeListener(){
					public void stateChanged(ChangeEvent evt){
						jSpinnerStartHourStateChanged(evt);
					}});
        jPanelPeriod.add(jSpinnerStartHour, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 110, 50, -1));

        getContentPane().add(jPanelPeriod, java.awt.BorderLayout.CENTER);        

        jPanel2.setPreferredSize(new java.awt.Dimension(100, 70));
        // Right-aligned flow with 15 px gaps between buttons and 30 px above and below, in a panel
        // 70 px high.
        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 15, 30));

        jButtonOK.setFont(new java.awt.Font("SansSerif", 0, 12));
        jButtonOK.setText(myLabels.getString("OK"));
        jButtonOK.setPreferredSize(new java.awt.Dimension(95, 25));
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jPanel2.add(jButtonOK);

        jButton2.setFont(new java.awt.Font("SansSerif", 0, 12));
        jButton2.setText(myLabels.getString("Cancel"));
        jButton2.setPreferredSize(new java.awt.Dimension(95, 25));
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jPanel2.add(jButton2);

        getContentPane().add(jPanel2, java.awt.BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

    private void jXDatePickerEndActionPerformed(java.awt.event.ActionEvent evt) {
        verifySelectedEndTime();
    }
    
    /**
     * Builds the end from the picker date and spinner hour. It is accepted only if it lies after
     * the accepted start and less than an hour past the record end (StopTime or its estimate);
     * only then is endTime updated.
     */
    private boolean verifySelectedEndTime()
    {
        Calendar c = Calendar.getInstance();
        // The picker supplies only the day; the hour comes from the spinner, and minutes, seconds
        // and milliseconds are zeroed below.
        c.setTime(jXDatePickerEnd.getDate());
        c.set(Calendar.HOUR_OF_DAY,numModelEndHour.getNumber().intValue());
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Compared with the last accepted startTime, not with the start picker, so a start the
        // user has not yet confirmed does not count.
        if(c.getTimeInMillis()<=startTime.getTimeInMillis()){
            javax.swing.JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("End_time_must_be_after_start_time"));
            return false;
        } else if((c.getTimeInMillis() - recordEndTime) >= CSMDF.ONE_HOUR_MILLS){
        	// The message needs both strings; without them the method still returns false, but
        	// silently.
        	if (pheaderStartTime != null && pheaderEndTime != null)
            javax.swing.JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("The_valid_record_time_is_from")+" '"+pheaderStartTime+"' "+ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("starttime_to_endtime") +" '"+pheaderEndTime+"', "+ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("endtime_setting_over_range"));
            return false;
        } else {
            // Within the last hour of the record: clamp to the record end
            if(c.getTimeInMillis() - recordEndTime > 0 && (c.getTimeInMillis() - recordEndTime) < CSMDF.ONE_HOUR_MILLS)
            {
                c.setTimeInMillis(recordEndTime);
            }
            // The only place where endTime changes after initialization.
            endTime.setTimeInMillis(c.getTimeInMillis());
            return true;
        }
    }
    
    /**
     * Builds the start from the picker date and spinner hour. It is accepted only if it lies
     * before the accepted end, less than an hour before StartTime and not after the record end; only
     * then is startTime updated.
     */
    private boolean verifySelectedStartTime()
    {
        Calendar c = Calendar.getInstance();
        c.setTime(jXDatePickerStart.getDate());
        c.set(Calendar.HOUR_OF_DAY,numModelStartHour.getNumber().intValue());
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The start must be strictly before the accepted endTime; an equal time is rejected.
        if(c.getTimeInMillis()>=endTime.getTimeInMillis()){
            javax.swing.JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Start_time_must_be_before_end_time"));
            return false;
        } else if(((myPHeader.StartTime - c.getTimeInMillis())>= CSMDF.ONE_HOUR_MILLS)||(c.getTimeInMillis()>recordEndTime)){
        	if (pheaderStartTime != null && pheaderEndTime != null)
            javax.swing.JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("The_valid_record_time_is_from")+" '"+pheaderStartTime+"' "+ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("starttime_to_endtime") +" '"+pheaderEndTime+"', "+ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("startime_setting_overrange"));
            return false;
        } else {
            // Within the hour before the record starts: clamp to the start time
            if(myPHeader.StartTime - c.getTimeInMillis() > 0 && (myPHeader.StartTime - c.getTimeInMillis()) < CSMDF.ONE_HOUR_MILLS)
            {
                c.setTimeInMillis(myPHeader.StartTime);
                // Setting the spinner fires its listener, which runs this method again. Because
                // the hour is unchanged, no further change event follows, so there is no loop.
                jXDatePickerStart.setDate(c.getTime());
                numModelStartHour.setValue(c.get(Calendar.HOUR_OF_DAY));
            }
            // The only place where startTime changes after initialization.
            startTime.setTimeInMillis(c.getTimeInMillis());
            return true;
        }
    }
    
    private void jXDatePickerStartActionPerformed(java.awt.event.ActionEvent evt) {
        // A rejection only leaves startTime at its last accepted value; the picker keeps showing
        // the rejected date.
        if(!verifySelectedStartTime())
        {
        }
    }
    
    private void jSpinnerStartHourStateChanged(ChangeEvent evt) {
        if(!verifySelectedStartTime())
        {
        }
    }
  
    private void jSpinnerEndHourStateChanged(ChangeEvent evt) {
        verifySelectedEndTime();
    }
    
    private void jRadioShrinkActionPerformed(java.awt.event.ActionEvent evt) {
        // Leaves startTime and endTime as they are; getStartID and getEndID still use them if the
        // caller asks.
        selection = SELECTION_SHRINK;
        jPanelPeriod.setVisible(false);
        pack();
    }

    private void jRadioSelectPeriodActionPerformed(java.awt.event.ActionEvent evt) {
        // Only shows the period panel; the current picker and spinner values are checked again
        // when OK is pressed.
        selection = SELECTION_SELECT_TIME_PERIOD;
        jPanelPeriod.setVisible(true);
        pack();
    }
    
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
        // In period mode both checks run again, start first, so the end is compared with the start
        // that was just accepted. If either fails, the dialog stays open.
        if(selection!=SELECTION_SHRINK)
        {
            if(!verifySelectedStartTime())
            {
                return;
            }
            if(!verifySelectedEndTime())
            {
                return;
            }           
        }
        dispose();
    }
    
    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
        // This button and closing the window set SELECTION_CANCEL.
        selection = SELECTION_CANCEL;
        dispose();
    }
    
    /**
     * Called after the dialog closes; it uses the accepted startTime and the header sample
     * interval.
     */
    public int getStartID(){
        long celipsTime = startTime.getTimeInMillis() - myPHeader.StartTime;
        // The start ID is the first sample at or after the start: the elapsed sample intervals
        // since the record start, rounded up. A start at or before the record start maps to 0.
        // Example: 2 h after StartTime with a 1000 ms interval gives 7,199,999/1000 + 1 = 7200,
        // and 1 ms later 7201. A zero interval throws ArithmeticException.
        int i = (celipsTime<=0)?0:(int)((celipsTime-1)/(myPHeader.SampleRate*myPHeader.SampleRateFactor)+1);
        System.out.println("ExportDataOptionDialog/getStartID="+i);
        return i;
    }
    
    public int getEndID(){
        // Measured from the header StartTime, not from the accepted start.
        long celipsTime = endTime.getTimeInMillis() - myPHeader.StartTime;
        // The end ID is the elapsed intervals truncated, with no +1, and negative results become
        // 0. Example: 3 h after StartTime at 1000 ms gives 10800. A time on a sample therefore
        // yields the same start and end ID.
        int i = (int)(celipsTime/(myPHeader.SampleRate*myPHeader.SampleRateFactor));
        // Prevents a negative ID when endTime lies before the record start.
        if(i<0) i=0;
         
        System.out.println("ExportDataOptionDialog/getEndID="+i);
        return i;
    }
    
    /**
     * SELECTION_SHRINK unless the period radio button was chosen; it is SELECTION_CANCEL after
     * Cancel or closing the window.
     */
    public int getSelection(){
        return selection;
    }
    
    private final int WIDTH = 400;
    private final int HEIGHT = 350;
    /**
     * The values getSelection can return.
     */
    public static final int SELECTION_SHRINK = 0;
    public static final int SELECTION_SELECT_TIME_PERIOD=1;
    public static final int SELECTION_CANCEL=2;
    
    // Variables declaration - do not modify
    private javax.swing.ButtonGroup buttonGroup1;
    private jxl.write.DateFormats dateFormats1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel jLabelEnd;
    private javax.swing.JLabel jLabelStart;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanelPeriod;
    private javax.swing.JRadioButton jRadioSelectPeriod;
    private javax.swing.JRadioButton jRadioShrink;
    private javax.swing.JSpinner jSpinnerEndHour;
    private javax.swing.JSpinner jSpinnerStartHour;
    private org.jdesktop.swingx.JXDatePicker jXDatePickerEnd;
    private org.jdesktop.swingx.JXDatePicker jXDatePickerStart;
    // End of variables declaration


    private int selection = SELECTION_SHRINK;
    private NProtocolHeader myPHeader;
    private CSMDF myDB;
    private SpinnerNumberModel numModelStartHour;
    private SpinnerNumberModel numModelEndHour;
    /**
     * The accepted period bounds. initTimeFields sets them first, and afterwards only a passing
     * verifier changes them.
     */
    private Calendar startTime; 
    private Calendar endTime;
    private boolean isBigFileToExport = false;
    /**
     * Set once in initTimeFields to StopTime, or to the estimate when there is no stop time; both
     * verifiers check against it.
     */
    private long recordEndTime;
    
}
