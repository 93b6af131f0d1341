/*
 * Reads, exports and repairs record files ending in "csd" in the shared directory myDirectory.
 * Each file holds a protocol header, fixed-length channel headers, then records made of a 4-byte
 * ID and one 8-byte double per channel. The static lookups find a file by scanning the directory
 * and matching the header's Pref, and the export methods use them to turn a range of records into
 * a CSV file or into one or more jxl .xls workbooks. The pref constructor opens one file and keeps
 * its header. fillLostPowerNA then uses fillDataCopyOldFile and fillNAData, which share stream
 * fields, to build a temporary copy with -9999 lines in ID gaps and swap it for the original.
 * checkVersion offers to convert files that lack the current signature.
 */
package com.cs.database;

import com.cs.cscomm310.CommConstDS310;
import com.cs.database.upgrade.UpgraderHSQLDBToCSMDF;
import com.cs.license.LicenseConst;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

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

import sun.nio.ch.FileChannelImpl;

public class PHeaderCSMDF extends CSMDF {
	
	
	
	/**
	 * Set once when the class loads from DataFormatStyleUtil; the CSV export and the first Excel
	 * workbook add " HH:mm:ss" to it for every timestamp.
	 */
	public static String shortDateFormatStyle=null;
	
	 static {
		 shortDateFormatStyle=DataFormatStyleUtil.getLocalShortDateFormatString();
	 }

	
	
	 /**
	  * Optional progress dialog that endLoading hides; it stays null when the one-argument or
	  * no-argument constructor is used.
	  */
	 private NewWaitingDialog dlg = null;
	
	/**
	 * The pref constructor runs first, so the record file is opened and its header read before the
	 * dialog is stored.
	 */
	public  PHeaderCSMDF(long pref, NewWaitingDialog dlg){
		this(pref);
		this.dlg = dlg;
	}
	

	/**
	 * Leaves currPref at -1 and the file, streams and header null, so the members that use the
	 * open file (isNONAFile, getNALineByte, fillNAData, fillLostPowerNA) need the pref constructor
	 * instead.
	 */
	public PHeaderCSMDF() {
		
	}
	
	private long currPref = -1;
	private File csdFile = null;
	/**
	 * Read-only handle on csdFile opened by the pref constructor; isNONAFile and fillLostPowerNA
	 * seek it directly, and fillLostPowerNA closes both it and fileChannel before deleting the
	 * file.
	 */
	RandomAccessFile randomFile=null;
	FileChannel fileChannel=null;
	
	/**
	 * Header of csdFile read at construction; its NumOfChannels fixes the record length used by
	 * every offset calculation below.
	 */
	private NProtocolHeader pheader;
	private int[] channelNos;
	
	/**
	 * This is a constructor
	 * @param pref The preference id of the protocol whose record file is read
	 *
	 */
	public PHeaderCSMDF(long pref) {
		// Failures are only printed, so after an I/O error the fields set before the failing step
		// keep their values and the rest stay null.
		try {
			 
			this.currPref = pref;
			
			csdFile = findRecordFile(pref);
			
			
			 try {
				   randomFile = new RandomAccessFile(csdFile,"r");
			         fileChannel=randomFile.getChannel();
			         pheader=readProtocolHeader(this.csdFile);
			         // channelNos lists every channel index in order, for example 0, 1, 2 for a
			         // three-channel file.
			         channelNos=new int[pheader.NumOfChannels];
					 for(int i=0;i<channelNos.length;i++) {
						 channelNos[i]=i;
					 }
					 
					  //move to the start of the records, behind the channel headers
				 
					 fileChannel.position(POSITION_1ST_CHANNEL_HEADER+NChannelHeader.LENGTH*pheader.NumOfChannels);
			        
			  } catch (FileNotFoundException ex) {
				   ex.printStackTrace();
			   }
		}
		catch (IOException ex) {
		 ex.printStackTrace();
		}
	}
	
	
	public static String getMyDirectory() {
		return myDirectory;
	}
	
	
	public static void setMyDirectory(String myDirectory) {
		// Names are joined to this directory by plain concatenation, so it must end with a
		// separator; a path that does not exist leaves the old directory in place.
		if(!myDirectory.endsWith(File.separator)) myDirectory+=File.separator;
		File db=new File(myDirectory);
		if(db.exists()) PHeaderCSMDF.myDirectory=myDirectory;
	}

    
	
	/**
	 * Returns 0 on success, -7 when no file has this pref, -5 when the target exists and
	 * replacement is off, -21 when the old target cannot be deleted, -23 when the file has no
	 * channel headers, and -25 on any exception; ".csv" is appended when the name lacks it.
	 */
	@Override
    public int exportPHeaderToCSV(long pref, String excelFileName,
			int startID, int endID, boolean shrinkData, boolean replaceExistingFile) {
    	try {
			File file=findRecordFile(pref);
			if(file==null) return -7;//the protocol header is not stored in this record file
			if(!excelFileName.endsWith(".csv") && !excelFileName.endsWith(".CSV")){
				excelFileName+=".csv";
			}
			File targetFile=new File(excelFileName);
			if(targetFile.exists()){
				if(replaceExistingFile==false) return -5;//this csv file has been created before
				//delete existing file
				if(!targetFile.delete()) return -21;//it cannot delete existing csv file
			}
			
			NProtocolHeader pheader = new NProtocolHeader();
			int row = 0;
			ArrayList<NChannelHeader>  chheaders = new ArrayList<NChannelHeader>();

			//begin to export phead to CSV
			RandomAccessFile ranFileRead = new RandomAccessFile(file, "r");
			pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER);

			// Each row's time is StartTime plus ID times SampleRate times SampleRateFactor; for
			// example, with a product of 1000 and ID 5 the row is stamped 5000 ms after the start.
			long stime = pheader.StartTime;
			// The stored stop time is replaced by calculateEndTime, which gives -1 when it cannot
			// work it out; only a value of exactly 0 leaves out the End Time row.
			pheader.StopTime = calculateEndTime(pheader.Pref);
			long timeDiffPerID = pheader.SampleRate * pheader.SampleRateFactor;
			// Record size in bytes: a 4-byte ID plus 8 bytes per channel, so three channels give
			// 28-byte lines.
			int lengthPerLine = 4 + pheader.NumOfChannels * 8;
			
			// The long at POSITION_RECORD_POSITION_POINTER is the offset of the first record, and
			// the channel headers fill the span before it in steps of NChannelHeader.LENGTH.
			ranFileRead.seek(POSITION_RECORD_POSITION_POINTER);
			long recordStartPosition = ranFileRead.readLong();
			long position = POSITION_1ST_CHANNEL_HEADER;
			while (position < recordStartPosition) {
				NChannelHeader ch = new NChannelHeader();
				ch.readFromFile(ranFileRead, position);
				chheaders.add(ch);
				position += NChannelHeader.LENGTH;
			}//end adding channel header
			int  chSize=chheaders.size();
			
			if(chSize==0){
				ranFileRead.close();
				return -23;//it cannot get any channel. the phead has no channel headers
			}
			
			// The two record numbers are used below as inclusive bounds, and the first is
			// multiplied by lengthPerLine to find where reading starts.
			int[] recordRange = recordRangeOfIDs(ranFileRead, recordStartPosition, lengthPerLine, pheader.NumOfSamples, startID, endID);
			int startRecordNo = recordRange[0];
			int endRecordNo = recordRange[1];
			// The header handle is closed here because the records are streamed through a separate
			// FileInputStream.
			ranFileRead.close();//compulsorily close RandomAccessFile instance
			
			FileOutputStream csvFileOut = new FileOutputStream(targetFile);
			OutputStreamWriter csvFileOutWriter = new OutputStreamWriter(csvFileOut, "UTF-8");
			BufferedWriter csvFileBufWriter = new BufferedWriter(csvFileOutWriter);
			// Every CSV line ends with CRLF whatever the platform.
			String changedOneLine="\r\n";//for windows operating system, its new line command is "\r\n". for linux and mac's is "\n"
			String softwareName="";
			// A configured software name goes in the first cell; a null or empty setting falls
			// back to "CSSoft".
			if(LicenseConst.EXPORTEXCEL_SOFTWARENAME!=null&&!"".equals(LicenseConst.EXPORTEXCEL_SOFTWARENAME)){
				softwareName=LicenseConst.EXPORTEXCEL_SOFTWARENAME;
			}
			else{
				softwareName="CSSoft";
			}
			SimpleDateFormat sdf = new SimpleDateFormat(shortDateFormatStyle+" HH:mm:ss");
			csvFileBufWriter.write(softwareName+","+"V2" + changedOneLine);
			csvFileBufWriter.write(changedOneLine);
			csvFileBufWriter.write("Description," + pheader.getDescription() + "," + changedOneLine);
			csvFileBufWriter.write("Start Time,"+sdf.format(pheader.StartTime)+","+ changedOneLine);
			if(pheader.StopTime != 0){//if the pheader is stopped recording
				csvFileBufWriter.write("End Time,"+sdf.format(pheader.StopTime)+","+ changedOneLine);
			}
			// The per-ID interval divided by 1000 is printed as the sample rate in seconds,
			// followed by two blank lines before the column titles.
			csvFileBufWriter.write("Sample Rate (sec),"+ (pheader.SampleRate * pheader.SampleRateFactor / 1000) + "," + changedOneLine + changedOneLine + changedOneLine);
			
			String tilie = "";
			tilie = "TIME";
			String tempUnit="";
			// U+00B3 (superscript three) in a unit is replaced by a plain '3', so "m³" is written
			// as "m3"; a null unit still prints as "(null)" through string concatenation.
			char cubeSymbol=0x00B3;
			for (int i = 0; i < chSize; i++) {
				NChannelHeader chheader = chheaders.get(i);
				String name=chheader.getDescription();
				tempUnit = chheader.getUnitText();
				if(tempUnit != null){
					tempUnit = tempUnit.replace(cubeSymbol, '3');
				}
				name += "("+tempUnit+")";
				tilie += ("," + name);
			}
			csvFileBufWriter.write(tilie + changedOneLine);
			
			String oneLineData = "";
			// Decimal places per channel column, taken from the channel's Resolution with
			// negatives clamped to 0.
			int[] floatFormats = new int[chSize];
			
			FileInputStream fileIn = new FileInputStream(file);
			FileChannel fileChannel = fileIn.getChannel();
			byte[] byteDouble=new byte[8];
			byte[] byteInt=new byte[4];
			int recordRow=row;		
			for(int i = 0; i < chSize; i++){
				NChannelHeader chheader = chheaders.get(i);
				int resolution = chheader.Resolution;
				if(resolution<0) resolution=0;

				floatFormats[i] = resolution;
			}
				// Data rows are written only when this condition holds; otherwise the file still
				// gets its header block and column titles.
				if((startID>=0 && endID>=0) || ((startID<=0 || endID<=0) && !shrinkData)){
					oneLineData = "";
					// Moving the channel also moves the FileInputStream that owns it, so the reads
					// below start at record startRecordNo, for example at recordStartPosition +
					// 10*28 for record 10 with three channels.
					fileChannel.position(recordStartPosition + (long)startRecordNo * lengthPerLine);
					for(int i = startRecordNo; i <= endRecordNo; i++){
						fileIn.read(byteInt, 0, 4);
						int id = byteArrayToInt(byteInt);
						oneLineData = sdf.format( stime + timeDiffPerID * id);
						for(int j = 0; j < chSize; j++){
							fileIn.read(byteDouble, 0, 8);
							double value=byteArrayToDouble(byteDouble);
							// Locale.ROOT keeps the decimal mark a '.', so values never contain a
							// comma that would split the column; resolution 2 turns 3.14159 into
							// "3.14".
							oneLineData += ("," + String.format(Locale.ROOT, "%."+floatFormats[j]+"f", value));
						}
						oneLineData += changedOneLine;
						csvFileBufWriter.write(oneLineData);
					}
				}
				fileIn.close();


				// The buffered writer is closed first so its buffered text is flushed to the UTF-8
				// writer and file before those are closed.
				csvFileBufWriter.close();
				csvFileOutWriter.close();
				csvFileOut.close();
	
			return 0;//operation is successful		
		}//end try
		catch(Exception e){
			e.printStackTrace();
		}
		return -25;//export protocol header to CSV exception
	}

    /**
     * Same checks and return codes as the CSV export, with ".xls" appended when missing. When the
     * rows exceed the per-file limit they continue in further workbooks named like the target with
     * "-1", "-2" and so on before ".xls"; each repeats the header block.
     */
    @Override
    public int exportBigPHeaderToExcel(long pref, String excelFileName,
			int startID, int endID, boolean shrinkData, boolean replaceExistingFile) {
		try{
			File file=findRecordFile(pref);
			if(file==null) return -7;//the protocol header is not stored in this record file
			if(!excelFileName.endsWith(".XLS") && !excelFileName.endsWith(".xls")){
				excelFileName+=".xls";
			}
			File targetFile=new File(excelFileName);
			if(targetFile.exists()){
				if(replaceExistingFile==false) return -5;//this excel file has been created before
				//delete existing file
				if(!targetFile.delete()) return -21;//it cannot delete existing excel file
			}
			NProtocolHeader pheader = new NProtocolHeader();
			int row = 0;
			Date time = new Date();
			ArrayList<NChannelHeader>  chheaders = new ArrayList<NChannelHeader>();
			
			int page=1;
			ArrayList<File> tmpFileList=new ArrayList<File>();
			tmpFileList.add(targetFile);
			//begin to export phead to excel
			RandomAccessFile ranFileRead = new RandomAccessFile(file, "r");
			pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER);
			long stime = pheader.StartTime;
			pheader.StopTime = calculateEndTime(pheader.Pref);
			
			long timeDiffPerID = pheader.SampleRate * pheader.SampleRateFactor;
			int lengthPerLine = 4 + pheader.NumOfChannels * 8;
			
			ranFileRead.seek(POSITION_RECORD_POSITION_POINTER);
			long recordStartPosition = ranFileRead.readLong();
			long position = POSITION_1ST_CHANNEL_HEADER;
			while (position < recordStartPosition) {
				NChannelHeader ch = new NChannelHeader();
				ch.readFromFile(ranFileRead, position);
				chheaders.add(ch);
				position += NChannelHeader.LENGTH;
			}//end adding channel header
			int  chSize=chheaders.size();
			
			if(chSize==0){
				ranFileRead.close();
				return -23;//it cannot get any channel. the phead has no channel headers
			}
			
			int[] recordRange = recordRangeOfIDs(ranFileRead, recordStartPosition, lengthPerLine, pheader.NumOfSamples, startID, endID);
			int startRecordNo = recordRange[0];
			int endRecordNo = recordRange[1];
			ranFileRead.close();//compulsorily close RandomAccessFile instance
			
			// Rows per workbook depend on the channel count: more than 64 gives 1000, 33 to 64
			// gives 5000, 8 to 32 gives 10000, 5 to 7 gives 30000, and 4 or fewer gives 40000.
			long onefilelines=(long)(Math.floor(600000/chSize));//the upper limit of data lines in a single excel
			
			if(64<pheader.NumOfChannels) onefilelines=1000;
			if(64>=pheader.NumOfChannels&&pheader.NumOfChannels>32) onefilelines=5000;
			if(32>=pheader.NumOfChannels&&pheader.NumOfChannels>=8) onefilelines=10000;
			if(pheader.NumOfChannels<=7) onefilelines=30000;
			if(pheader.NumOfChannels<=4) onefilelines=40000;
			if(onefilelines>63998) onefilelines=64000;//excel limitation,the largest page is 65536
			
			WritableWorkbook workbook = Workbook.createWorkbook(targetFile);
		
			DateFormat customDateFormat = 
			    new DateFormat (shortDateFormatStyle+" HH:mm:ss");
			WritableCellFormat dateFormat=new WritableCellFormat(customDateFormat);
			
			
			WritableFont font=new WritableFont(WritableFont.createFont("SansSerif"), 
	                12,WritableFont.BOLD, false,  
	                UnderlineStyle.NO_UNDERLINE, Colour.GREEN);
			
			WritableCellFormat headerFormat =new WritableCellFormat(font); 
			
			font=new WritableFont(WritableFont.createFont("SansSerif"), 
	                10,WritableFont.BOLD);
			WritableCellFormat titleFormat =new WritableCellFormat(font); 
			
			// The description becomes the sheet name, cut to EXCEL_SHEET_NAME_LENGTH characters.
			String sheetName = pheader.getDescription(); 
			if(sheetName.length() > EXCEL_SHEET_NAME_LENGTH) {
					sheetName = sheetName.substring(0, EXCEL_SHEET_NAME_LENGTH);
			}
			WritableSheet sheet = workbook.createSheet(sheetName, page);	
			SheetSettings sheetSetting=sheet.getSettings();
			sheetSetting.setDefaultColumnWidth(EXPORT_DEFAULT_COLUMN_WIDTH);
			
			
			Label  label;
			if(LicenseConst.EXPORTEXCEL_SOFTWARENAME!=null&&!"".equals(LicenseConst.EXPORTEXCEL_SOFTWARENAME)){
				label=new Label(0,row,LicenseConst.EXPORTEXCEL_SOFTWARENAME,headerFormat);
				sheet.addCell(label);
			}
			else{
				 label=new Label(0,row,"CSSoft",headerFormat);
				 sheet.addCell(label);
			}
			label=new Label(1,row,"V2",headerFormat);
			sheet.addCell(label);
		    row+=2;
		    
		    label=new Label(0,row,"Description",titleFormat);
			sheet.addCell(label);
			label=new Label(1,row,pheader.getDescription());
			sheet.addCell(label);
		    row+=1;
		   
		    label=new Label(0,row,"Start Time",titleFormat);
			sheet.addCell(label);
			
			// The start time is cut to whole seconds, for example 1234567 ms to 1234000 ms. This
			// changes pheader itself, so later workbooks show the cut value.
			pheader.StartTime= (pheader.StartTime/1000)*1000;
			time.setTime(pheader.StartTime);
			DateTime dateTime = new DateTime(1,row,time,dateFormat);
			sheet.addCell(dateTime);
			
			
			row+=1;
		    if(pheader.StopTime != 0){//if the pheader is stopped recording
		    	  label=new Label(0,row,"End Time",titleFormat);
		 		 sheet.addCell(label);
		 		 pheader.StopTime=(pheader.StopTime/1000)*1000;
		 		 time.setTime(pheader.StopTime);
		 		 dateTime = new DateTime(1,row,time , dateFormat);
		 		sheet.addCell(dateTime );
		 		row+=1;
		    }
		    label=new Label(0,row,"Sample Rate (sec)",titleFormat);
			sheet.addCell(label);
			label=new Label(1,row,(pheader.SampleRate*pheader.SampleRateFactor/1000)+"");
			sheet.addCell(label);
		    row+=1;
		    // These two steps leave two empty rows between the sample-rate row and the column
		    // titles.
		    row+=2;
		    
			
			label=new Label(0,row,"TIME",titleFormat);
			sheet.addCell(label);
			for(int i=0;i<chSize;i++){
				NChannelHeader chheader =chheaders.get(i);
				String name = chheader.getDescription();
				name += "("+chheader.getUnitText()+")";
				label=new Label(i+1,row,name,titleFormat);
				sheet.addCell(label);
			}
			row+=1;
			
			
			
			WritableCellFormat[] floatFormats = new WritableCellFormat[chSize];
			
			FileInputStream fileIn = new FileInputStream(file);
			FileChannel fileChannel = fileIn.getChannel();
			byte[] byteDouble=new byte[8];
			byte[] byteInt=new byte[4];
			// recordRow starts just after the title row, so the first workbook holds onefilelines
			// minus the header rows of data; the count then runs across all workbooks.
			int recordRow=row;		
			for(int i = 0; i < chSize; i++) {
				NChannelHeader chheader = chheaders.get(i);
				int resolution = chheader.Resolution;
			
				// The Excel number pattern has as many decimals as the resolution: 0 gives "0", 1
				// gives "0.0", and 3 gives "0.000".
				String formatString = "0";
				for(int ii = 0; ii < resolution; ii++) {
					if(ii == 0) {
						formatString += ".0";
					}
					else {
						formatString += "0";
					}
				}
				floatFormats[i]=new WritableCellFormat(new NumberFormat(formatString));
			}//end for chSize
			
			jxl.write.Number number;
			if((startID>=0 && endID>=0) || startID<=0 || endID<=0){
				fileChannel.position(recordStartPosition+(long)startRecordNo*lengthPerLine);
				int filesize=tmpFileList.size();
				int tmprowsize=0;
				 // Record times are built from the whole-second start so they line up with the
				 // Start Time cell.
				 stime=(stime/1000)*1000;
				for(int i=startRecordNo;i<=endRecordNo;i++) {
					// Rows below the limit go to the first sheet at row recordRow; later rows go
					// to the else branch, which numbers rows in its own workbook from tmprowsize.
					if(recordRow<onefilelines){
							fileIn.read(byteInt, 0, 4);
						
							int id = byteArrayToInt(byteInt);
			
								time.setTime(stime + timeDiffPerID * id);
								dateTime = new DateTime(0,recordRow, time , dateFormat);
								sheet.addCell(dateTime);
								
								for(int j=0;j<chSize;j++){
									fileIn.read(byteDouble, 0, 8);
									
									double value=byteArrayToDouble(byteDouble);
									
									number= new jxl.write.Number(j+1,recordRow,value,floatFormats[j]);
									sheet.addCell(number);
								}
					}
					else{
						// A new workbook starts each time recordRow reaches a multiple of the
						// limit equal to the number of files so far. With a limit of 1000, row
						// 1000 gives 1000/1000 = 1, which equals one file, so the first workbook
						// is written and "-1" is opened; row 2000 opens "-2".
						if(recordRow/onefilelines==filesize){
								workbook.write();
								workbook.close(); 
								workbook=null;
							
								tmprowsize=0;
								
									
									// Four characters are stripped because the name was made to
									// end with ".xls" or ".XLS" above, and then the running file
									// number is added.
									File tmpTargetFile=new File(excelFileName.substring(0,excelFileName.length()-4)+"-"+filesize+".xls");
									tmpFileList.add(tmpTargetFile);
									filesize=tmpFileList.size();
									workbook = Workbook.createWorkbook(tmpTargetFile);
									// Later workbooks use a fixed "MM/dd/yyyy HH:mm:ss" pattern
									// instead of shortDateFormatStyle.
									customDateFormat = new DateFormat ("MM/dd/yyyy HH:mm:ss");
									
									
									
									
									dateFormat=new WritableCellFormat(customDateFormat);
									
									
									font=new WritableFont(WritableFont.createFont("SansSerif"), 
							                12,WritableFont.BOLD, false,  
							                UnderlineStyle.NO_UNDERLINE, Colour.GREEN);
									
									headerFormat =new WritableCellFormat(font); 
									
									font=new WritableFont(WritableFont.createFont("SansSerif"), 
							                10,WritableFont.BOLD);
									titleFormat =new WritableCellFormat(font); 
									

									sheet = workbook.createSheet(sheetName, page);	
									sheetSetting=sheet.getSettings();
									sheetSetting.setDefaultColumnWidth(EXPORT_DEFAULT_COLUMN_WIDTH);
									
									
									
									if(LicenseConst.EXPORTEXCEL_SOFTWARENAME!=null&&!"".equals(LicenseConst.EXPORTEXCEL_SOFTWARENAME)){
										label=new Label(0,tmprowsize,LicenseConst.EXPORTEXCEL_SOFTWARENAME,headerFormat);
										sheet.addCell(label);
									}
									else{
										 label=new Label(0,tmprowsize,"CSSoft",headerFormat);
										 sheet.addCell(label);
									}
									label=new Label(1,tmprowsize,"V2",headerFormat);
									sheet.addCell(label);
								    tmprowsize+=2;
								    
								    label=new Label(0,tmprowsize,"Description",titleFormat);
									sheet.addCell(label);
									label=new Label(1,tmprowsize,pheader.getDescription());
									sheet.addCell(label);
								    tmprowsize+=1;
								   
								    label=new Label(0,tmprowsize,"Start Time",titleFormat);
									sheet.addCell(label);
									time.setTime(pheader.StartTime);
									dateTime = new DateTime(1, tmprowsize, time, dateFormat);
									sheet.addCell(dateTime);
									
									tmprowsize+=1;
								    if(pheader.StopTime != 0){//if the pheader is stopped recording
								    	  label=new Label(0,tmprowsize,"End Time",titleFormat);
								 		 sheet.addCell(label);
								 		 
								 		 time.setTime(pheader.StopTime);
								 		 dateTime = new DateTime(1, tmprowsize, time, dateFormat);
								 		 sheet.addCell(dateTime );
								 		tmprowsize+=1;
								    }
								    label=new Label(0,tmprowsize,"Sample Rate (sec)",titleFormat);
									sheet.addCell(label);
									label=new Label(1,tmprowsize,(pheader.SampleRate*pheader.SampleRateFactor/1000)+"");
									sheet.addCell(label);
								    tmprowsize+=1;
								    
									
								    for(int k = 0; k < chSize; k++) {
										NChannelHeader chheader = chheaders.get(k);
										int resolution = chheader.Resolution;
									
										String formatString = "0";
										for(int ii = 0; ii < resolution; ii++) {
											if(ii == 0) {
												formatString += ".0";
											}
											else {
												formatString += "0";
											}
										}
										floatFormats[k]=new WritableCellFormat(new NumberFormat(formatString));
									}
								    
								    tmprowsize+=2;
									label=new Label(0,tmprowsize,"TIME",titleFormat);
									sheet.addCell(label);
									for(int ii=0;ii<chSize;ii++){
										NChannelHeader chheader =chheaders.get(ii);
										String name = chheader.getDescription();
										name += "("+chheader.getUnitText()+")";
										label=new Label(ii+1,tmprowsize,name,titleFormat);
										sheet.addCell(label);
									}
									tmprowsize+=1;
								
							}//end if recordRow/onefilelines==filesize
							// Reads the same ID-and-doubles layout as the first branch; the only
							// difference is that the row index is tmprowsize in the current
							// workbook.
							fileIn.read(byteInt, 0, 4);
							
							int id = byteArrayToInt(byteInt);
							
							time.setTime(stime+ timeDiffPerID * id);
							
							dateTime = new DateTime(0, tmprowsize, time , dateFormat);
							sheet.addCell(dateTime);
							for(int j=0;j<chSize;j++){
								fileIn.read(byteDouble, 0, 8);
								
								double value=byteArrayToDouble(byteDouble);
		
								number= new jxl.write.Number(j+1,tmprowsize,value,floatFormats[j]);
								sheet.addCell(number);
							}
						tmprowsize+=1;
					}//end else
					// recordRow counts every record written, whichever workbook it went to, so the
					// rollover test above stays in step.
					recordRow++;
				}//end for
			}//end if((startID>=0 && endID>=0) || startID<=0 || endID<=0)
				fileIn.close();
				// Only the last workbook is written here; each earlier one was written and closed
				// when the next one was opened.
				workbook.write();
				workbook.close();
				if(tmpFileList.size()>1){

				}

			return 0;//success
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return -25;//export protocol header to Excel by temporary file exception
	}
	
    
    
    /**
	 * This method checks whether the ID of the last record line is 0, which marks a file without NA lines
	 */
   public boolean isNONAFile(long numOfSamples){
	   // Uses randomFile from the pref constructor. The last line sits at the first-record offset
	   // plus (numOfSamples-1)*(NumOfChannels*8+4); with 2 channels and 100 samples that is 99*20
	   // bytes in. A single-sample file and any exception give false.
	   boolean isNoNAFile=false;
	   long endID=numOfSamples-1;
		byte[] byteInt = new byte[4];
		try{
			 randomFile.seek(POSITION_1ST_CHANNEL_HEADER+NChannelHeader.LENGTH*pheader.NumOfChannels+(long)endID*(pheader.NumOfChannels*8+4));
     		 randomFile.read(byteInt, 0, 4);
     		 int tmp=byteArrayToInt(byteInt);
     		 if(tmp==0&&numOfSamples!=1) isNoNAFile=true;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	  return isNoNAFile;
    }
	
   
   
   

    
	/**
	 * State shared by fillDataCopyOldFile, fillNAData and fillLostPowerNA: the read stream and
	 * channel on the original, the read-write handle on the temporary file, and the last mapped
	 * output buffer. fillDataCopyOldFile creates them on first use, so it must run before
	 * fillNAData, which writes through out.
	 */
	MappedByteBuffer outC=null;
	RandomAccessFile out =null;
	FileInputStream in =null;
	FileChannel inC=null;
	
	
	/**
	 * Temporary copy named after csdFile's absolute path with "ttt" appended; it replaces csdFile
	 * at the end of fillLostPowerNA.
	 */
	File tmpFile=null;
	/**
     *@param   start- the real start position to copy from
     *@param  diff-if  diff!=0,the written data is moved diff bytes
     */
  public  void fillDataCopyOldFile(long start,long end,long diff){
	    // Copies the original's bytes from start up to end into the temporary file at the same
	    // offsets moved by diff, using memory maps of at most 1 MiB. Copying 0 to 2.5 MiB takes
	    // chunks of 1, 1 and 0.5 MiB. The loop stops only when the position equals end exactly,
	    // and I/O errors are rethrown as RuntimeException.
	    int length=1024*1024;
	    try{
			 if(tmpFile==null) tmpFile=new File(csdFile.getAbsolutePath()+"ttt");//build a temporary file
			 if(in==null) in=new FileInputStream(this.csdFile);
			 if(out==null)  out = new RandomAccessFile(tmpFile,"rw");
			 if(inC==null) inC=in.getChannel();
			  MappedByteBuffer inbuffer=null;
			  byte[] b = new byte[length];
		      inC.position(start);
		      while( inC.position()!=end) {
		         if(end-inC.position()<length) length=(int)(end-inC.position());
		             else length=1024*1024;
		          b = new byte[length];
	
		          inbuffer= inC.map(FileChannel.MapMode.READ_ONLY, inC.position(), length);
	
		          inbuffer.load();
		          inbuffer.get(b);
		        	 // Mapping a READ_WRITE region past the end of the temporary file makes the
		        	 // file longer, so the copy can write beyond what has been written so far.
		        	 outC= out.getChannel().map(FileChannel.MapMode.READ_WRITE,
		                inC.position()+diff , length);
		            // Mapping does not move the channel position, so it is moved forward here by
		            // the chunk length.
		            inC.position(b.length+ inC.position());
					
		            outC.put(b);
		            outC.force();
		     }//end while
		    
		  }
       catch (FileNotFoundException ex) {
		   ex.printStackTrace();
		   throw new RuntimeException(ex);
	   } catch (IOException ex) {
			   ex.printStackTrace();
			   throw new RuntimeException(ex);
    }
  }

	
     /**
      * Writes -9999 as the 8-byte value of every channel into byteOut from offset 4 on, leaving
      * the 4 ID bytes as they are; with 2 channels it fills bytes 4–11 and 12–19, so byteOut needs
      * at least 4+NumOfChannels*8 bytes.
      */
     public byte[] getNALineByte(byte[] byteOut){
    	    byte[] byteDouble=new byte[8];
  		   double[] values = new double[pheader.NumOfChannels];
  		   for(int i=0;i<pheader.NumOfChannels;i++) values[i]=-9999;
           int  i=0;
  		   for(int j=0;j<pheader.NumOfChannels;j++){
  			    byteDouble=doubleToByteArray(values[j]);
  			    i=4+j*8;
  			    for(int jj=0;jj<8;jj++) byteOut[i+jj]=byteDouble[jj];
  		     	
 		   }
            return byteOut;
     }
	    
	   /**
	    * Writes NA lines with the IDs from index up to id into the temporary file
	    * @param position: the position to insert NA data at files
	    * @param id
	    * @param index
	    */
	  public  void fillNAData(long position,int id,int index){
	    	// Writes lines with IDs index through id-1 at position in the temporary file,
	    	// gathering 500 lines per mapped write. With index 10 and id 13, three lines with IDs
	    	// 10, 11 and 12 go out in the final partial write; if index is not below id, only an
	    	// empty final write happens.
	    	try{
	    		out.seek(position);
	    		byte[] byteInt = new byte[4];
	    		byte[] byteOut=new byte[(4+pheader.NumOfChannels*8)];
	    		byte[] byteBigOut=new byte[500*byteOut.length];
	    		int aleardyWrite=0;
	    		
	    		int j=0;//cache buffer
	    		int i=index;
	    		while(i<id){//fill NAN to line
	    			byteInt=intToByteArray(i);
	    			for(int ii=0;ii<4;ii++) byteOut[ii]=byteInt[ii];
	    			// The -9999 values are written once, because byteOut is reused and later lines
	    			// only overwrite its first 4 ID bytes.
	    			if(i==index) byteOut=getNALineByte(byteOut);
	    		    // The line goes into slot j%500 of the batch buffer, which is written out when
	    		    // the 500th slot is filled.
	    		    for(int outLength=0;outLength<byteOut.length;outLength++)  byteBigOut[j%500*byteOut.length+outLength]=byteOut[outLength];
	    			 if(((j+1)%500)==0){//insert data
	    				 outC=out.getChannel().map(FileChannel.MapMode.READ_WRITE,
	                             position+aleardyWrite*(pheader.NumOfChannels*8+4) , byteBigOut.length);    
	    				 outC.put(byteBigOut);
	    				 outC.force();
	    				 aleardyWrite+=500;
	    			 }//end if
	    			 i++;
	    			 j++;
	    		}//end fill nan to id
	    		//write the last
	    		byte[] bytePartOut =new byte[(j%500)*byteOut.length];
    			for(int i1=0;i1<(j%500)*byteOut.length;i1++) bytePartOut[i1]=byteBigOut[i1];
    	       
    			 outC=out.getChannel().map(FileChannel.MapMode.READ_WRITE,
                          position+aleardyWrite*(pheader.NumOfChannels*8+4) , bytePartOut.length);
    			
    			 
    			 outC.put(bytePartOut);
    			 outC.force();
				
	    	}
	        catch (FileNotFoundException ex) {
			   ex.printStackTrace();
			   throw new RuntimeException(ex);
		   } catch (IOException ex) {
				   ex.printStackTrace();
				   throw new RuntimeException(ex);
	        }	
	  }

	    
     
   /**
    * This method fills NA data in power supply lost files which have no NA lines.
    * a temporary file is used to store the data, which then replaces the original file.
	    * @return
	    */
	public boolean fillLostPowerNA(long realNumOfSamples){
        boolean hasErr=false;
	    int index=0;
	    int diff=0;
        try{
			    //check lost data lines
			    byte[] byteInt = new byte[4];
			    boolean firstLost=false;
			    long seekPoint=-1;
			    long lastPoint=-1;
				for(;index<realNumOfSamples;index++) {
					  byteInt = new byte[4];
					  seekPoint=POSITION_1ST_CHANNEL_HEADER+NChannelHeader.LENGTH*pheader.NumOfChannels+index*(pheader.NumOfChannels*8+4);
			          randomFile.seek(seekPoint);
			          randomFile.read(byteInt, 0, 4);
					  int id = byteArrayToInt(byteInt);
					  if(id!=index+diff){
						// An ID of 0 after the first line ends the scan, and index then counts the
						// original lines that are kept.
						if (id==0&&index!=0) break;
						//once diff!=0,fill NA to former but uncaptured lines
						if(!firstLost){
							// Bytes before the first gap, header included, are copied unshifted.
							fillDataCopyOldFile(0,seekPoint,0);
							lastPoint=seekPoint;
							firstLost=true;
						}
						else{
							fillDataCopyOldFile(lastPoint,seekPoint,diff*(pheader.NumOfChannels*8+4));
							lastPoint=seekPoint;
						}
						// The NA lines start where the line with the mismatched ID lands in the
						// copy, its original offset shifted by the diff built up so far.
						fillNAData(seekPoint+diff*(pheader.NumOfChannels*8+4),id,index+diff);
						diff=id-index;
					  }//end if(id!=index+diff)
				}//for
				// Copies the original lines after the last gap up to the end of the last line read,
				// shifted by the final diff.
				fillDataCopyOldFile(lastPoint,POSITION_1ST_CHANNEL_HEADER+NChannelHeader.LENGTH*pheader.NumOfChannels+index*(pheader.NumOfChannels*8+4),diff*(pheader.NumOfChannels*8+4));
			    // Every handle on both files is closed before the original is deleted.
			    fileChannel.close();
			    randomFile.close();
			    out.close();
			    inC.close();
			    in.close();

			   //This will force to free the memory of buffers 
			    Method m = FileChannelImpl.class.getDeclaredMethod("unmap",
			    new Class[] {MappedByteBuffer.class});
			    m.setAccessible(true);
			    m.invoke(FileChannelImpl.class, new Object[] { outC});
			    boolean result=false;
			    int tryCount=0;
			     //Delete the csd file
			    while(result==false&&tryCount++<10){
				 System.gc();//ask and hope the Virtual machine will collect useless objects.
			     Thread.sleep(500);
	        	 result=csdFile.delete();

			    }
			    // The temporary file replaces the csd file only if the delete succeeded; otherwise
			    // both files stay as they are and the fill fails.
			    if(result){
			        //Rename the tmp file
				    Thread.sleep(500);
				    //the header gets the new number of lines and the time of the last one
				    pheader.NumOfSamples = index + diff;
				    // The stop time is the time of the last ID; for 7 lines and a
				    // SampleRate*SampleRateFactor of 1000 it is StartTime + 6000.
				    pheader.StopTime = (long)(index + diff - 1) * pheader.SampleRate * pheader.SampleRateFactor +pheader.StartTime;
				    // Fails if the rename fails or if updateProtocolHeader returns anything but 0.
				    hasErr = !tmpFile.renameTo(this.csdFile) || updateProtocolHeader(pheader, this.csdFile) != 0;
			    }
			    else hasErr=true;
			 
			  return hasErr;
        }
	    catch(Exception e){
		    e.printStackTrace();
		    hasErr=true;
		}
		return hasErr;
    }

	
	/**
	 * Get the list of protocol record files
	  */
	 @Override
	 public ArrayList<String> getRecordFileList() {
		 
		 // Any name ending in "csd" or "CSD" is listed; an unreadable or missing directory gives
		 // an empty list.
		 ArrayList<String> files = new ArrayList<String>();
			try{
				File dbDir = new File(myDirectory);
				String[] fileNames = dbDir.list();
				if(fileNames != null) {
					for(String fileName : fileNames) {
						if(fileName.endsWith("csd") || fileName.endsWith("CSD")) {
							files.add(fileName);
						}
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return files;
	 }
	 
	 
	 /**
	  * Hides the waiting dialog when one was given; does nothing otherwise.
	  */
	 public void endLoading() {
		 
		 if(dlg != null){
			 dlg.unShow();
		 }
		 
	 }
	 
	 /**
	 * This method reads the protocol header from the record file with the file name specified
	 *
	  */
	 @Override
	 public NProtocolHeader readProtocolHeader(String fileName) {
		// fileName is taken relative to myDirectory; a failed header read or any exception gives
		// null.
		try{
			File file = new File(myDirectory+fileName);
			
			RandomAccessFile ranFileRead = new RandomAccessFile(file, "r");
			NProtocolHeader pheader = new NProtocolHeader();
			boolean success = pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER);
			ranFileRead.close();
			if(!success) return null;
			return pheader;
		}//end try readProtocolHeader(String fileName)
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * This method finds the record file of the preference id mentioned
	 *
	 *
	 */
	public static File findRecordFile(long pref) {	
		// Opens each name ending in "csd" in turn and returns the first whose header reads and has
		// the given Pref, in the order File.list gives. It returns null if none matches or the
		// directory cannot be listed, and a file that fails to open is skipped.
		File dbDir = new File(myDirectory);
		String[] fileNames = dbDir.list();
		if(fileNames != null){
			for(String fileName : fileNames) {
				try{
					if(fileName.endsWith("csd") || fileName.endsWith("CSD")){
						File file = new File(myDirectory+fileName);
						
						RandomAccessFile ranFileRead = new RandomAccessFile(file, "r");
						NProtocolHeader pheader = new NProtocolHeader();
						if(!pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER) || pheader.Pref != pref){
							ranFileRead.close();
							continue;//not found
						}
						ranFileRead.close();
						return file;//found
					}
				}//end try   findRecordFile(pref)
				catch(Exception e){e.printStackTrace();}
			}//end for(String fileName : fileNames)
		}//end if(fileNames != null)
		return null;
	}
	
	/**
	 * This method finds channel headers of the preference id mentioned
	 *
	 *
	 */
	public static ArrayList<NChannelHeader> findChannelHeaders(long pref){
		// Stops at the first file whose Pref matches and returns its channel headers, skipping any
		// header that fails to read; an end of file returns the headers gathered so far, and other
		// errors return them after printing.
		ArrayList<NChannelHeader> chheaders = new ArrayList<NChannelHeader>();
		try{
			File dbDir = new File(myDirectory);
			String[] fileNames = dbDir.list();
			if(fileNames == null) return chheaders;
			for(String fileName : fileNames) {
				if(fileName.endsWith("csd") || fileName.endsWith("CSD")){
					File file = new File(myDirectory+fileName);
					
					RandomAccessFile ranFileRead = new RandomAccessFile(file, "r");
					NProtocolHeader pheader = new NProtocolHeader();
					if(!pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER) || pheader.Pref != pref){
						ranFileRead.close();
						continue;//not found
					}
					
					//read channel headers
					ranFileRead.seek(POSITION_RECORD_POSITION_POINTER);
					long recordStartPosition = ranFileRead.readLong();
					long position = POSITION_1ST_CHANNEL_HEADER;
					while(position < recordStartPosition){
						NChannelHeader ch = new NChannelHeader();
						if(ch.readFromFile(ranFileRead, position)){
							chheaders.add(ch);
						}
						position += NChannelHeader.LENGTH;
					}
					
					ranFileRead.close();
					return chheaders;
				}
			}
		}
		catch(EOFException eof){
			System.out.println("findChannelHeaders: end of file.");
			return chheaders;
		}//end catch(EOFException eof)
		catch(Exception e){
			e.printStackTrace();
		}
		return chheaders;
	}
	
	//return -1 as an unknown value
	public static long calculateEndTime(long pref) {
		// The int at offset 0 is the file version. Below 3, the end time comes from the last
		// line's ID: the file length minus one line of NumOfChannels*8+4 bytes. With ID 99 and a
		// product of 1000, that is StartTime + 99000. From version 3 on, a long at a fixed offset
		// is converted by CommConstDS310.RTCLongToTime.
		try{
			File file=findRecordFile(pref);
			if(file==null) return -1;
			RandomAccessFile ranFileRead = new RandomAccessFile(file, "r");
			ranFileRead.seek(0);
			int fileVersion = ranFileRead.readInt();
			long result;
			//old version file
			if(fileVersion<3){
				NProtocolHeader pheader = new NProtocolHeader();
				if(!pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER)) {
					long headerError = -17;
				}
				ranFileRead.seek(ranFileRead.length() - pheader.NumOfChannels * 8 - 4);
				long lastID=ranFileRead.readInt();
				result = pheader.StartTime + lastID * pheader.SampleRate * pheader.SampleRateFactor;
			}
			else{
				Calendar time = Calendar.getInstance();
				ranFileRead.seek(3074);
				CommConstDS310.RTCLongToTime(time, ranFileRead.readLong());
				result = time.getTimeInMillis();
			}
			ranFileRead.close();
			return result;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * This method checks and converts old version of csd files
	 */
	@Override
	public boolean checkVersion(String fileName) {
		// Returns false only when the user declines conversion; directories and files with the
		// current signature pass.
		File file = new File(myDirectory + fileName);
		if(file.isDirectory()) return true;
		RandomAccessFile ranFileRead = null;
		int version = 0;
		try{
			ranFileRead = new RandomAccessFile(file, "r");
			version = ranFileRead.readInt();
			// The signature is the version int followed by "CSMDF" as five 2-byte chars; any
			// mismatch or read error sets version to 0, marking the file as old.
			for(int i = 0; i < "CSMDF".length(); i++){
				if("CSMDF".charAt(i) != ranFileRead.readChar()){//it is an old HSQLDB csd file
					version = 0;
					break;
				}
			}
		}
		catch(Exception e){
			version = 0;
		}
		// The check's handle is closed quietly before any dialog or conversion.
		try{if(ranFileRead != null)ranFileRead.close();}catch(Exception e){}
	    if(version == 0){
	    	if(JOptionPane.showConfirmDialog(null, "Record file " + fileName + " is of old version. Convert it to current one?", "Please Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
	    		return false;
	    	}
		    //run the converter
		    UpgraderHSQLDBToCSMDF upgrader = new UpgraderHSQLDBToCSMDF();
		    // A positive count from the converter counts as success: after a one-second pause the
		    // old file is renamed with ".updated". Otherwise the user is told it failed and the
		    // file is renamed with ".updatefailed".
		    int size = upgrader.importFromPreviousExportation(file.getAbsolutePath(), this);
		    if(size > 0){
		    	try{Thread.sleep(1000);}catch(Exception e){}
		    	String newFileName = file.getAbsolutePath() + ".updated";
		    	if(!file.renameTo(new File(newFileName))){
				}
		    	file.delete();//delete the old file
		    }
		    else{
		    	JOptionPane.showMessageDialog(null, "Sorry, conversion failed.");//prompt user that it fails to convert file
		    	String newFileName = file.getAbsolutePath() + ".updatefailed";
		    	file.renameTo(new File(newFileName));
		    }		
	    }
	    return true;//valid version of csd file
	}
	
	/**
	 * To delete a csd file with the file name specified
	 * 
	 * @param fileName
	 * @return the result code of the deletion, -1 on exception
	 */
	@Override
	public int deleteRecordFile(String fileName) {
		// Resolves fileName against myDirectory and passes the File to the overload, which does
		// the deletion.
		try{
			File file = new File(myDirectory + fileName);
			return deleteRecordFile(file);
		}
		catch(Exception e){
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * To read the channel headers from a csd file with the file name specified
	 * 
	 * @param fileName
	 * @return the channel headers, empty on exception
	 */
	public static ArrayList<NChannelHeader> readChannelHeaders(String fileName){
		// The name is resolved against myDirectory; any exception gives an empty list instead of
		// propagating.
		try{
			File file = new File(myDirectory + fileName);
			return readChannelHeaders(file);
		}
		catch(Exception e){
			return new ArrayList<NChannelHeader>();
		}
	}


    
}
