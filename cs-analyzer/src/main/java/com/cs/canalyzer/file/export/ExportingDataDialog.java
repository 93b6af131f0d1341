/*
 * Exports one recorded data file, found by its number, either to a UTF-8 CSV file or to one or
 * more .xls workbooks, while a small progress window is shown. Each constructor stores the target
 * name, an optional record ID range and flags, builds the window and starts a Swing timer. The
 * first timer tick after the window is showing starts the background thread, and every tick moves
 * the bar. The thread runs the CSV or Excel export, asks the user whether to overwrite when the
 * target exists, retries with replacement, then stops the timer, reports the result and disposes
 * the window.
 */
package com.cs.canalyzer.file.export;

import com.cs.canalyzer.structs.CommonValue;
import com.cs.database.CSMDF;
import com.cs.database.DataFormatStyleUtil;
import com.cs.database.NChannelHeader;
import com.cs.database.NProtocolHeader;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Progress frame that owns the export thread. The thread reads the constructor's fields (startID,
 * endID, shrinkData, exportFileTpye), so they must be set before the timer starts it.
 */
public class ExportingDataDialog extends javax.swing.JFrame {

    //Is it a big file? it's for WorkBook.
	private boolean isBigFile=false;
	
	/**
	 * Fixed window size in pixels, used by myInit to centre the frame on the screen.
	 */
	private static final int WIDTH = 400;
    private static final int HEIGHT = 100;

    //progressbar
    private static final int MAX_PROGRESS_VALUE = 100;
    private static final int MIN_PROGRESS_VALUE = 0;
    private static final int STEP = 2;
	
	private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JProgressBar jProgressBarMain;
    /**
     * Export thread, created by every constructor and started once by the timer.
     */
    private ExportDataInBackground myThread;
    private javax.swing.Timer timer;
    
	/**
	 * Local short date pattern, read once when the class loads. The CSV formatter and the first
	 * Excel workbook use it with " HH:mm:ss" appended.
	 */
	static private String shortDateFormatStyle = null;
	
	static
	{
		shortDateFormatStyle =  DataFormatStyleUtil.getLocalShortDateFormatString();
	}
	
    /**
     * When true, the CSV export writes no records unless both IDs are non-negative. The Excel
     * export does not depend on it for writing rows.
     */
    public boolean shrinkData = false;
    /**
     * -1 means no range was given. The record range lookup then covers all records.
     */
    public int startID = -1;
    public int endID = -1;
    
    /**
     * Chooses the export path. Only EXPORT_CSV_FILE selects CSV, and any other value runs the
     * Excel export.
     */
    private int exportFileTpye = EXPORT_EXCEL_FILE;
    static public int EXPORT_EXCEL_FILE = 0X01;
    static public int EXPORT_CSV_FILE = 0X02;
    
    /**
     * Written next to "CAA" in the first header row of every CSV and workbook output.
     */
    private static final String EXPORT_FILE_VERSION = "V1"; 
	
	//big
	public ExportingDataDialog(CSMDF db,long pref, String excelFileName, int startID,int endID) {
        // The ID-range constructor leaves the file type at Excel and marks the export as big.
        myThread = new ExportDataInBackground(db,pref, excelFileName, this);
        this.startID = startID;
        this.endID = endID;
        this.isBigFile=true;
        System.out.println("ExportingData/startID="+startID);
        System.out.println("ExportingData/endID="+endID);
        myInit();
  }
	
  //big
	public ExportingDataDialog(CSMDF db,long pref, String excelFileName, boolean shrinkData,boolean  isBigFile) {
        myThread = new ExportDataInBackground(db,pref, excelFileName, this);
        this.shrinkData = shrinkData;
        this.isBigFile=isBigFile;
        myInit();
	}
    
	public ExportingDataDialog(CSMDF db,long pref, String excelFileName, boolean shrinkData) {
        myThread = new ExportDataInBackground(db,pref, excelFileName, this);
        this.shrinkData = shrinkData;
        myInit();
	}
	
    public ExportingDataDialog(CSMDF db,long pref, String excelFileName) {
        myThread = new ExportDataInBackground(db,pref, excelFileName, this);
        myInit();
    }

    public ExportingDataDialog(CSMDF db,long pref, String excelFileName, int fileMode) {
        myThread = new ExportDataInBackground(db,pref, excelFileName, this);
        this.exportFileTpye = fileMode;
        myInit();
    }
    
    public ExportingDataDialog(CSMDF db,long pref, String excelFileName, int fileMode,int startID, int endID) {
        myThread = new ExportDataInBackground(db,pref, excelFileName, this);
        this.exportFileTpye = fileMode;
        this.startID = startID;
        this.endID = endID;
        myInit();
    }
    
    /**
     * The components must exist before the bar limits are set. The timer is started last, and it
     * waits until the window is showing before starting the export.
     */
    private void myInit() {
        initComponents();
        jProgressBarMain.setMaximum(MAX_PROGRESS_VALUE);
        jProgressBarMain.setMinimum(MIN_PROGRESS_VALUE);
        jProgressBarMain.setValue(MIN_PROGRESS_VALUE);
        javax.swing.ImageIcon logo = new javax.swing.ImageIcon(getClass().getResource("/com/cs/canalyzer/gui/img/logo.png"));
        setIconImage(logo.getImage());
        //set location
        Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Overrides the size left by pack() and centres the window. For example, on a 1920x1080
        // screen: x = (1920-400)/2 = 760, y = (1080-100)/2 = 490.
        setBounds((dim.width - WIDTH) / 2, (dim.height - HEIGHT) / 2, WIDTH, HEIGHT);

        initTimer(); //start timer
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
	private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jProgressBarMain = new javax.swing.JProgressBar();
        jPanel2 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();

        // The user cannot close the window. Only the export thread disposes it, once the result is
        // known.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // Window title and label text come from the CAATexts resource bundle. The run method reads
        // its message texts from the same bundle.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/cs/canalyzer/CAATexts");
        setTitle(bundle.getString("Message"));
        setFont(new java.awt.Font("Dialog", 0, 10));
        setResizable(false);
        jPanel1.setFont(new java.awt.Font("Dialog", 0, 12));
        jPanel1.setLayout(new java.awt.BorderLayout());

        jLabel1.setFont(new java.awt.Font("Dialog", 0, 12));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText(bundle.getString("Exporting_data_This_may_take_a_while"));
        jLabel1.setPreferredSize(new java.awt.Dimension(400, 30));
        jPanel1.add(jLabel1, java.awt.BorderLayout.NORTH);

        jProgressBarMain.setFont(new java.awt.Font("Dialog", 0, 12));
        jPanel1.add(jProgressBarMain, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        jPanel2.setFont(new java.awt.Font("Dialog", 0, 12));
        jPanel2.setPreferredSize(new java.awt.Dimension(20, 10));
        getContentPane().add(jPanel2, java.awt.BorderLayout.WEST);

        jPanel3.setFont(new java.awt.Font("Dialog", 0, 12));
        jPanel3.setPreferredSize(new java.awt.Dimension(20, 10));
        getContentPane().add(jPanel3, java.awt.BorderLayout.EAST);

        jPanel4.setFont(new java.awt.Font("Dialog", 0, 12));
        jPanel4.setPreferredSize(new java.awt.Dimension(10, 20));
        getContentPane().add(jPanel4, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private void initTimer() {

        javax.swing.Action refreshAction = new AbstractAction() {

            // Runs on the event thread every 300 ms. While the window is not yet showing, nothing
            // happens and the bar stays at 0.
            @Override public void actionPerformed(ActionEvent e) {
                if (isShowing()) { //if window is not displayed yet, only see the initial status
                    // The first tick with the window visible starts the thread. Later ticks find
                    // it alive and only move the bar.
                    if (!myThread.isAlive()) {
                        // Thread.NORM_PRIORITY - 2 is priority 3, below the event thread.
                        myThread.setPriority(Thread.NORM_PRIORITY - 2); //lower its priority;
                        myThread.start(); // start processing the data in background;
                    }
                    oneStepForward();
                }
            }
        };

        // The timer fires every 200 + 100 = 300 ms.
        timer = new javax.swing.Timer(200 + 100, refreshAction);
        timer.start();
    }

    /**
     * Called by the export thread once the export has finished, before the result message is
     * shown.
     */
    public void stopTimer() {
        timer.stop();
    }

    /**
     * Cycles the bar through 0, 2, ..., 100. Adding STEP to 100 gives 102, which is above the
     * maximum, so the value wraps to 0.
     */
    public void oneStepForward() {
        int value = jProgressBarMain.getValue();
        value += STEP;
        if (value > MAX_PROGRESS_VALUE) {
            value = MIN_PROGRESS_VALUE;
        }
        jProgressBarMain.setValue(value);
    }

    /**
     * Background worker. The db argument is not stored; the export methods find the record file
     * themselves from pref.
     */
    private class ExportDataInBackground extends Thread {

        private long pref;
        private String fileName;
        private ExportingDataDialog parentDlg;

        public ExportDataInBackground(CSMDF db, long pref, String fileName, ExportingDataDialog parentDlg) {
            this.pref = pref;
            this.fileName = fileName;
            this.parentDlg = parentDlg;
        }

        @Override
        public void run() {
                int result=0;
                // The first call passes false, so an existing target makes it return -5 without
                // touching the file.
                if(exportFileTpye==EXPORT_CSV_FILE){
                    result = exportPHeaderToCSV(pref, fileName,parentDlg.startID,parentDlg.endID, parentDlg.shrinkData, false);
                    if (result == -5) { //File already exists, if user choose to overwrite
                    int reply = JOptionPane.showConfirmDialog(parentDlg,
                        java.util.ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Target_file_already_exists"),
                        java.util.ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Please_confirm"),JOptionPane.YES_NO_OPTION);
                    // Any reply other than Yes, including closing the dialog, disposes the window
                    // with no export and no result message.
                    if (reply != JOptionPane.YES_OPTION) { //no option selected, do nothing
                        parentDlg.dispose();
                        return;
                    }
                    // Second attempt, allowed to delete the existing file first. If the delete
                    // fails, the result is -21.
                    result = exportPHeaderToCSV(pref, fileName,parentDlg.startID,parentDlg.endID, parentDlg.shrinkData, true);
                    }
                }else{
                     result = exportBigPHeaderToExcel(pref, fileName, parentDlg.startID,parentDlg.endID,parentDlg.shrinkData, false);
                    if (result == -5) { //File already exists, if user choose to overwrite
                        int reply = JOptionPane.showConfirmDialog(parentDlg,
                            java.util.ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Target_file_already_exists"),
                            java.util.ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Please_confirm"),JOptionPane.YES_NO_OPTION);
                        if (reply != JOptionPane.YES_OPTION) { //no option selected, do nothing
                            parentDlg.dispose();
                            return;
                        }
                        result = exportBigPHeaderToExcel(pref, fileName,parentDlg.startID,parentDlg.endID, parentDlg.shrinkData, true);
                    }
                }
            
            parentDlg.stopTimer();
            // 0 means success. -21 means the existing target could not be deleted. Every other
            // code (-7 no record file, -23 no channel headers, -25 exception) shows the generic
            // failure text.
            if (result == 0) {
                JOptionPane.showMessageDialog(null, java.util.ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Data_exported")); //data exported
            } else if (result == -21) {
                JOptionPane.showMessageDialog(null, java.util.ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("File_in_use_export_fail"));
            } else {
                JOptionPane.showMessageDialog(null, java.util.ResourceBundle.getBundle("com/cs/canalyzer/CAATexts").getString("Sorry_Exportation_failed"));
            }
            parentDlg.dispose();
            return;
        }
    }
    
    //export CSV format data
    public int exportPHeaderToCSV(long pref, String excelFileName, int startID,int endID, boolean shrinkData, boolean replaceExistingFile) {
        try {
            File file = CSMDF.findRecordFile(pref);
            if (file == null) {
                return -7;
            }
            //change the file name's Extension: .csv
            if (!excelFileName.endsWith(".csv") && !excelFileName.endsWith(".CSV")) {//make sure it endwith csv
                excelFileName += ".csv";
            }
            File targetFile = new File(excelFileName);
            //handle overwrite
            if (targetFile.exists()) {
                if (!replaceExistingFile) {
                    return -5;//if file exist, return back 
                } else {
                    if (!targetFile.delete()) {
                        return -21;
                    }
                }
            }

            RandomAccessFile ranFileRead = null;
            NProtocolHeader pheader = new NProtocolHeader();
            long position, recordStartPosition;
            int row = 0;
            ArrayList<NChannelHeader> chheaders = new ArrayList<NChannelHeader>();

            ranFileRead = new RandomAccessFile(file, "r");
            pheader.readFromFile(ranFileRead, CSMDF.POSITION_PROTOCOL_HEADER);
            long stime = pheader.StartTime;
            pheader.StopTime = CSMDF.calculateEndTime(pheader.Pref);
            // Time step per record ID in milliseconds. Each row's time is StartTime +
            // timeDiffPerID * id, so ID 10 at 500 ms per ID lies 5000 ms after the start.
            long timeDiffPerID = pheader.SampleRate * pheader.SampleRateFactor;

            // Each record holds a 4-byte ID followed by one 8-byte double per channel. With 3
            // channels that is 4 + 24 = 28 bytes.
            int lengthPerLine = 4 + pheader.NumOfChannels*8;

            // Reading the channel headers!
            ranFileRead.seek(CSMDF.POSITION_RECORD_POSITION_POINTER);
            recordStartPosition = ranFileRead.readLong();
            // Channel headers fill the space from the first header position up to the record start
            // pointer, each NChannelHeader.LENGTH bytes long. Their count is the number of data
            // columns.
            for (position = CSMDF.POSITION_1ST_CHANNEL_HEADER; position < recordStartPosition; position += NChannelHeader.LENGTH) {
                NChannelHeader ch = new NChannelHeader();
                ch.readFromFile(ranFileRead, position);
                chheaders.add(ch);
            }
            int chSize = chheaders.size();
            if (chSize == 0) {
                ranFileRead.close();
                return -23;
            }
            // The records whose IDs lie from startID to endID, or all records if an ID is negative.
            int[] recordRange=CSMDF.recordRangeOfIDs(ranFileRead, recordStartPosition, lengthPerLine, pheader.NumOfSamples, startID, endID);
            int startRecordNo=recordRange[0];
            int endRecordNo=recordRange[1];
            // The random-access reader is only needed for headers and the range lookup. Record
            // data is read later through a separate stream.
            ranFileRead.close();    
            
            FileOutputStream csvFileOut=new FileOutputStream(targetFile);
            // The output is UTF-8 and each line ends with CRLF (changedOneLine).
            OutputStreamWriter csvFileOutWriter=new OutputStreamWriter(csvFileOut,"UTF-8");
            BufferedWriter csvFileBufWriter=new BufferedWriter(csvFileOutWriter);

            String changedOneLine="\r\n";
            String softwareName = "";
            
            softwareName="CAA";
            SimpleDateFormat sdf = new SimpleDateFormat(shortDateFormatStyle+" HH:mm:ss");
            // Header block: name and version, a blank line, then Description, Start Time, optional
            // End Time and Sample Rate. Three line breaks follow before the column title row.
            csvFileBufWriter.write(softwareName+","+EXPORT_FILE_VERSION+changedOneLine);
            csvFileBufWriter.write(changedOneLine);

            csvFileBufWriter.write("Description,"+pheader.getDescription()+","+changedOneLine);
            csvFileBufWriter.write("Start Time,"+sdf.format(pheader.StartTime)+","+changedOneLine);
            // The End Time row is left out when calculateEndTime returns 0.
            if (pheader.StopTime != 0) {
                csvFileBufWriter.write("End Time,"+sdf.format(pheader.StopTime)+","+changedOneLine);
            }
            // Long integer division truncates the step to whole seconds. For example, 1500 ms is
            // written as 1.
            csvFileBufWriter.write("Sample Rate (sec),"+(pheader.SampleRate * pheader.SampleRateFactor)/1000+","+changedOneLine+changedOneLine+changedOneLine);
            
            String tilie="";
            tilie="TIME";

            String tempUnit="";
            char ppm3=(char)0xB3;
            for (int i = 0; i < chSize; i++) {
                NChannelHeader chheader = chheaders.get(i);
                // The title row is "TIME" followed by one display name per channel, in header
                // order.
                String name = CommonValue.getViewChannelFullName(pheader, chheader);
                tilie+=","+name;
            }
            csvFileBufWriter.write(tilie+changedOneLine);
            String oneLineData="";
            int floatFormats[] = new int[chSize];

            FileInputStream fileIn=new FileInputStream(file);
            FileChannel fileChannel = fileIn.getChannel();
            byte[] byteDouble = new byte[8];
            byte[] byteInt = new byte[4];
            
            int recordRow = row;
            // Each channel's Resolution becomes its number of decimal places, with negative values
            // clamped to 0.
            for(int i=0;i<chSize;i++){
                NChannelHeader chheader = chheaders.get(i);
                int resolution = chheader.Resolution;
                if (resolution < 0) {
                    resolution = 0;
                }
                floatFormats[i] = resolution;
            }
            
            // This is true when both IDs are non-negative, or when not both are positive and
            // shrinkData is false. With the default IDs of -1 and shrinkData true, only the header
            // block is written.
            if(startID>=0&&endID>=0||!(startID>0&&endID>0)&&!shrinkData){
                oneLineData="";
                // The channel shares its position with fileIn, so the stream reads below start at
                // the first selected record. For example, record 10 of 28-byte records starts at
                // recordStartPosition + 280.
                fileChannel.position(recordStartPosition+(long)startRecordNo*lengthPerLine);
                for(int i=startRecordNo; i<=endRecordNo; i++){
                    //write time
                    fileIn.read(byteInt,0,4);
                    int id=CSMDF.byteArrayToInt(byteInt);
                    // The date is formatted from the ID stored in the record, not from the loop
                    // index.
                    oneLineData=sdf.format(stime+timeDiffPerID*id);
                    
                    for(int j=0; j<chSize; j++){
                        //write real data
                        fileIn.read(byteDouble,0,8);
                        double value=CSMDF.byteArrayToDouble(byteDouble);
                        
                        // With resolution 2, 3.14159 is written as "3.14". Locale.ROOT keeps a '.'
                        // decimal point, so a value never contains the comma used to separate
                        // fields.
                        oneLineData+=","+String.format(Locale.ROOT, "%."+floatFormats[j]+"f", value);
                        
                    }//end for loop
                    oneLineData+=changedOneLine;
                    csvFileBufWriter.write(oneLineData);

                }//end for loop
            }//end if
            fileIn.close();
            // Closing the buffered writer flushes the remaining lines before the underlying
            // streams are closed.
            csvFileBufWriter.close();
            csvFileOutWriter.close();
            csvFileOut.close();
            
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -25;
        }
    }
    
    /**
     * Reads the record file the same way as the CSV export and returns the same codes. Rows that
     * do not fit in the first workbook are written to numbered continuation files.
     */
    public int exportBigPHeaderToExcel(long pref, String excelFileName,int startID,int endID, boolean shrinkData, boolean replaceExistingFile) {
        try {
            File file = CSMDF.findRecordFile(pref);
            if (file == null) {
                return -7;
            }
            //change the file name's Extension: .xls
            if (!excelFileName.endsWith(".XLS") && !excelFileName.endsWith(".xls")) {//make sure it endwith xls
                excelFileName += ".xls";
            }
            File targetFile = new File(excelFileName);

            //handle overwrite
            if (targetFile.exists()) {
                if (!replaceExistingFile) {
                    return -5;//if file exist, return back 
                } else {
                    if (!targetFile.delete()) {
                        return -21;
                    }
                }
            }

            RandomAccessFile ranFileRead = null;
            NProtocolHeader pheader = new NProtocolHeader();
            long position, recordStartPosition;
            int row = 0;
            Date time = new Date();
            ArrayList<NChannelHeader> chheaders = new ArrayList<NChannelHeader>();
            
            int page=1;
            // Holds every workbook file created, starting with the target. Its size is the number
            // of files so far, and it is used to number and trigger new files.
            ArrayList tmpFileList=new ArrayList();
            tmpFileList.add(targetFile);

            ranFileRead = new RandomAccessFile(file, "r");
            pheader.readFromFile(ranFileRead, CSMDF.POSITION_PROTOCOL_HEADER);
            long stime = pheader.StartTime;
            pheader.StopTime = CSMDF.calculateEndTime(pheader.Pref);
            long timeDiffPerID = pheader.SampleRate * pheader.SampleRateFactor;

            int lengthPerLine = 4 + pheader.NumOfChannels*8;

            // Reading the channel headers!
            ranFileRead.seek(CSMDF.POSITION_RECORD_POSITION_POINTER);
            recordStartPosition = ranFileRead.readLong();
            for (position = CSMDF.POSITION_1ST_CHANNEL_HEADER; position < recordStartPosition; position += NChannelHeader.LENGTH) {
                NChannelHeader ch = new NChannelHeader();
                ch.readFromFile(ranFileRead, position);
                chheaders.add(ch);
            }
            int chSize = chheaders.size();
            if (chSize == 0) {
                ranFileRead.close();
                return -23;
            }
            // The records whose IDs lie from startID to endID, or all records if an ID is negative.
            int[] recordRange=CSMDF.recordRangeOfIDs(ranFileRead, recordStartPosition, lengthPerLine, pheader.NumOfSamples, startID, endID);
            int startRecordNo=recordRange[0];
            int endRecordNo=recordRange[1];
            ranFileRead.close();    
            
            // This value is replaced by the tiers below for every possible channel count. The
            // tiers use the header's NumOfChannels, not the count of headers read. For example, 16
            // channels gives 10000 rows per workbook.
            long onefilelines=(60000*10)/(chSize);//You can change this value depending on the environment to export;
            if(64<pheader.NumOfChannels){
              onefilelines=1000; //channels>64 ==> 1000 lines;  
            }//end if
            
            if(64>=pheader.NumOfChannels && pheader.NumOfChannels>32){
              onefilelines=5000;  //32<channels<=64 ==> 5000 lines;
            }//end if
               
            if(32>=pheader.NumOfChannels && pheader.NumOfChannels>=8){
              onefilelines=10000;        //8<=channels<=32 ==> 10000 lines;              
            }//end if
            
            if(pheader.NumOfChannels<=7){
              onefilelines=30000;            //channels<=7==> 30000 lines; 
            }//end if
            
            if(pheader.NumOfChannels<=4){
              onefilelines=40000;            //channels<=4==> 40000 lines; 
            }//end if
            
            //onefilelines is for only big data;
            if(onefilelines>64000-2){
              onefilelines=64000;
            }//end if
            
            // jxl builds the workbook in memory. The file gets its content when write() and
            // close() are called.
            WritableWorkbook workbook = Workbook.createWorkbook(targetFile);
            DateFormat customDateFormat = new DateFormat(shortDateFormatStyle+" HH:mm:ss");
            WritableCellFormat dateFormat = new WritableCellFormat(customDateFormat);
            WritableFont font = new WritableFont(WritableFont.createFont("SansSerif"), 12, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.GREEN);
            WritableCellFormat headerFormat = new WritableCellFormat(font);
            font = new WritableFont(WritableFont.createFont("SansSerif"), 10, WritableFont.BOLD);
            WritableCellFormat titleFormat = new WritableCellFormat(font);
            
            String sheetName = pheader.getDescription();//check its length:
            if(sheetName.length()>CSMDF.EXCEL_SHEET_NAME_LENGTH){
              sheetName =sheetName.substring(0, CSMDF.EXCEL_SHEET_NAME_LENGTH); //Note: excel's sheetname length is not more than 31;
            }//end if

            WritableSheet sheet = workbook.createSheet(sheetName, page);
            SheetSettings sheetSetting=sheet.getSettings();
            sheetSetting.setDefaultColumnWidth(CSMDF.EXPORT_DEFAULT_COLUMN_WIDTH);

            // Print the collected information
            Label label = null;
            
            label = new Label(0, row, "CAA",headerFormat);
            sheet.addCell(label);
            label = new Label(1, row, EXPORT_FILE_VERSION,headerFormat);
            sheet.addCell(label);
            // Header rows of the first sheet: 0 name/version, 2 Description, 3 Start, 4 End if
            // present, then Sample Rate. Two more rows are skipped before the title row, so data
            // starts at row 9, or row 8 with no End Time.
            row += 2;
            label = new Label(0, row, "Description",titleFormat);
            sheet.addCell(label);
            label = new Label(1, row, pheader.getDescription());
            sheet.addCell(label);
            row += 1;
            label = new Label(0, row, "Start Time",titleFormat);
            sheet.addCell(label);
            // For example, 1234567890750 / 1000 * 1000 = 1234567890000. Continuation sheets reuse
            // these truncated values.
            pheader.StartTime = pheader.StartTime / 1000 * 1000; //discard milliseconds
            time.setTime(pheader.StartTime);
            DateTime dateTime = new DateTime(1, row, time, dateFormat);
            sheet.addCell(dateTime);
            row += 1;
            if (pheader.StopTime != 0) {
                label = new Label(0, row, "End Time",titleFormat);
                sheet.addCell(label);
                pheader.StopTime = pheader.StopTime / 1000 * 1000; //discard milliseconds
                time.setTime(pheader.StopTime);
                dateTime = new DateTime(1, row, time, dateFormat);
                sheet.addCell(dateTime);
                row += 1;
            }
            label = new Label(0, row, "Sample Rate (sec)",titleFormat);
            sheet.addCell(label);
            // Written as a text cell, using the same whole-second integer division as the CSV
            // header.
            label = new Label(1, row, ((pheader.SampleRate * pheader.SampleRateFactor)/1000)+"");
            sheet.addCell(label);
            row += 1;
            
            row += 2;
            label = new Label(0, row, "TIME",titleFormat);
            sheet.addCell(label);

            for (int i = 0; i < chSize; i++) {
                NChannelHeader chheader = chheaders.get(i);
                String name = CommonValue.getViewChannelFullName(pheader,chheader);
                label = new Label(i + 1, row, name,titleFormat);
                sheet.addCell(label);
            }
            row++;

            NumberFormat floatFormat=null;
            WritableCellFormat floatFormats[]=new WritableCellFormat[chSize];
            FileInputStream fileIn=new FileInputStream(file);
            FileChannel fileChannel = fileIn.getChannel();
            byte[] byteDouble = new byte[8];
            byte[] byteInt = new byte[4];
            
            int recordRow = row;
            // Builds the pattern from the resolution: 0 or negative gives "0", 1 gives "0.0", 3
            // gives "0.000".
            for(int i=0;i<chSize;i++){
                NChannelHeader chheader = chheaders.get(i);
                int resolution = chheader.Resolution;
                String formatString="0";
                for(int ii=0;ii<resolution;ii++){
                    if(ii==0){
                       formatString+=".0"; 
                    }else{
                       formatString+="0"; 
                    }//end if
                }//end for loop
                floatFormat=new NumberFormat(formatString);
                floatFormats[i]=new WritableCellFormat(floatFormat);
            }
            
            // This holds for every pair of IDs, since a negative ID is also ≤ 0. Records are
            // therefore written regardless of shrinkData.
            if(startID>=0&&endID>=0||startID<=0||endID<=0){
                fileChannel.position(recordStartPosition+(long)startRecordNo*lengthPerLine);
                int filesize=tmpFileList.size();
                int tmprowsize=0;
                // Truncated to whole seconds, like the start time shown in the header.
                stime = stime / 1000 * 1000;
                for(int i=startRecordNo; i<=endRecordNo; i++){
                    // recordRow counts rows as if everything were one sheet, header rows included.
                    // The first workbook takes records until that count reaches onefilelines.
                    if(recordRow<onefilelines){
                        //write time
                        fileIn.read(byteInt,0,4);
                        int id=CSMDF.byteArrayToInt(byteInt);
                        time.setTime(stime+timeDiffPerID*id);
                        dateTime = new DateTime(0, recordRow, time, dateFormat);
                        sheet.addCell(dateTime);
                        for(int j=0; j<chSize; j++){
                            //write real data
                            fileIn.read(byteDouble,0,8);
                            double value=CSMDF.byteArrayToDouble(byteDouble);
                            jxl.write.Number number = new jxl.write.Number(j + 1, recordRow, value,floatFormats[j]);
                            sheet.addCell(number);
                        }//end for loop
                    }else{
                        //rows beyond the first file's limit go into continuation files
                        if((recordRow/onefilelines)==filesize){
                            // The full workbook must be written and closed before the variable is
                            // replaced, or its content would never reach the file.
                            workbook.write();
                            workbook.close();
                            workbook=null;
                            tmprowsize=0;
                            // Removes the four-character extension and adds "-n.xls", where n is
                            // the number of files created so far.
                            File tmpTargetFile=new File(excelFileName.substring(0, excelFileName.length()-4)+"-"+filesize+".xls");
                            tmpFileList.add(tmpTargetFile);
                            filesize=tmpFileList.size();
                            workbook = Workbook.createWorkbook(tmpTargetFile);
                            
                           // Continuation workbooks use the fixed pattern "MM/dd/yyyy HH:mm:ss"
                           // instead of the local short date pattern used in the first workbook.
                           customDateFormat = new DateFormat("MM/dd/yyyy HH:mm:ss");
                           dateFormat = new WritableCellFormat(customDateFormat);
                           font = new WritableFont(WritableFont.createFont("SansSerif"), 12, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.GREEN);
                           headerFormat = new WritableCellFormat(font);
                           font = new WritableFont(WritableFont.createFont("SansSerif"), 10, WritableFont.BOLD);
                           titleFormat = new WritableCellFormat(font);
                           sheet = workbook.createSheet(sheetName, page);
                           sheetSetting=sheet.getSettings();
                           sheetSetting.setDefaultColumnWidth(CSMDF.EXPORT_DEFAULT_COLUMN_WIDTH);
                           
                           // Repeats the header block in the new sheet, with the row counter reset
                           // to 0, so each continuation file carries its own description, times
                           // and sample rate.
                           label = new Label(0, tmprowsize, "CAA",headerFormat);
                           sheet.addCell(label);
                           label = new Label(1, tmprowsize, EXPORT_FILE_VERSION,headerFormat);
                           sheet.addCell(label);
                           tmprowsize += 2;
                           label = new Label(0, tmprowsize, "Description",titleFormat);
                           sheet.addCell(label);
                           label = new Label(1, tmprowsize, pheader.getDescription());
                           sheet.addCell(label);
                           tmprowsize += 1;
                           label = new Label(0, tmprowsize, "Start Time",titleFormat);
                           sheet.addCell(label);
                           time.setTime(pheader.StartTime);
                           dateTime = new DateTime(1, tmprowsize, time, dateFormat);
                           sheet.addCell(dateTime);
                           tmprowsize += 1;
                           if (pheader.StopTime != 0) {
                              label = new Label(0, tmprowsize, "End Time",titleFormat);
                              sheet.addCell(label);
                              time.setTime(pheader.StopTime);
                              dateTime = new DateTime(1, tmprowsize, time, dateFormat);
                              sheet.addCell(dateTime);
                              tmprowsize += 1;
                            }
                          label = new Label(0, tmprowsize, "Sample Rate (sec)",titleFormat);
                          sheet.addCell(label);
                          label = new Label(1, tmprowsize, ((pheader.SampleRate * pheader.SampleRateFactor)/1000)+"");
                          sheet.addCell(label);
                          tmprowsize += 1;
                          
                          // Builds the per-channel number formats again for the new workbook, with
                          // the same patterns as for the first sheet.
                          for(int k=0;k<chSize;k++){
                              NChannelHeader chheader = chheaders.get(k);
                              int resolution = chheader.Resolution;
                              String formatString="0";
                              for(int ii=0;ii<resolution;ii++){
                                  if(ii==0){
                                    formatString+=".0"; 
                                  }else{
                                    formatString+="0"; 
                                  }//end if
                                }//end for loop
                               floatFormat=new NumberFormat(formatString);
                               floatFormats[k]=new WritableCellFormat(floatFormat);
                            }
                          tmprowsize += 2;
                          label = new Label(0, tmprowsize, "TIME",titleFormat);
                          sheet.addCell(label);
                        for (int ii = 0; ii < chSize; ii++) {
                              NChannelHeader chheader = chheaders.get(ii);
                              String name = CommonValue.getViewChannelFullName(pheader, chheader);
                              label = new Label(ii + 1, tmprowsize, name,titleFormat);
                              sheet.addCell(label);
                        }
                       // Data rows of a continuation file start directly below its own title row,
                       // whatever recordRow has reached.
                       tmprowsize++;
                        }//end if
                        //write time
                        fileIn.read(byteInt,0,4);
                        int id=CSMDF.byteArrayToInt(byteInt);
                        time.setTime(stime+timeDiffPerID*id);
                        // Row indices in a continuation sheet come from tmprowsize, which
                        // increases by one for each record written to that file.
                        dateTime = new DateTime(0, tmprowsize, time, dateFormat);
                        sheet.addCell(dateTime);
                        for(int j=0; j<chSize; j++){
                            //write real data
                            fileIn.read(byteDouble,0,8);
                            double value=CSMDF.byteArrayToDouble(byteDouble);
                            jxl.write.Number number = new jxl.write.Number(j + 1, tmprowsize, value,floatFormats[j]);
                            sheet.addCell(number);
                        }//end for loop
                        tmprowsize++;
                    }//end if
                    // Advances for every record, in the first file and in continuation files, so
                    // the division above stays tied to the total row count.
                    recordRow++;
                }//end for loop
            }//end if
            fileIn.close();
            // Writes and closes the last open workbook, which is the first file if no split
            // happened.
            workbook.write();
            workbook.close();
            if(tmpFileList.size()>1){
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -25;
        }
    }

}
