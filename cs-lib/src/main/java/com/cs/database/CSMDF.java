package com.cs.database;

import com.cs.cscomm310.CommConstDS310;
import com.cs.database.upgrade.UpgraderHSQLDBToCSMDF;
import com.cs.license.LicenseConst;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.format.UnderlineStyle;
import jxl.write.Colour;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CSMDF implements Serializable
{
	private static final long serialVersionUID = 5942277511336739617L;
	private static String SHORT_DATE_FORMAT_STYLE = DataFormatStyleUtil.getLocalShortDateFormatString()+ "MM-dd-yyyy HH:mm:ss";
	private static String CSV_XLS_FILE_HEADER_DESC="Description";
	private static String CSV_XLS_FILE_HEADER_START_TIME = "Start Time";
	private static String CSV_XLS_FILE_HEADER_END_TIME = "End Time";
	private static String CSV_XLS_FILE_HEADER_SAMPLE_RATE="Sample Rate (sec)";
	private static String CSV_XLS_FILE_TIME = "TIME";
	
	private static String CSV_XLS_FILE_DEVICE_TYPE="Device Type";
	private static String CSV_XLS_FILE_SERVER_MAC="Server MAC";
	private static String CSV_XLS_FILE_CHANNEL_COUNT="Channel Count";
	
	private static String CSV_XLS_FILE_CHANNEL_INFO_ITEM="Item";
	private static String CSV_XLS_FILE_CHANNEL_INFO_CH_DESC="Channel Description";
	private static String CSV_XLS_FILE_CHANNEL_INFO_DEV_DESC="Device Description";
	private static String CSV_XLS_FILE_CHANNEL_INFO_SUBDEV_DESC="Sub Device Description";
	private static String CSV_XLS_FILE_CHANNEL_INFO_SENSOR_DESC="Sensor Description";
	private static String CSV_XLS_FILE_CHANNEL_INFO_UNIT="Unit";
	private static String CSV_XLS_FILE_CHANNEL_INFO_RESOLUTION="Resolution";
	
	
	private static String CSV_XLS_FILE_CHANNEL_INFO_CH_ID="Channel ID";
	private static String CSV_XLS_FILE_CHANNEL_INFO_DEV_ID= "Device ID";
	private static String CSV_XLS_FILE_CHANNEL_INFO_SUBDEV_ID = "Sub Device ID";
	private static String CSV_XLS_FILE_CHANNEL_INFO_SENSOR_ID = "Sensor ID";
	private static String CSV_XLS_FILE_CHANNEL_INFO_CH_CONFIG = "Channel Config";
	private static String CSV_XLS_FILE_CHANNEL_INFO_SLAVE_ADDR = "Slave Address";
	
	public final static String FILE_EXTENSION = "csd";
	public final static String FILE_EXTENSION_CAPITAL = "CSD";
	public final static String DEFAULT_DATABASE_DIRECTORY_NAME = "data";
	
	private static final String VERSION_INFO = "1.0 CSMDF";
	
	public static final String FILE_IDENTIFIER = "CSMDF";
	public static final int VERSION_3 = 3;
	public static final int VERSION_4 = 4;
	public static final int csdCurrentVersion = 5;
	public static final String RANDOM_FILE_ACCESS_MODE = "rwd";
	public static final String RANDOM_READ_FILE_ACCESS_MODE = "r";
	
	public CSMDF()
	{
		try
		{
			// new File(".") resolves to "<cwd>\.", so dropping the last character leaves the path
			// with a trailing separator. openDatabase() can then append "data" directly.
			runningDirectory = new File(".").getAbsolutePath();
			runningDirectory = runningDirectory.substring(0, runningDirectory.length() - 1);
			
			openDatabase();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Opens the database in the configured directory, or in the default "data" folder under the running directory.
	 * @return
	 */
	public boolean openDatabase()
	{
		if(myDirectory != null && !myDirectory.isEmpty())
		{
			return openDatabase(myDirectory);
		}
		else
		{
			return openDatabase(runningDirectory + DEFAULT_DATABASE_DIRECTORY_NAME);
		}
	}
	
	public boolean openDatabase(String directory)
	{
		try
		{
			// myDirectory is static and always ends in a separator. Every method builds paths as
			// myDirectory + fileName, so all instances share one directory.
			myDirectory = directory.endsWith(File.separator) ? directory : directory + File.separator;
			File dbDirectory = new File(myDirectory);
			
			if(!dbDirectory.exists() || !dbDirectory.isDirectory())
			{
				if(!dbDirectory.mkdir())
				{
					return false;
				}
			}
			
			opened = true;
			
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * It validates the directory and then sets it to "myDirectory"
	 * @param directory
	 * @return 0 on success, -7 if "directory" doesn't exist.
	 */
	public int setDatabaseDirectory(String directory)
	{
		// The trailing separator is added before the existence check so stored paths stay joinable
		// by plain concatenation.
		if(!directory.endsWith(File.separator))
		{
			directory = directory + File.separator;
		}
		
		File db = new File(directory);
		
		if(db.exists())
		{
			myDirectory = directory;
			return 0;
		}
		
		// -7 is also used elsewhere in this class for "file missing".
		return -7;
	}
	
	public String getDatabaseDirectory()
	{
		return myDirectory;
	}
	
	/**
	 * It finds the record file whose protocol header has the given Pref. If there are several, only the first one
	 * found will be returned.
	 * @param pref the unique identifier of the record file.
	 * @return null if no file matches
	 */
	public static File findRecordFile(long pref)
	{
		// This and the other scans open every "*.csd" file and compare headers, so the cost grows
		// with the directory size. A file that cannot be read is skipped and the scan continues.
		File dbDir = new File(myDirectory);
		String fileNames[] = dbDir.list();
		
		if(fileNames != null)
		{
			for (String fileName : fileNames)
			{
				try
				{
					if (fileName.endsWith(FILE_EXTENSION) || fileName.endsWith(FILE_EXTENSION_CAPITAL))
					{					
						File file = new File(myDirectory + fileName);
						
						RandomAccessFile ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
						NProtocolHeader pheader = new NProtocolHeader();
						
						if(pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER))
						{
							if(pheader.Pref == pref)
							{
								ranFileRead.close();
								return file;
							}
						}
						
						ranFileRead.close();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * It tries to find the file of the given device whose start time matches the given one to the second.
	 * @param deviceID
	 * @param startTime
	 * @return
	 */
	public File findRecordFile(int deviceID, long startTime)
	{
		File dbDir = new File(myDirectory);
		File existingFile = null;
		
		String fileNames[] = dbDir.list();
		
		if(fileNames != null)
		{
			for (String fileName : fileNames)
			{
				try
				{
					if (fileName.endsWith(FILE_EXTENSION) || fileName.endsWith(FILE_EXTENSION_CAPITAL))
					{					
						File file = new File(myDirectory + fileName);
						
						RandomAccessFile ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
						NProtocolHeader pheader = new NProtocolHeader();
						
						if(pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER))
						{
							// Times are compared in whole seconds. For example, 1500 ms and 1999
							// ms both give 1 and match.
							if(pheader.DeviceID == deviceID && (pheader.StartTime / 1000) == (startTime / 1000))
							{
								ranFileRead.close();
								existingFile = file;
								return existingFile;
							}
						}
						
						ranFileRead.close();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		return existingFile;
	}
	
	/**
	 * Tries to find and establish a complete protocol header of the given Pref from record files.
	 * Or returns null;
	 * 
	 * @param pref it's the value of the measurement record field
	 * @return
	 */
	public NProtocolHeader findProtocolHeader(long pref)
	{
		try
		{
			File dbDir = new File(myDirectory);
			String fileNames[] = dbDir.list();
			
			if(fileNames != null)
			{
				for (String fileName : fileNames)
				{
					if ((fileName.endsWith(FILE_EXTENSION) || fileName.endsWith(FILE_EXTENSION_CAPITAL)))
					{
						File file = new File(myDirectory + fileName);
						
						RandomAccessFile ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
						NProtocolHeader pheader = new NProtocolHeader();
						
						if(pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER) && pheader.Pref == pref)
						{
							ranFileRead.close();
							return pheader;
						}
						else
						{
							ranFileRead.close();
						}
					}
				}
			}
			
			return null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads out all protocol headers from all record files of current version.
	 * Returns the list of protocol headers.
	 */
	public ArrayList<NProtocolHeader> getProtocolHeaderList()
	{
		ArrayList<NProtocolHeader> pheaders = new ArrayList<>();
		
		try
		{
			File dbDir = new File(myDirectory);
			String fileNames[] = dbDir.list();
			
			if (fileNames != null)
			{
				for (String fileName : fileNames)
				{
					
					if ((fileName.endsWith(FILE_EXTENSION) || fileName.endsWith(FILE_EXTENSION_CAPITAL))
							&& checkVersion(fileName))
					{
						if (!new File(myDirectory + fileName).exists())
						{
							// An old file was converted (or renamed after failing): the converted
							// records are new files, read by listing the folder again.
							return getProtocolHeaderList();
						}
						
						NProtocolHeader pheader = readProtocolHeader(fileName);
						
						if (pheader != null)
						{
							pheaders.add(pheader);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return pheaders;
	}
	
	/**
	 * Returns the names of all record files in the database directory.
	 */
	public ArrayList<String> getRecordFileList()
	{
		ArrayList<String> files = new ArrayList<>();
		
		try
		{
			File dbDir = new File(myDirectory);
			String fileNames[] = dbDir.list();
			
			if (fileNames != null)
			{
				for (String fileName : fileNames)
					if ((fileName.endsWith(FILE_EXTENSION) || fileName.endsWith(FILE_EXTENSION_CAPITAL)))
				{
					files.add(fileName);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return files;
	}
	
	/**
	 * It checks the version of files and make sure the file is of the version. If it's of old version,
	 * it asks the user to convert it to the current version. A converted file is renamed as "*.updated", a file that
	 * failed upgrading as "*.updatefailed".
	 * @param fileName
	 * @return false if the user declines the conversion
	 */
	public boolean checkVersion(String fileName)
	{
		File file = new File(myDirectory + fileName);
		if(file.isDirectory())
		{
			//Some folders may end with ".csd".
			return true;
		}
		
		RandomAccessFile ranFileRead = null;
		int version;
		
		try
		{
			ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
		
			//read out the version of the file
			version = ranFileRead.readInt();
			
			for(int i = 0; i < FILE_IDENTIFIER.length(); i ++)
			{
				if(FILE_IDENTIFIER.charAt(i) != ranFileRead.readChar())
				{
					version = 0;
					break;
				}
			}
			
		}
		catch (Exception ex)
		{
			version = 0;
		}
		
		try
		{
			if(ranFileRead != null)
			{
				ranFileRead.close();
			}
		}
		catch (Exception ex)
		{
			//Handle nothing.
		}
		
		if(version == 0)
		{
			// Version 0 means the leading int or the "CSMDF" chars could not be read or did not
			// match. Such a file is treated as an older export and offered for conversion.
			if (JOptionPane.showConfirmDialog(null, "Record file " + fileName + " is of old version. Convert it to current one?", "Please Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			{
				return false;
			}
			
			UpgraderHSQLDBToCSMDF upgrader = new UpgraderHSQLDBToCSMDF();
			int size = upgrader.importFromPreviousExportation(file.getAbsolutePath(), this);
			
			if(size > 0)
			{
				//Convert successfully
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception ex1)
				{	
				}
				
				// After conversion the old file is renamed to "*.updated". It then no longer ends
				// in "csd" and is skipped by every later directory scan.
				String newFileName = file.getAbsolutePath() + ".updated";
				
				if(!file.renameTo(new File(newFileName)))
				{
				}
				
				file.delete();
			}
			else
			{
				JOptionPane.showMessageDialog(null, "Sorry, conversion failed.");
				String newFileName = file.getAbsolutePath() + ".updatefailed";
				
				//rename the file to *.updatefailed so that it will be omitted later
				file.renameTo(new File(newFileName));
			}
		}//end if updating file.
			
		return true;
	}
	
	/**
	 * Reads the protocol header of the given file in the database directory.
	 * Returns null if the file can't be read.
	 * 
	 * @param fileName
	 * @return
	 */
	public NProtocolHeader readProtocolHeader(String fileName)
	{
		RandomAccessFile ranFileRead = null;
		
		try
		{
			File file = new File(myDirectory + fileName);
			ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
			NProtocolHeader pheader = new NProtocolHeader();
			
			boolean success = pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER);
			
			ranFileRead.close();
			
			if(!success)
			{
				return null;
			}
			
			return pheader;
		}
		catch (Exception ex)
		{
			if(ranFileRead != null)
			{
				try
				{
					ranFileRead.close();
				}
				catch (IOException e)
				{
				}
			}
			
			return null;
		}
	}
	

	/**
	 * Reads the protocol header of the given file.
	 * 
	 * @return null if failed
	 */
	public NProtocolHeader readProtocolHeader(File file)
	{
		RandomAccessFile ranFileRead = null;
		
		try
		{
			ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
			NProtocolHeader pheader = new NProtocolHeader();
			
			boolean success = pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER);
			ranFileRead.close();
			
			if(!success)
			{
				return null;
			}
			
			return pheader;
		}
		catch (Exception ex)
		{
			if(ranFileRead != null)
			{
				try
				{
					ranFileRead.close();
				}
				catch (IOException e)
				{
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Reads channel headers from a specific file in the database directory.
	 * It doesn't check the version of file before reading, so make sure the file is
	 * of current version before using of this function.
	 * 
	 * @param fileName the file name within the database directory
	 * @return an empty array list if failed;
	 */
	public static ArrayList<NChannelHeader> readChannelHeaders(String fileName)
	{
		try
		{
			File file =  new File(myDirectory + fileName);
			return readChannelHeaders(file);
		}
		catch (Exception ex)
		{
			return new ArrayList<>();
		}
	}
	
	/**
	 * Reads channel headers from a specific file.
	 * It doesn't check the version of file before reading, so make sure the file is
	 * of current version before using of this function.
	 * 
	 * @param file
	 * @return an empty array list if failed;
	 */
	public static ArrayList<NChannelHeader> readChannelHeaders(File file)
	{
		ArrayList<NChannelHeader> chheaders = new ArrayList<>();
		
		try
		{
			RandomAccessFile ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
			ranFileRead.seek(POSITION_RECORD_POSITION_POINTER);
			long recordStartPosition = ranFileRead.readLong();
			
			//channel headers lie between the first channel header position and the first record
			for(long position = POSITION_1ST_CHANNEL_HEADER; position < recordStartPosition; position += NChannelHeader.LENGTH)
			{
				NChannelHeader chheader = new NChannelHeader();
				
				if(chheader.readFromFile(ranFileRead, position))
				{
					chheaders.add(chheader);
				}
			}

			ranFileRead.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return chheaders;
	}
	
	/**
	 * It tries to find channel headers corresponding to specific preference (to protocol header's Pref variable).
	 * @param pref
	 * @return
	 */
	public static ArrayList<NChannelHeader> findChannelHeaders(long pref)
	{
		ArrayList<NChannelHeader> chheaders = new ArrayList<>();
		RandomAccessFile ranFileRead = null;
		
		try
		{
			File dbDir = new File(myDirectory);
			String fileNames[] = dbDir.list();
			
			if (fileNames != null)
			{
				for (String fileName : fileNames)
				{
					if ((fileName.endsWith(FILE_EXTENSION) || fileName.endsWith(FILE_EXTENSION_CAPITAL)))
					{
						File file = new File(myDirectory + fileName);
						
						ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
						NProtocolHeader pheader = new NProtocolHeader();
						
						if(pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER) && pheader.Pref == pref)
						{
							ranFileRead.seek(POSITION_RECORD_POSITION_POINTER);
							long recordStartPosition = ranFileRead.readLong();
							
							for(long position = POSITION_1ST_CHANNEL_HEADER; position < recordStartPosition; position += NChannelHeader.LENGTH)
							{
								NChannelHeader chheader = new NChannelHeader();
								
								if(chheader.readFromFile(ranFileRead, position))
								{
									chheaders.add(chheader);
								}
							}

							ranFileRead.close();

							break;
						}
						else
						{
							ranFileRead.close();
						}
					}
				}
			}
		}
		catch (EOFException eof)
		{
			if(ranFileRead != null)
			{
				try
				{
					ranFileRead.close();
				}
				catch(IOException ex)
				{
					Logger.getLogger(CSMDF.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			// An EOF while reading ends the whole scan. Headers collected so far are returned.
			System.out.println("findChannelHeaders: end of file.");
		}catch (Exception ex)
		{
			if(ranFileRead != null)
			{
				try
				{
					ranFileRead.close();
				} catch(IOException ex1) {
					Logger.getLogger(CSMDF.class.getName()).log(Level.SEVERE, null, ex1);
				}
			}
		}
		
		return chheaders;
	}
	
	/**
     * It renames a record file. Notice it keeps its extension.
     * @param file the record file
     * @param newName, new file name, not containing path, but only name, no prefix or suffix
     * @return
     */
    public int changeRecordFileName(File file, String newName)
    {
    	try
    	{
    		if(newName == null || newName.isEmpty())
    		{
    			return -1;
    		}
    		
    		// The GC run can release streams that were dropped unclosed before the rename. Return
    		// codes: -1 empty name or rename failure, -5 target exists, -21 not writable.
    		System.gc();
    		File newFile = new File(myDirectory + newName + "." + FILE_EXTENSION);
    		
    		if(newFile.exists())
    		{
    			return -5;
    		}
    		
    		if(!file.canWrite())
    		{
    			return -21;
    		}
    		
    		if(file.renameTo(newFile))
    		{
    			file.delete();
        		return 0;
        	}
        	else
        	{
        		return -1;
        	}      		
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    		return -1;
    	}
    }
	
	public int updateProtocolHeader(NProtocolHeader pheader, File file)
	{
		RandomAccessFile ranFile = null;
		
		try
		{
			ranFile = new RandomAccessFile(file, RANDOM_FILE_ACCESS_MODE);
			pheader.writeIntoFile(ranFile, POSITION_PROTOCOL_HEADER, file.getName());
			ranFile.close();
			
			return 0;
		}
		catch (Exception ex)
		{
			if(ranFile != null)
			{
				try
				{
					ranFile.close();
				}
				catch (IOException e)
				{
				}
			}
			return -1;
		}
	}
	
	/**
	 * It's designed for updating max and min values of channel headers.
	 * 
	 * @param chheaders
	 * @param file
	 */
	public int updateChannelHeaders(Collection<NChannelHeader> chheaders, File file)
	{
		try
		{
			RandomAccessFile ranFile = new RandomAccessFile(file, RANDOM_FILE_ACCESS_MODE);
			NProtocolHeader pheader = new NProtocolHeader();
			
			pheader.readFromFile(ranFile, POSITION_PROTOCOL_HEADER);
			
			//Check if the number of channels is equal to the given collection's size.
			if(pheader.NumOfChannels != chheaders.size())
			{
				return -15;
			}
					
			for(NChannelHeader chheader : chheaders)
			{
				// The slot comes from the header's own ChannelNumber, not its place in the
				// collection. Headers must come from this file's readChannelHeaders, or one can
				// overwrite another.
				long position = POSITION_1ST_CHANNEL_HEADER + chheader.ChannelNumber * NChannelHeader.LENGTH;
				chheader.writeIntoFile(ranFile, position);
			}
			
			ranFile.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Returns the last time of the record. For files older than version 3 it is calculated from the start time,
	 * the last record ID and the sample interval; newer files store it in the protocol header.
	 * Returns -1 if it failed.
	 * 
	 * @return the last time in millis
	 */
	public static long calculateEndTime(long pref)
	{
		try
		{
			File file = findRecordFile(pref);
			
			if(file == null)
			{
				return -1;
			}
			
			RandomAccessFile ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
			ranFileRead.seek(0);
			
			// The version int at byte 0 decides where the end time comes from. Files below 3
			// compute it from the last line, newer ones read it from the header area.
			int fileVersion = ranFileRead.readInt();
			long result;
			
			if(fileVersion < VERSION_3)
			{
				NProtocolHeader pheader = new NProtocolHeader();
				
				if(!pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER))
				{
					long failureCode = -17;
				}
						
				// The last line's ID sits 4 + 8 * channels bytes before the end of the file.
				ranFileRead.seek(ranFileRead.length() - pheader.NumOfChannels * 8 - 4);
				long lastID = ranFileRead.readInt();
				// End = start + lastID * SampleRate * SampleRateFactor. For example, with lastID
				// 59, rate 1 and factor 1000, that is start + 59000 ms.
				result = pheader.StartTime + lastID * pheader.SampleRate * pheader.SampleRateFactor;
			}
			else
			{
				Calendar time = Calendar.getInstance();
				//position of the stored end time
				ranFileRead.seek(3074);
				CommConstDS310.RTCLongToTime(time, ranFileRead.readLong());
				result = time.getTimeInMillis();
			}
		
			ranFileRead.close();
			
			return result;
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}	
	}
	
	/**
	 * It wraps the function createRecordFile(String, NProtocolHeader, ArrayList<NChannelHeader>, boolean)
	 * without overwriting an existing file.
	 * 
	 * @param deviceName
	 * @param pheader
	 * @param chheaders
	 * @return
	 */
	public int createRecordFile(String deviceName, NProtocolHeader pheader, ArrayList<NChannelHeader> chheaders)
	{
		return createRecordFile(deviceName, pheader, chheaders, false);
	}
	
	public boolean isFileName(String s)
	{
		// \w covers letters, digits and underscore, and \s covers whitespace. Callers pass single
		// characters, so only '-', '.' and those classes survive.
		Pattern p = Pattern.compile("^[\\d\\w\\-\\.\\s]+$");
		return p.matcher(s).find();
	}
	
	/**
	 * It creates an empty record file named after the device name, the number of devices and the start time,
	 * to which headers are also written.
	 * 
	 * @param deviceName: characters not allowed in file names are replaced by "_"
	 * @param chheaders
	 * @param overwriteExisting: indicates whether the existing file will be overwritten
	 * 
	 * @return 0: success, -1: unknown error; -3: channel headers are invalid; -5: file exists; -9: file deletion failure;
	 * -11: file creation failure; -13: failure to write protocol header and channel headers 
	 */
	public int createRecordFile(String deviceName, NProtocolHeader pheader, ArrayList<NChannelHeader> chheaders, boolean overwriteExisting)
	{
		if(pheader == null || chheaders == null || chheaders.size() != pheader.NumOfChannels)
		{
			return -3;
		}
		
		//check channel headers' validities
		for(NChannelHeader chheader : chheaders)
		{
			if(chheader == null)
			{
				return -3;
			}
		}
		
		try
		{	
			// Pref is the start time scaled by 100 plus a random 0..99. For example, StartTime
			// 1000 gives a Pref from 100000 to 100099. Lookups by Pref return the first matching
			// file, so two files with equal start times can collide about once in 100.
			pheader.Pref = pheader.StartTime * 100 + (int) (100 * Math.random());
			
			//validate the device_Name which would be the file name
			StringBuffer strtmp = new StringBuffer(deviceName);
			
			if(strtmp!=null)
			{	
				// Each character is checked alone against isFileName and swapped for "_" in place,
				// so the length never changes. For example, "Dev/1:A" becomes "Dev_1_A".
				for(int i=0;i<strtmp.length();i++)
				{
					char tmp = strtmp.charAt(i);
					String stmp = String.valueOf(tmp);
					boolean isfilename = isFileName(stmp);
					if(!isfilename)
					{
						strtmp.deleteCharAt(i);
						strtmp.insert(i, "_");
					}
				}
				deviceName = strtmp.toString();					
			}
			logger.log(Level.INFO, "CSMDF/createRecordFile deviceName="+deviceName);
			// The name is device name, "(devices)", the start time and a random 0..999.
			// FormatDateTime uses '-' instead of ':' in the time, so the name stays valid on
			// Windows.
			String fileName = deviceName +"("+pheader.NumOfDevices+")"+FormatDateTime(pheader.StartTime)+"."+(int)(1000*Math.random());
			
			File file = new File( myDirectory + fileName + "." + FILE_EXTENSION);
			
			//the file is already there
			if(file.exists())
			{
				if(overwriteExisting)
				{
					if(!file.delete())
					{
						return -9;
					}
				}
				else
				{
					return -5;
				}
			}
			
			if(!file.createNewFile())
			{
				return -11;
			}
			
			RandomAccessFile ranFile =  new RandomAccessFile(file, RANDOM_FILE_ACCESS_MODE);
			
			//write version information
			if(!writeFileInformation(ranFile, POSITION_1ST_CHANNEL_HEADER + chheaders.size() * NChannelHeader.LENGTH))
			{
				return -13;
			}
			
			//write protocol header
			if(!pheader.writeIntoFile(ranFile, POSITION_PROTOCOL_HEADER,file.getName()))
			{
				return -13;
			}
			
			//write channel headers
			for(int i = 0; i < chheaders.size(); i ++)
			{
				NChannelHeader chheader = chheaders.get(i);
				// Every channel header gets its file's Pref and its index. updateChannelHeaders
				// later finds the header on disk from ChannelNumber, so the index must equal the
				// write position.
				chheader.Pref = pheader.Pref;
				chheader.ChannelNumber = i;// Set ChannelNumber
				
				//write a channel header
				if(!chheader.writeIntoFile(ranFile, POSITION_1ST_CHANNEL_HEADER + i * NChannelHeader.LENGTH))
				{
					return -13;
				}
			}
			
			ranFile.close();
			
			return 0;
		}
		catch (Exception ex)
		{
			return -1;
		}
	}
	
	/**
	 * It creates an empty record file with the given name, to which headers are also written.
	 * An existing file of the same name is overwritten.
	 * 
	 * @param fileName: user must ensure this record file name is valid in windows and UNIX.
	 * @param chheaders
	 * 
	 * @return 0: success, -1: unknown error; -3: channel headers are invalid; -9: file deletion failure;
	 * -11: file creation failure; -13: failure to write protocol header and channel headers 
	 */
	public int createRecordFileS418(String fileName,NProtocolHeader pheader, ArrayList<NChannelHeader> chheaders)
	{
		if(pheader == null || chheaders == null || chheaders.size() != pheader.NumOfChannels)
		{
			return -3;
		}
		
		//check channel headers' validities
		for(NChannelHeader chheader : chheaders)
		{
			if(chheader == null)
			{
				return -3;
			}
		}
		
		try
		{	
			pheader.Pref = pheader.StartTime * 100 + (int) (100 * Math.random());
			
			logger.log(Level.INFO, "CSMDF/createRecordFile fileName="+fileName);
			
			File file = new File( myDirectory + fileName + "." + FILE_EXTENSION);
			
			//the file is already there
			if(file.exists() && !file.delete())
			{
				return -9;
			}
			
			if(!file.createNewFile())
			{
				return -11;
			}
			
			RandomAccessFile ranFile =  new RandomAccessFile(file, RANDOM_FILE_ACCESS_MODE);
			
			//write version information
			if(!writeFileInformation(ranFile, POSITION_1ST_CHANNEL_HEADER + chheaders.size() * NChannelHeader.LENGTH))
			{
				return -13;
			}
			
			//write protocol header
			if(!pheader.writeIntoFile(ranFile, POSITION_PROTOCOL_HEADER,file.getName()))
			{
				return -13;
			}
			
			//write channel headers
			for(int i = 0; i < chheaders.size(); i ++)
			{
				NChannelHeader chheader = chheaders.get(i);
				chheader.Pref = pheader.Pref;
				chheader.ChannelNumber = i;// Set ChannelNumber
				
				//write a channel header
				if(!chheader.writeIntoFile(ranFile, POSITION_1ST_CHANNEL_HEADER + i * NChannelHeader.LENGTH))
				{
					return -13;
				}
			}
			
			ranFile.close();
			
			return 0;
		}
		catch (Exception ex)
		{
			return -1;
		}
	}

	/**
	 * Writes file information into record file.
	 * 
	 * @param ranFile
	 * @param recordPosition: the first data record's position pointer.
	 * @return
	 */
	private boolean writeFileInformation(RandomAccessFile ranFile, long recordPosition)
	{
		// Layout written here: version int and "CSMDF" chars from byte 0, then the creation time,
		// then the record start offset at POSITION_RECORD_POSITION_POINTER. The protocol and
		// channel headers are written afterwards by the caller.
		try
		{
			//write version number
			ranFile.seek(0);
			ranFile.writeInt(csdCurrentVersion);
			//file identifier "CSMDF"
			ranFile.writeChars(FILE_IDENTIFIER);//length: writeChars will write out FILE_IDENTIFIER.length characters
			
			//write create time
			ranFile.writeLong(System.currentTimeMillis());
			
			//write record beginning position pointer
			ranFile.seek(POSITION_RECORD_POSITION_POINTER);
			// Callers pass POSITION_1ST_CHANNEL_HEADER + channels * 918, so readers can find the
			// first record line without knowing the channel count.
			ranFile.writeLong(recordPosition);
			
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * It deletes the record file, retrying up to 10 times.
	 * 
	 * @param file
	 * @return
	 */
	public int deleteRecordFile(File file)
	{
		try
		{	
			if(!file.exists())
			{
				return -7;
			}
			
			if(!file.canWrite())
			{
				return -21;
			}
			
			boolean result = false;
			
			int tryCount = 0;
			
			// Up to 10 attempts 500 ms apart, about 5 s in total, with a GC before each. Returns
			// -7 if missing, -21 if not writable, -1 if every attempt fails.
			while(!result && tryCount++ < 10)
    		{
    			System.gc();
    			Thread.sleep(500);
    			result = file.delete();
    		}
    		
    		if(!result)
			{
				return -1;
			}
    		
    		return 0;
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}
	}
	
	public int deleteRecordFile(NProtocolHeader pheader)
	{
		try
		{	
			File file = findRecordFile(pheader.Pref);
			
			return deleteRecordFile(file);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}
	}
	
	public int deleteRecordFile(String fileName)
	{
		try
		{	
			File file =  new File(myDirectory + fileName);
			
			return deleteRecordFile(file);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Appends one measurement record line to a record file and updates the number of samples, the stop time and
	 * the max and min values of the channel headers.
	 * 
	 * @return
	 */
	public int addMeasurementRecords(File file, int recordID, double mValues[])
	{
		try
		{
			NProtocolHeader pheader = new NProtocolHeader();
			NChannelHeader chheader = new NChannelHeader();
			
			RandomAccessFile ranFile = new RandomAccessFile(file, RANDOM_FILE_ACCESS_MODE);
			pheader.readFromFile(ranFile, POSITION_PROTOCOL_HEADER);
			
			if(pheader.NumOfChannels != mValues.length)
			{
				return -16;
			}
			
			//Loop recording channel headers to update values of max and min
			for(int i = 0; i < mValues.length; i ++)
			{
				long position = POSITION_1ST_CHANNEL_HEADER + i * NChannelHeader.LENGTH;
				
				chheader.readFromFile(ranFile, position);
				
				//update Max and Min only with valid values
				if(mValues[i] == CSMDF.INVALID_MEASUREMENT_VALUE || mValues[i] == CSMDF.OVERANGE_MEASUREMENT_VALUE
						|| mValues[i] == CSMDF.SENSOR_CHANGE_VALUE || mValues[i] == CSMDF.UNIT_CHANGE_VALUE)
				{
					continue;
				}
				
				//Update recorded max value.
				if(chheader.Max < mValues[i] || chheader.Max == CSMDF.INVALID_MEASUREMENT_VALUE)
				{
					chheader.Max = mValues[i];
					chheader.writeIntoFile(ranFile, position);
				}
				
				//Update recorded min value.
				if(chheader.Min > mValues[i] || chheader.Min == CSMDF.INVALID_MEASUREMENT_VALUE)
				{
					chheader.Min = mValues[i];
					chheader.writeIntoFile(ranFile, position);
				}
			}
			
			//Appends the record at the end of the file
			ranFile.seek(ranFile.length());
			ranFile.writeInt(recordID);
			
			for(int i = 0; i < mValues.length; i ++)
			{
				ranFile.writeDouble(mValues[i]);
			}
			
			//Updates the number of records
			pheader.NumOfSamples ++;
			//update stop time
			pheader.StopTime = (long)recordID * pheader.SampleRate * pheader.SampleRateFactor +pheader.StartTime;
			pheader.writeIntoFile(ranFile, POSITION_PROTOCOL_HEADER,file.getName());
			ranFile.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Appends measurement record lines to a record file and updates the number of samples, the stop time and
	 * the max and min values of the channel headers.
	 * 
	 * @return
	 */
	public int addMeasurementRecordLines(File file, ArrayList<NMeasurementRecordLine> recordLines)
	{
		try
		{
			if(recordLines == null || recordLines.isEmpty())
			{
				return -16;
			}
			
			NProtocolHeader pheader = new NProtocolHeader();
			
			RandomAccessFile ranFile = new RandomAccessFile(file, RANDOM_FILE_ACCESS_MODE);
			pheader.readFromFile(ranFile, POSITION_PROTOCOL_HEADER);
			
			if(pheader.NumOfChannels != recordLines.get(0).Values.length)
			{
				return -16;
			}
			
			NChannelHeader[] chheaders = new NChannelHeader[pheader.NumOfChannels];
			//Read channel headers to update values of max and min
			for(int i = 0; i < pheader.NumOfChannels; i ++)
			{
				long position = POSITION_1ST_CHANNEL_HEADER + i * NChannelHeader.LENGTH;
				
				NChannelHeader chheader = new NChannelHeader();
				chheader.readFromFile(ranFile, position);
				chheaders [i] = chheader;
			}
			ranFile.close();
			
			FileOutputStream fileOut = new FileOutputStream(file, true);
			FileChannel fileChannel = fileOut.getChannel();
			fileChannel.position(fileChannel.size());
			
			//here ID is integer,length is 4
			byte[] byteOut = new byte[4 + pheader.NumOfChannels * 8];
			
			byte[] byteID = new byte[4];
			byte[] byteValue = new byte[8];
			int index = 0;
			
			for(int i = 0; i < recordLines.size(); i ++)
			{
				NMeasurementRecordLine mrecordLine = recordLines.get(i);
				double values[] = mrecordLine.Values;
				
				byteID = intToByteArray(mrecordLine.ID);
				
				//put the ID into the byte
				for(int ii = 0; ii < 4; ii ++)
				{
					byteOut[ii] = byteID[ii];
				}//end for put ID
				
				for(int j = 0; j < pheader.NumOfChannels; j ++)
				{
					//update Max and Min only with valid values
					if((recordLines.get(i).Values[j] != CSMDF.INVALID_MEASUREMENT_VALUE)&&(recordLines.get(i).Values[j] != CSMDF.OVERANGE_MEASUREMENT_VALUE)
							&&(recordLines.get(i).Values[j] != CSMDF.SENSOR_CHANGE_VALUE)&&(recordLines.get(i).Values[j] != CSMDF.UNIT_CHANGE_VALUE))
					{
						//Update recorded max value.
						if(chheaders[j].Max < values[j] || chheaders[j].Max == CSMDF.INVALID_MEASUREMENT_VALUE||chheaders[j].Max == CSMDF.OVERANGE_MEASUREMENT_VALUE												
									||chheaders[j].Max == CSMDF.SENSOR_CHANGE_VALUE||chheaders[j].Max == CSMDF.UNIT_CHANGE_VALUE)
						{
							chheaders[j].Max = values[j];
						}
						
						//Update recorded min value.
						if(chheaders[j].Min > values[j] || chheaders[j].Min == CSMDF.INVALID_MEASUREMENT_VALUE||chheaders[j].Min == CSMDF.OVERANGE_MEASUREMENT_VALUE												
								||chheaders[j].Min == CSMDF.SENSOR_CHANGE_VALUE||chheaders[j].Min == CSMDF.UNIT_CHANGE_VALUE)
						{
							chheaders[j].Min = values[j];
						}
					}
					
					index = 4 + j * 8;
					byteValue = doubleToByteArray(values[j]);
					
					for(int jj = 0; jj < 8; jj ++)
					{
						byteOut[index + jj] = byteValue[jj];
					}//end for put value

				}//end for put one recordline
				
				fileOut.write(byteOut);
				
			}//end for put multiple recordline
			fileOut.close();
			
			ranFile = new RandomAccessFile(file, RANDOM_FILE_ACCESS_MODE);
			
			//Updates the number of records
			pheader.NumOfSamples += recordLines.size();
			//update stop time
			pheader.StopTime = (long)recordLines.get(recordLines.size() - 1).ID * pheader.SampleRate * pheader.SampleRateFactor +pheader.StartTime;
			pheader.writeIntoFile(ranFile, POSITION_PROTOCOL_HEADER,file.getName());
			
			for(int i = 0; i < pheader.NumOfChannels; i ++)
			{
				chheaders[i].writeIntoFile(ranFile, POSITION_1ST_CHANNEL_HEADER + i * NChannelHeader.LENGTH);
			}
			ranFile.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Appends measurement record lines to a record file whose number of samples already includes them,
	 * and updates the stop time and the max and min values of the channel headers.
	 * 
	 * @return
	 */
	public int addMeasurementRecordLinesAfterRecording(File file, ArrayList<NMeasurementRecordLine> recordLines)
	{
		try
		{
			if(recordLines == null || recordLines.isEmpty())
			{
				return -16;
			}
			
			NProtocolHeader pheader = new NProtocolHeader();
			
			RandomAccessFile ranFile = new RandomAccessFile(file, RANDOM_FILE_ACCESS_MODE);
			pheader.readFromFile(ranFile, POSITION_PROTOCOL_HEADER);
			
			//record number decreases by the number of given lines
			pheader.NumOfSamples -= recordLines.size();
			
			if(pheader.NumOfChannels != recordLines.get(0).Values.length)
			{
				return -16;
			}
			
			NChannelHeader[] chheaders = new NChannelHeader[pheader.NumOfChannels];
			//Read channel headers to update values of max and min
			for(int i = 0; i < pheader.NumOfChannels; i ++)
			{
				long position = POSITION_1ST_CHANNEL_HEADER + i * NChannelHeader.LENGTH;
				
				NChannelHeader chheader = new NChannelHeader();
				chheader.readFromFile(ranFile, position);
				chheaders [i] = chheader;
			}
			ranFile.close();
			
			FileOutputStream fileOut = new FileOutputStream(file, true);
			FileChannel fileChannel = fileOut.getChannel();
			fileChannel.position(fileChannel.size());
			
			//here ID is integer,length is 4
			byte[] byteOut = new byte[4 + pheader.NumOfChannels * 8];
			
			byte[] byteID = new byte[4];
			byte[] byteValue = new byte[8];
			int index = 0;
			
			for(int i = 0; i < recordLines.size(); i ++)
			{
				NMeasurementRecordLine mrecordLine = recordLines.get(i);
				double values[] = mrecordLine.Values;
				
				byteID = intToByteArray(mrecordLine.ID);
				
				//put the ID into the byte
				for(int ii = 0; ii < 4; ii ++)
				{
					byteOut[ii] = byteID[ii];
				}//end for put ID
				
				for(int j = 0; j < pheader.NumOfChannels; j ++)
				{
					//update Max and Min only with valid values
					if((recordLines.get(i).Values[j] != CSMDF.INVALID_MEASUREMENT_VALUE)&&(recordLines.get(i).Values[j] != CSMDF.OVERANGE_MEASUREMENT_VALUE)
							&&(recordLines.get(i).Values[j] != CSMDF.SENSOR_CHANGE_VALUE)&&(recordLines.get(i).Values[j] != CSMDF.UNIT_CHANGE_VALUE))
					{
						//Update recorded max value.
						if(chheaders[j].Max < values[j] || chheaders[j].Max == CSMDF.INVALID_MEASUREMENT_VALUE||chheaders[j].Max == CSMDF.OVERANGE_MEASUREMENT_VALUE												
									||chheaders[j].Max == CSMDF.SENSOR_CHANGE_VALUE||chheaders[j].Max == CSMDF.UNIT_CHANGE_VALUE)
						{
							chheaders[j].Max = values[j];
						}
						
						//Update recorded min value.
						if(chheaders[j].Min > values[j] || chheaders[j].Min == CSMDF.INVALID_MEASUREMENT_VALUE||chheaders[j].Min == CSMDF.OVERANGE_MEASUREMENT_VALUE												
								||chheaders[j].Min == CSMDF.SENSOR_CHANGE_VALUE||chheaders[j].Min == CSMDF.UNIT_CHANGE_VALUE)
						{
							chheaders[j].Min = values[j];
						}
					}
					
					index = 4 + j * 8;
					byteValue = doubleToByteArray(values[j]);
					
					for(int jj = 0; jj < 8; jj ++)
					{
						byteOut[index + jj] = byteValue[jj];
					}//end for put value

				}//end for put one recordline
				
				fileOut.write(byteOut);
				
			}//end for put multiple recordline
			fileChannel.close();
			fileOut.close();
			
			ranFile = new RandomAccessFile(file, RANDOM_FILE_ACCESS_MODE);
			
			//increase back here
			pheader.NumOfSamples += recordLines.size();
			//update stop time
			pheader.StopTime = (long)recordLines.get(recordLines.size() - 1).ID * pheader.SampleRate * pheader.SampleRateFactor +pheader.StartTime;
			pheader.writeIntoFile(ranFile, POSITION_PROTOCOL_HEADER,file.getName());
			
			for(int i = 0; i < pheader.NumOfChannels; i ++)
			{
				chheaders[i].writeIntoFile(ranFile, POSITION_1ST_CHANNEL_HEADER + i * NChannelHeader.LENGTH);
			}
			ranFile.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/*
	 * Returns the number of records from startTime up to, not including, endTime, -7 if the file is missing, -1 on error.
	 */
	public int recordsPerChannelWithinCertainPeriod(long pref,long startTime,long endTime)
	{	
		try
		{
			NProtocolHeader pheader = new NProtocolHeader();
			
			File file = findRecordFile(pref);
			if(!file.exists())
			{
				return -7;
			}
			
			RandomAccessFile	ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);				
			ranFileRead.seek(POSITION_RECORD_POSITION_POINTER);
			long recordPosition= ranFileRead.readLong();
						
			pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER);
			
			int lenghPerLine = 4 + pheader.NumOfChannels * 8;
			
			// Time is mapped to an ID by dividing by the sample period. For example, with rate 1
			// and factor 1000, 10 s after StartTime gives ID 10. Negative results are clamped to
			// 0.
			int startID = (int)((startTime - pheader.StartTime) / (pheader.SampleRate * pheader.SampleRateFactor));
			int endID = (int)((endTime - pheader.StartTime) / (pheader.SampleRate * pheader.SampleRateFactor));
			if(startID<0)
			{
				startID=0;
			}
			
			if(endID<0)
			{
				endID=0;
			}
			
			//compute recordNo: the number of the first record whose ID is not below the ID
			int startRecordNo = firstRecordNotBelowID(ranFileRead, recordPosition, lenghPerLine, startID, startID);
			int endRecordNo = firstRecordNotBelowID(ranFileRead, recordPosition, lenghPerLine, Math.min(endID, pheader.NumOfSamples), endID);
				
			ranFileRead.close();
			
			return endRecordNo - startRecordNo;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Walks back from the record number while the record before holds an ID not below the ID. An ID is
	 * never below its record number, so from the ID's own record, or the last one, this gives the number
	 * of the first record whose ID is not below the ID.
	 */
	static int firstRecordNotBelowID(RandomAccessFile ranFileRead, long recordPosition, int lengthPerLine, int recordNo, int id)
			throws IOException
	{
		while(recordNo > 0)
		{
			ranFileRead.seek(recordPosition + (long)(recordNo - 1) * lengthPerLine);
			if(ranFileRead.readInt() < id)
			{
				break;
			}
			recordNo --;
		}
		return recordNo;
	}
	
	/**
	 * The numbers of the first and the last record whose IDs lie from startID to endID, or of all
	 * records if an ID is negative. The first is found by firstRecordNotBelowID from the start ID's record
	 * or the last one; the last walks back from the end ID's record, or the last one, while its ID is
	 * above endID.
	 */
	public static int[] recordRangeOfIDs(RandomAccessFile ranFileRead, long recordPosition, int lengthPerLine,
			int numOfSamples, int startID, int endID) throws IOException
	{
		if(startID < 0 || endID < 0)
		{
			return new int[] {0, numOfSamples - 1};
		}
		int startRecordNo = firstRecordNotBelowID(ranFileRead, recordPosition, lengthPerLine,
				Math.min(startID, numOfSamples - 1), startID);
		int endRecordNo = Math.min(endID, numOfSamples - 1);
		
		ranFileRead.seek(recordPosition + (long)endRecordNo * lengthPerLine);
		int recordID = ranFileRead.readInt();// It moves the pointer forward by 4.
		
		while(recordID > endID)
		{
			//Moves the pointer to the previous record.
			ranFileRead.seek(ranFileRead.getFilePointer() - 4 - lengthPerLine);
			recordID = ranFileRead.readInt();
			endRecordNo --;
		}
		return new int[] {startRecordNo, endRecordNo};
	}
	
	/**
	 * Query measurement records based on record number range, individual channels will be picked out.
	 * If chIDs are provided, then certain channel's measurement values will be returned in the order of the IDs.
	 * If chIDs are not provided, all values of all channels will be returned.
	 * If a record number is negative, the whole file is read.
	 * If failed, returns null.
	 * 
	 * @param pref the Pref of the record file
	 * @param chIDs indexes of channels whose values are to be returned, may be null
	 * @param recordStartNo first record number
	 * @param recordEndNo end record number
	 * @return ArrayList<MeasurementRecordLine>
	 */
	public ArrayList<NMeasurementRecordLine> queryMeasurementRecord(long pref, int chIDs[], 
			int recordStartNo, int recordEndNo)
	{
		try
		{
			File file = findRecordFile(pref);
			
			if(file == null)
			{
				return null;
			}

			NProtocolHeader pheader = readProtocolHeader(file);
			ArrayList<NMeasurementRecordLine> mRecordLines = new ArrayList<NMeasurementRecordLine>();
			byte[] byteDouble = new byte[8];
			byte[] byteInt = new byte[4];
			
			double values[] = new double[pheader.NumOfChannels];
			
			if(chIDs == null || chIDs.length <= 0)
			{
				// When no channels are given, all channels are returned in file order.
				chIDs = new int[pheader.NumOfChannels];
				
				for(int i = 0; i < pheader.NumOfChannels; i ++)
				{
					chIDs[i] = i;
				}
			}
			
			int channelSize = chIDs.length;
					
			for(int i = 0; i < channelSize; i ++)
			{
				// Out-of-range indexes are clamped to the last channel in the caller's array
				// itself, so the caller sees the changed values.
				if(chIDs[i] > pheader.NumOfChannels - 1)
				{
					chIDs[i] = pheader.NumOfChannels - 1;
				}
			}
			
			int startNo, endNo;

			if(recordStartNo >= 0 && recordEndNo >= 0)
			{
				// The start is clamped to the last record and the end, which is not read, to the
				// number of records. The end is raised to at least the start.
				startNo = Math.min(pheader.NumOfSamples - 1, recordStartNo);
				endNo = Math.min(pheader.NumOfSamples, recordEndNo);
				
				endNo = Math.max(startNo, endNo);
			}
			else// READ THE ENTIRE FILE
			{
				startNo = 0;
				endNo = pheader.NumOfSamples;
			}
			
			FileInputStream fileIn = new FileInputStream(file);
			FileChannel fileChannel = fileIn.getChannel();
			// Lines are read by index: record start + startNo * (4 + 8 * channels). For example,
			// with 3 channels and startNo 10 that is 6340 + 280 = 6620.
			fileChannel.position(POSITION_1ST_CHANNEL_HEADER + NChannelHeader.LENGTH * pheader.NumOfChannels + (long)startNo * (4 + 8 *pheader.NumOfChannels));
		
			// The loop stops before endNo, so that record is not returned and equal bounds return
			// an empty list.
			for(int i = startNo; i < endNo; i ++)
			{
				NMeasurementRecordLine mRecordLine = new NMeasurementRecordLine();
				
				//read out ID
				 fileIn.read(byteInt, 0, 4);
				 mRecordLine.ID = byteArrayToInt(byteInt);
				
				for(int j = 0; j < pheader.NumOfChannels; j ++)
				{
					 fileIn.read(byteDouble, 0, 8);
					 values[j] = byteArrayToDouble(byteDouble);
				}
				
				//Copy the values to MeasurementRecordLine record.
				mRecordLine.Values = new double[channelSize];
				
				for(int j = 0; j < channelSize; j ++)
				{
					mRecordLine.Values[j] = values[chIDs[j]];
				}
    			
    			mRecordLines.add(mRecordLine);
			}
			
			fileChannel.close();
			fileIn.close();
			
			return mRecordLines;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	public Hashtable<Long,ArrayList<Double>> queryMeasurementRecordByOneLineWithRecordID(long pref, int chIDs[], 
			int recordStartNo, int recordEndNo)
	{
		try
		{
			System.currentTimeMillis();
			File file = findRecordFile(pref);
			
			if(file == null)
			{
				return null;
			}

			NProtocolHeader pheader = readProtocolHeader(file);
			
			int startNo = recordStartNo;
			int endNo = recordEndNo; 
			
			if(chIDs == null || chIDs.length <= 0)
			{
				chIDs = new int[pheader.NumOfChannels];
				
				for(int i = 0; i < pheader.NumOfChannels; i ++)
				{
					chIDs[i] = i;
				}
			}
			
			int channelSize = chIDs.length;
					
			for(int i = 0; i < channelSize; i ++)
			{
				if(chIDs[i] > pheader.NumOfChannels - 1)
				{
					chIDs[i] = pheader.NumOfChannels - 1;
				}
			}
			
			int lengthPerLine = 4 + pheader.NumOfChannels * 8;
			byte[] byteIn = new byte[lengthPerLine];
			
			byte[] id = new byte[4];
			byte[] value = new byte[8];
			int valueID = 0;
			int index = 0;
			
			FileInputStream fIn = new FileInputStream(file);
			FileChannel fChan = fIn.getChannel();
			long startPosition = POSITION_1ST_CHANNEL_HEADER + NChannelHeader.LENGTH * pheader.NumOfChannels + startNo * (4 + 8 *pheader.NumOfChannels);
			fChan.position(startPosition);
			//values are kept per channel under the key Pref + channel index
			Hashtable th = new Hashtable<>();
			long hpref  = pheader.Pref;
			for(int in=0;in<channelSize;in++)
			{
				th.put(hpref + chIDs[in],new ArrayList<Double>());
			}
			ArrayList<Double> tmpAL = new ArrayList<>();
			long htIndex = 0;
			//then get multi-lines data
			int getNos = endNo - startNo;
			for(int readNo=0;readNo<getNos;readNo++)
			{
				// A short file ends the loop early and returns what was read.
				if(fIn.read(byteIn)==-1)
				{
					break;
				}

				index = 0;
				for(int j = 0; j < channelSize; j ++)
				{	
					htIndex = hpref + chIDs[j];
					if(th.get(htIndex)==null)
					{
						th.put(htIndex, new ArrayList<Double>());
					}
					tmpAL = (ArrayList<Double>)th.get(htIndex);
	
					// Each value is taken from the whole-line buffer at offset 4 + channel * 8, so
					// channels can be picked in any order.
					index = 4 + chIDs[j] * 8;									
					for(int jj=0;jj<8;jj++)
					{
						value[jj]= byteIn[index + jj];
					}
					
					double doubValue = byteArrayToDouble(value);
					tmpAL.add(doubValue);
				}
				
			}

			fChan.close();
			fIn.close();
			
			return th;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Query measurement records based on record ID range, individual channels will be picked out.
	 * If chIDs are provided, then certain channel's measurement values will be returned in the order of the IDs.
	 * If chIDs are not provided, all values of all channels will be returned.
	 * If failed, returns null.
	 * 
	 * @param pref the Pref of the record file
	 * @param chIDs indexes of channels whose values are to be returned, may be null
	 * @param recordStartID first record ID, inclusive.
	 * @param recordEndID last record ID, inclusive.
	 * @return ArrayList<MeasurementRecordLine>
	 */
	public ArrayList<NMeasurementRecordLine> queryMeasurementRecordByRecordID(long pref, int[] chIDs, 
			int recordStartID, int recordEndID)
	{
		try
		{
			File file = findRecordFile(pref);
			
			if(file == null)
			{
				return null;
			}

			NProtocolHeader pheader = readProtocolHeader(file);
			ArrayList<NMeasurementRecordLine> mRecordLines = new ArrayList<>();
			byte[] byteDouble = new byte[8];
			byte[] byteInt = new byte[4];
			
			double values[] = new double[pheader.NumOfChannels];
	
			if(chIDs == null || chIDs.length <= 0)
			{
				chIDs = new int[pheader.NumOfChannels];
				
				for(int i = 0; i < pheader.NumOfChannels; i ++)
				{
					chIDs[i] = i;
				}
			}
			
			int channelSize = chIDs.length;
					
			for(int i = 0; i < channelSize; i ++)
			{
				if(chIDs[i] > pheader.NumOfChannels - 1)
				{
					chIDs[i] = pheader.NumOfChannels - 1;
				}
			}
			
			int startID, endID;

			if(recordStartID >= 0 && recordEndID >= 0)
			{
				startID = recordStartID;
				endID = recordEndID;
			}
			else
			{
				startID = 0;
				
				// When either ID is negative, the end ID is derived from the end time: (end -
				// start) / sample period.
				endID = (int)((calculateEndTime(pref) - pheader.StartTime) / (pheader.SampleRate * pheader.SampleRateFactor));
			}

			if(recordEndID < endID && recordEndID > 0)
			{
    			endID = recordEndID;
			}
			
			// in case the endID < startID, e.g. the record file is empty
			if(endID < startID)
			{
				endID = startID;
			}
			
			FileInputStream fileIn = new FileInputStream(file);
			FileChannel fileChannel = fileIn.getChannel();
			fileChannel.position(POSITION_1ST_CHANNEL_HEADER + NChannelHeader.LENGTH * pheader.NumOfChannels);
			
			// The scan always starts at the first line and runs through NumOfSamples lines. It
			// stops once an ID passes endID, because IDs ascend.
			for(int i = 0; i < pheader.NumOfSamples; i ++)
			{
				NMeasurementRecordLine mRecordLine = new NMeasurementRecordLine();
				
				//read out ID
				 fileIn.read(byteInt, 0, 4);
				 mRecordLine.ID = byteArrayToInt(byteInt);
				
				for(int j = 0; j < pheader.NumOfChannels; j ++)
				{
					 fileIn.read(byteDouble, 0, 8);
					 values[j] = byteArrayToDouble(byteDouble);
				}
				
				// record IDs are ascending, so reading stops after the end ID
				if(mRecordLine.ID > endID)
				{
					break;
				}
				
				if(mRecordLine.ID >= startID)
				{
					//Copy the values to MeasurementRecordLine record.
					mRecordLine.Values = new double[channelSize];
					
					for(int j = 0; j < channelSize; j ++)
					{
						mRecordLine.Values[j] = values[chIDs[j]];
					}
	    			
					mRecordLines.add(mRecordLine);
				}
			}
			
			fileChannel.close();
			fileIn.close();
			
			return mRecordLines;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Read out all measurement records of all channels from a measurement record file.
	 * Use this function carefully because the measurement record file could be too big.
	 * If failed, returns an empty or partial array list.
	 * 
	 * @param pheader the protocol header of a file, which enables locating of the file
	 * 
	 * @return an array list of measurement record lines
	 */
	public static ArrayList<NMeasurementRecordLine> readAllMeasurementRecordLines(NProtocolHeader pheader)
	{
		ArrayList<NMeasurementRecordLine> mRecordLines = new ArrayList<>();
		
		try
		{
			File file = findRecordFile(pheader.Pref);
			
			if(file != null)
			{
				byte[] byteDouble = new byte[8];
				byte[] byteInt = new byte[4];
				
				FileInputStream fileIn = new FileInputStream(file);
				FileChannel fileChannel = fileIn.getChannel();
				
				// The records are assumed to follow the channel headers directly, as
				// createRecordFile lays them out. The stored record pointer is not consulted.
				fileChannel.position(POSITION_1ST_CHANNEL_HEADER + NChannelHeader.LENGTH * pheader.NumOfChannels);
				
				//read all records
				NMeasurementRecordLine mRecordLine;
				
				for(int i = 0; i < pheader.NumOfSamples; i ++)
				{
					mRecordLine = new NMeasurementRecordLine();
					
					//read out ID
					 fileIn.read(byteInt, 0, 4);
					 mRecordLine.ID = byteArrayToInt(byteInt);
					
					mRecordLine.Values = new double[pheader.NumOfChannels];
					
					for(int j = 0; j < mRecordLine.Values.length; j ++)
					{
						 fileIn.read(byteDouble, 0, 8);
						 mRecordLine.Values[j] = byteArrayToDouble(byteDouble);
					}
	    			
	    			mRecordLines.add(mRecordLine);
				}
				
				fileChannel.close();
				fileIn.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return mRecordLines;
	}

	/**
	 * @param pheader the protocol header of the file
	 * @param fileName is the file name within the database directory
	 * 
	 * @return an array list of measurement record lines
	 */
	public static ArrayList<NMeasurementRecordLine> readAllMeasurementRecordLines(NProtocolHeader pheader, String fileName)
	{
		ArrayList<NMeasurementRecordLine> mRecordLines = new ArrayList<>();
		
		try
		{
			File file = new File(myDirectory + fileName);
			
			if(file.exists())
			{
				byte[] byteDouble = new byte[8];
				byte[] byteInt = new byte[4];
				
				FileInputStream fileIn = new FileInputStream(file);
				FileChannel fileChannel = fileIn.getChannel();
				
				fileChannel.position(POSITION_1ST_CHANNEL_HEADER + NChannelHeader.LENGTH * pheader.NumOfChannels);
				
				//read all records
				NMeasurementRecordLine mRecordLine;
				
				for(int i = 0; i < pheader.NumOfSamples; i ++)
				{
					mRecordLine = new NMeasurementRecordLine();
					
					//read ID
					 fileIn.read(byteInt, 0, 4);
					 mRecordLine.ID = byteArrayToInt(byteInt);
					
					mRecordLine.Values = new double[pheader.NumOfChannels];
					
					for(int j = 0; j < mRecordLine.Values.length; j ++)
					{
						 fileIn.read(byteDouble, 0, 8);
						 mRecordLine.Values[j] = byteArrayToDouble(byteDouble);
					}
	    			
	    			mRecordLines.add(mRecordLine);
				}
				
				fileChannel.close();
				fileIn.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return mRecordLines;
	}
	
	/**
	 * Exports a measurement record file to an .xlsx workbook.
	 * Without shrinking, every line is written and a new sheet "sheet*" is started every 65535 lines.
	 * With shrinking, lines are averaged in groups so that the output fits in about 64000 lines.
	 */
    public int exportToExcel(long pref, String excelFileName, int startID, int endID, boolean shrinkData, boolean replaceExistingFile)
    {
    	FileOutputStream fileOut=null;
		SXSSFWorkbook workbook=null;
		FileInputStream fileIn=null;
    	
    	try
    	{	
    		File file = findRecordFile(pref);
    		
    		if(file == null)
    		{
    			return -7;
    		}
    		
    		if(!excelFileName.endsWith(".XLSX")&&!excelFileName.endsWith(".xlsx"))
    		{
    			excelFileName += ".xlsx";
    		}
    		
    		File targetFile = new File(excelFileName);
    		
    		if(targetFile.exists())
    		{
    			if(replaceExistingFile)
    			{
    				if(!targetFile.delete())
    				{
    					return -21;
    				}
    			}
    			else
    			{
    				return -5;
    			}
    		}
    		NProtocolHeader pheader = new NProtocolHeader();
    		
    		Date time = new Date();
    		ArrayList<NChannelHeader> chheaders = new ArrayList<>();
    		
	    	int page = 1;
	    	
	    	long stime;
	    	RandomAccessFile ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
	    	
	    	pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER);
	    	stime = pheader.StartTime;
	    	pheader.StopTime = calculateEndTime(pheader.Pref);
	    	
	    	//It is to be multiplied by ID to produce the date and time.
    		long timeDiffPerID = pheader.SampleRate * pheader.SampleRateFactor;
    		
	    	int lengthPerLine = 4 + pheader.NumOfChannels * 8;
	    	
	    	//Initialize the channel headers
	    	for(int i = 0; i < pheader.NumOfChannels; i ++)
	    	{
	    		NChannelHeader ch = new NChannelHeader();
	    		
	    		// Headers are read back to back from the current pointer, which readFromFile
	    		// leaves right after the protocol header. This relies on the channel headers
	    		// following it directly.
	    		ch.readFromFile(ranFileRead, ranFileRead.getFilePointer());
	    		chheaders.add(ch);
	    	}
	    	
	    	int chSize = chheaders.size();
	    	
	    	// -23 means the file has no channels. Other codes: -7 file not found, -5 target
	    	// exists, -21 target not deletable, -25 any exception.
	    	if(chSize == 0)
	    	{
	    		ranFileRead.close();
	    		
	    		return -23;
	    	}
	    	
	    	ranFileRead.seek(POSITION_RECORD_POSITION_POINTER);
			long recordStartPosition = ranFileRead.readLong();
	    	
			//compute recordNo
			int[] recordRange = recordRangeOfIDs(ranFileRead, recordStartPosition, lengthPerLine, pheader.NumOfSamples, startID, endID);
			int startRecordNo = recordRange[0];
			int endRecordNo = recordRange[1];
		
			ranFileRead.close();

    		fileOut = new FileOutputStream(targetFile);
	    	//keeps 1000 rows in memory
    		workbook = new SXSSFWorkbook(1000);
		    Sheet worksheet = workbook.createSheet("sheet1");
			worksheet.setDefaultColumnWidth(EXPORT_DEFAULT_COLUMN_WIDTH);
			  
			   
			String fontName="SansSerif";
			Font font = workbook.createFont();
			font.setFontName(fontName);
			font.setFontHeightInPoints((short)12);
			font.setBoldweight(Font.BOLDWEIGHT_BOLD);
			font.setColor((short)17);
			
			CellStyle cellStyleHeader= workbook.createCellStyle();
			cellStyleHeader.setFont(font);
			
			
			//printTitleStype
			Font font2 = workbook.createFont();
			font2.setBoldweight(Font.BOLDWEIGHT_BOLD);
			font2.setColor((short)8);
			
			CellStyle cellStyleTitle= workbook.createCellStyle();
			cellStyleTitle.setFont(font2);

			//printContentStyle
			CellStyle cellStyleContent= workbook.createCellStyle();
			cellStyleContent.setAlignment(CellStyle.ALIGN_RIGHT);
			
			//printDataStyle
			CellStyle dateCellStyle=workbook.createCellStyle();
			short df=workbook.createDataFormat().getFormat(SHORT_DATE_FORMAT_STYLE);
			dateCellStyle.setDataFormat(df);
				
			int rowNum = 0;
			int columnIndex = 0;
			new Date();
			Row row;
			Cell cell;
				
			//print header
			row = worksheet.createRow(rowNum);			
			cell = row.createCell(columnIndex);
			cell.setCellValue("S4A");
			cell.setCellStyle(cellStyleHeader);
				
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue("V1");
			cell.setCellStyle(cellStyleHeader);
				
			//print one blank line
			rowNum += 1;	
			columnIndex = 0;
			row = worksheet.createRow(rowNum);			
			cell = row.createCell(columnIndex);
			cell.setCellValue(" ");
			
			rowNum += 1;	
			columnIndex = 0;
			row = worksheet.createRow(rowNum);			
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_HEADER_DESC);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(pheader.getDescription());
			
			rowNum+=1;
			columnIndex = 0;
			row = worksheet.createRow(rowNum);			
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_HEADER_START_TIME);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex ++;
			cell = row.createCell(columnIndex);
			cell.setCellValue( DEFAULT_DATE_AND_TIME_FORMAT(pheader.StartTime));
			cell.setCellStyle(dateCellStyle);
			
			rowNum += 1;	
			columnIndex = 0;
			row = worksheet.createRow(rowNum);			
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_HEADER_END_TIME);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex ++;
			cell = row.createCell(columnIndex);
			cell.setCellValue( DEFAULT_DATE_AND_TIME_FORMAT(pheader.StopTime));
			cell.setCellStyle(dateCellStyle);
				
			rowNum += 1;	
			columnIndex = 0;
			row = worksheet.createRow(rowNum);		
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_HEADER_SAMPLE_RATE);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex ++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(pheader.SampleRate);
				
			rowNum++;
			columnIndex = 0;
			row = worksheet.createRow(rowNum);		
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_COUNT);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex ++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(pheader.NumOfChannels);

			rowNum++;
			columnIndex = 0;
			row = worksheet.createRow(rowNum);			
			cell = row.createCell(columnIndex);
			cell.setCellValue(" ");
			
			//Print channel info title
			rowNum+=1;
			columnIndex = 0;
			row = worksheet.createRow(rowNum);			
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_ITEM);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_CH_DESC);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_DEV_DESC);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_SUBDEV_DESC);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_SENSOR_DESC);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_UNIT);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_RESOLUTION);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_CH_ID);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_DEV_ID);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_SUBDEV_ID);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_SENSOR_ID);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_CH_CONFIG);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_CHANNEL_INFO_SLAVE_ADDR);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_DEVICE_TYPE);
			cell.setCellStyle(cellStyleTitle);
			
			columnIndex++;
			cell = row.createCell(columnIndex);
			cell.setCellValue("");
			cell.setCellStyle(cellStyleTitle);
			
			int index = 1;
			for(int i = 0; i < chheaders.size(); i ++)
			{
				NChannelHeader channel = chheaders.get(i);
				
				if(channel != null)
				{
					rowNum += 1;
					columnIndex=0;
					row = worksheet.createRow(rowNum);
					
					cell = row.createCell(columnIndex);
					cell.setCellValue(index);
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(channel.getDescription());
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(channel.deviceDescription);
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(channel.subDeviceDescription);
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(channel.sensorDescription);
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(channel.getUnitText());
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(channel.Resolution);
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(channel.channelID);
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(channel.DeviceID);
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(channel.subDeviceID);
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(channel.sensorID);
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(channel.channelConfig);
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(channel.slaveAddress);
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue(pheader.DeviceType);
					
					columnIndex+=1;
					cell = row.createCell(columnIndex);
					cell.setCellValue("");
					
					index++;
				}
			}//end for preexcel channel headers
			
			//print one blank line
			rowNum += 1;	
			columnIndex = 0;
			row = worksheet.createRow(rowNum);			
			cell = row.createCell(columnIndex);
			cell.setCellValue(" ");
			
			//print field
			rowNum += 1;	
			columnIndex = 0;
			row = worksheet.createRow(rowNum);	
			cell = row.createCell(columnIndex);
			cell.setCellValue(CSV_XLS_FILE_TIME);
			cell.setCellStyle(cellStyleTitle);
			
			String channelDesc = "";
			int[] resolutions = new int[chheaders.size()];
		
			int resolutionIndex = 0;
			//print Channel description
			for(int i = 0; i < chheaders.size(); i ++)
			{
				NChannelHeader channel = chheaders.get(i);
				
				if(channel != null)
				{	
					String name = channel.getDescription();
					name += "(" + channel.getUnitText() + ")";
					
					columnIndex++;
					cell = row.createCell(columnIndex);
					cell.setCellValue(name);
					cell.setCellStyle(cellStyleTitle);
					
					if(channel.Resolution < 0)
					{
						resolutions[resolutionIndex] = 0;
					}
					else
					{
						resolutions[resolutionIndex] = channel.Resolution;
					}
					
					resolutionIndex ++;
				}
			}
			rowNum+=1;

			//reset fileChannel to read again
			fileIn = new FileInputStream(file);
			FileChannel fileChannel = fileIn.getChannel();
	    
			byte[] byteDouble = new byte[8];
			byte[] byteInt = new byte[4];
	      
			for(int i = 0; i < chSize; i ++)
			{
				NChannelHeader chheader = chheaders.get(i);
				    
				int resolution = chheader.Resolution;
				String formatString = "0";
				    
				for(int ii = 0; ii < resolution; ii ++)
				{
					if( ii == 0)
						formatString = formatString + ".0";
					else
						formatString = formatString + "0";
				}
			}
	      
			int pageNumber = 1;
			
			// Detail output is used whenever both IDs are non-negative or shrinkData is false.
			// Averaging runs only for a negative ID with shrinkData set.
			if(startID >= 0 && endID >= 0 || (startID <= 0 || endID <= 0) && !shrinkData)
			{//form1 print all contentData,Detail data
				fileChannel.position(recordStartPosition + (long)startRecordNo * lengthPerLine);
				
					for(int i = startRecordNo; i <= endRecordNo; i ++)
					{
						// The first sheet continues after the header rows. Each later sheet holds
						// 65535 data rows, starting from row 0 without headers.
						if((i-startRecordNo)!=0&&(i-startRecordNo)%65535==0)
						{
							worksheet = workbook.createSheet("sheet"+ ++pageNumber);
							
							System.out.println("current page="+pageNumber);
							
							worksheet.setDefaultColumnWidth(EXPORT_DEFAULT_COLUMN_WIDTH);
							rowNum=0;
						}
						
						row = worksheet.createRow(rowNum);
						
						//start data
						fileIn.read(byteInt, 0, 4);
						int id = byteArrayToInt(byteInt);
						
						cell = row.createCell(0);
						cell.setCellValue(DEFAULT_DATE_AND_TIME_FORMAT(stime +timeDiffPerID * id));
						cell.setCellStyle(dateCellStyle);
						
						//Put the datas
						for(int j = 0; j < chSize; j ++)
						{
							fileIn.read(byteDouble, 0, 8);
							double value = byteArrayToDouble(byteDouble);
							cell = row.createCell(j+1);
							// The value is rounded to the channel's decimals. Locales that format
							// with a decimal comma are turned back into a dot so parseDouble
							// accepts the text.
							String valueString= String.format("%."+resolutions[j]+"f", value);
							if(valueString!=null)
							{
								valueString = valueString.replaceAll(",", ".");
								cell.setCellValue(Double.parseDouble(valueString));
							}
							else
							{
								cell.setCellValue(INVALID_MEASUREMENT_VALUE);
							}
						}
		
						rowNum ++;
					}//end for print content Data
			
				}
			else
			{//form2 print all contentData average
				
				System.err.println("startid = "+startID+ " | endID="+endID+" |shrinkData="+shrinkData);
				
				// Averaging groups are step records long, rounded up so that the output fits in
				// 64000 lines. For example, 130000 samples gives 2.03 + 0.9999, which truncates to
				// 3. 64000 samples gives 1.
				int step = (int)(pheader.NumOfSamples / (float)(MAX_EXCEL_LINES_ALLOWED) + 0.9999);
				double[] sums = new double[chSize];
				int[] numOfValidRecord=new int[chSize];
				
				//Prints out the record line by line.
				fileChannel.position(recordStartPosition + (long)startRecordNo * lengthPerLine);
				
				for(int i = startRecordNo; i <= endRecordNo; i += step)
				{
					row = worksheet.createRow(rowNum);
									
					//write id and group step id
					fileIn.read(byteInt, 0, 4);
					int id = byteArrayToInt(byteInt);
					
					time.setTime(stime +timeDiffPerID * id);
					
					cell = row.createCell(0);
					cell.setCellValue(DEFAULT_DATE_AND_TIME_FORMAT(stime +timeDiffPerID * id));
					cell.setCellStyle(dateCellStyle);
					
					//first record of the group
					for(int j = 0; j < chSize; j ++)
					{
						// Each group starts out counting all step values as valid. Every sentinel
						// reduces the count and is left out of the sum.
						numOfValidRecord[j] = step;
						fileIn.read(byteDouble, 0, 8);
						double value = byteArrayToDouble(byteDouble);
							
						if((value != CSMDF.INVALID_MEASUREMENT_VALUE)&&(value != CSMDF.OVERANGE_MEASUREMENT_VALUE)
								&&(value != CSMDF.SENSOR_CHANGE_VALUE)&&(value != CSMDF.UNIT_CHANGE_VALUE))
						{
							sums[j] = value;
						}
						else
						{
							sums[j] = 0;
							numOfValidRecord[j] --;
						}
					}//end 1st for all channel values
	
		
					//Read the rest records of the group
						for(int k = 1; k < step; k ++)
						{
							fileIn.read(byteInt, 0, 4);
			
							for(int j = 0; j < chSize; j ++)
							{
								fileIn.read(byteDouble, 0, 8);
								double value = byteArrayToDouble(byteDouble);
							
								if((value != CSMDF.INVALID_MEASUREMENT_VALUE)&&(value != CSMDF.OVERANGE_MEASUREMENT_VALUE)
										&&(value != CSMDF.SENSOR_CHANGE_VALUE)&&(value != CSMDF.UNIT_CHANGE_VALUE))
								{
									sums[j] += value;
								}
								else
								{
									numOfValidRecord[j] --;
								}
							}//end loop for all channel values
			
						}//end for block processing
						
						for(int j = 0; j < chSize; j ++)
						{
							cell = row.createCell(j + 1);
							// A group with no valid values is written as -9999.
							if(numOfValidRecord[j]>0)
							{
								String valueString= String.format("%."+resolutions[j]+"f", sums[j] / numOfValidRecord[j]);
								if(valueString!=null)
								{
									valueString = valueString.replaceAll(",", ".");
									cell.setCellValue(Double.parseDouble(valueString));
								}
								else
								{
									cell.setCellValue(INVALID_MEASUREMENT_VALUE);
								}
							}
							else
							{  
								cell.setCellValue(INVALID_MEASUREMENT_VALUE);
							}
						}
						rowNum++;
						
				}//end for block
			}//end print average
			
			fileIn.close();
			workbook.write(fileOut);

			if(fileOut!=null)
			{
				fileOut.flush();
				fileOut.close();
			}
			if(workbook!=null)
			{
				workbook.dispose();
			}
			
			return 0;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		if(fileIn!=null)
    		{
    			try
    			{
    				fileIn.close();
    			}
    			catch(IOException e)
    			{
    			}
    		}
    		return -25;
    	}	
    	
    }
    
    public int exportPHeaderToExcel(long pref, String excelFileName, int startID, int endID, boolean shrinkData, boolean replaceExistingFile,boolean isBigFile)
    {
    	return exportToExcel(pref,excelFileName,startID,endID,shrinkData,replaceExistingFile);
    }
    
    public int exportPHeaderToSingleFile(long[] prefs, String fileName)
    {
    	return -1;
    }
    
    /**
     * It formats the time to "%td-%tm-%tY %tH-%tM-%tS", e.g. "27-02-2009 16-18-14".
     * 
     * @param timeMillie
     * @return an empty string for exception
     */
    public static String FormatDateTime( long timeMillie)
    {
    	// The result has no ':' so it can be part of a file name. An exception gives an empty
    	// string.
    	try
    	{
    		Timestamp time = new Timestamp(timeMillie);
    		
    		return String.format("%td-%tm-%tY %tH-%tM-%tS", time, time, time, time, time,time);
    	}
    	catch(Exception ex)
    	{
    		return "";
    	}
    }
    
	public boolean isOpened()
	{
		return opened;
	}
	
	
	/** It always returns true.
	 */
	public boolean compactDatabase()
	{
		return true;
	}
	
	public String getVersionInfo()
	{
		return VERSION_INFO;
	}
	
	protected boolean createDatabaseFile(String dir)
	{
		return false;
	}
	
	
	public boolean shutDown()
	{
		return true;
	}

	/**
	 * Big-endian to match RandomAccessFile.writeDouble and byteArrayToDouble. A record line is
	 * this 4-byte ID followed by one 8-byte double per channel.
	 */
	public static byte[] doubleToByteArray(double dValue)
	{
		byte[] byteArray = new byte[8];
		
		ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
		byteBuf.order(ByteOrder.BIG_ENDIAN);
		
		DoubleBuffer doubleBuf = byteBuf.asDoubleBuffer();
		
		doubleBuf.put(dValue);
	
		return byteArray;
	}
	
	/**
	 * Big-endian, the same byte order RandomAccessFile.writeInt uses. Lines appended through this
	 * helper and through addMeasurementRecords therefore read back the same way.
	 */
	public static byte [] intToByteArray(int intValue) 
	{
		byte [] bt = new byte [4];
		
		bt[0] = (byte)((intValue & 0xff000000) >> 24);
		bt[1] = (byte)((intValue & 0x00ff0000) >> 16);
		bt[2] = (byte)((intValue & 0x0000ff00) >> 8);
		bt[3] = (byte)(intValue & 0x000000ff);
		return bt;
	}
	
	public static int byteArrayToInt(byte[] byteArray)
	{
		ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
		byteBuf.order(ByteOrder.BIG_ENDIAN);
		IntBuffer intBuf = byteBuf.asIntBuffer();
		int iValue = intBuf.get();
		
		return iValue;
	}

	public static double byteArrayToDouble(byte[] byteArray)
	{
		ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
		byteBuf.order(ByteOrder.BIG_ENDIAN);
		DoubleBuffer doubleBuf = byteBuf.asDoubleBuffer();
		double dValue = doubleBuf.get();
		
		byteBuf.clear();
		
		return dValue;
	}
	
	public static long byteArrayToLong(byte[] byteArray)
	{
		ByteBuffer byteBuf = ByteBuffer.wrap(byteArray);
		byteBuf.order(ByteOrder.BIG_ENDIAN);
		LongBuffer longBuf = byteBuf.asLongBuffer();
		long lValue = longBuf.get();
		
		return lValue;
	}
	
	//DEFAULT format settings----------------------------------------------------------------
	
	/**
	 * @param timeMilli: long integer of time in millis.
	 * @return
	 */
	public static String DEFAULT_DATE_FORMAT(long timeMilli)
	{
		try
		{
			Timestamp time = new Timestamp(timeMilli);
			
			String date = String.format("%td.%tm.%tY", time, time, time);
			
			if(date == null)
			{
				return "Failed";
			}
			else
			{
				return date; 
			}
		}
		catch (Exception ex)
		{
			return "Failed";
		}
	}
	
	/**
	 * It returns a default description for CS2390. The format it produces is "CS2390 9CH 26.07.2010 08:15:32".
	 * 
	 * @param channelCount count of available channels
	 * @param timeMilli, long integer of time in millis
	 * @return it returns "Invalid Name" if an exception is caught
	 */
	public static String DEDAULT_CS2390_PHEADER_DESCRIPTION_FORMAT(int channelCount, long timeMilli)
	{
		try
		{
			Timestamp time = new Timestamp(timeMilli);
			
			return String.format("CS2390 %dCH %td.%tm.%tY %tH:%tM:%tS", channelCount, time, time, time, time, time, time);
		}
		catch (Exception ex)
		{
			return "Invalid Name";
		}
	}
	
	public static String DEFAULT_TIME_FORMAT(long timeMilli)
	{
		try
		{
			Timestamp time = new Timestamp(timeMilli);
			String gtime = String.format("%tH:%tM:%tS", time, time, time);
			
			if(gtime == null)
			{
				return "Failed";
			}
			else
			{
				return gtime; 
			}
		}
		catch (Exception ex)
		{
			return "Failed";
		}
	}
	
	public static String DEFAULT_DATE_AND_TIME_FORMAT(long timeMilli)
	{
		return DEFAULT_DATE_FORMAT(timeMilli) + " " + DEFAULT_TIME_FORMAT(timeMilli);
	}
	
	/**
	 * Exports a measurement record file to .xls. When the lines exceed the limit of one file, which depends on the
	 * number of channels, the rest is written into further files named "<name>-<n>.xls".
	 */
	public int exportBigPHeaderToExcel(long pref, String excelFileName, int startID, int endID, boolean shrinkData, boolean replaceExistingFile)
    {
    	try
    	{	
    		File file = findRecordFile(pref);
    		
    		if(file == null)
    		{
    			return -7;
    		}
    		
    		if(!excelFileName.endsWith(".XLS")&&!excelFileName.endsWith(".xls"))
    		{
    			excelFileName += ".xls";
    		}
    		
    		File targetFile = new File(excelFileName);
    		
    		if(targetFile.exists())
    		{
    			if(replaceExistingFile)
    			{
    				if(!targetFile.delete())
    				{
    					return -21;
    				}
    			}
    			else
    			{
    				return -5;
    			}
    		}
    		NProtocolHeader pheader = new NProtocolHeader();
    		int row = 0;
    		
    		Date time = new Date();
    		ArrayList<NChannelHeader> chheaders = new ArrayList<>();
    		
	    	int page = 1;
	    	ArrayList<File> tmpFileList = new ArrayList<>();
	    	tmpFileList.add(targetFile);
	    	
	    	long stime;
	    	RandomAccessFile ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
	    	
	    	pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER);
	    	stime = pheader.StartTime;
	    	pheader.StopTime = calculateEndTime(pheader.Pref);
	    	
	    	//It is to be multiplied by ID to produce the date and time.
    		long timeDiffPerID = pheader.SampleRate * pheader.SampleRateFactor;
    		
	    	int lengthPerLine = 4 + pheader.NumOfChannels * 8;
			
	    	//Initialize the channel headers
	    	for(int i = 0; i < pheader.NumOfChannels; i ++)
	    	{
	    		NChannelHeader ch = new NChannelHeader();
	    		
	    		ch.readFromFile(ranFileRead, ranFileRead.getFilePointer());
	    		chheaders.add(ch);
	    	}
	    	
	    	int chSize = chheaders.size();
	    	
	    	if(chSize == 0)
	    	{
	    		ranFileRead.close();
	    		
	    		return -23;
	    	}
	    	
	    	ranFileRead.seek(POSITION_RECORD_POSITION_POINTER);
			long recordStartPosition = ranFileRead.readLong();
	    	
			//compute recordNo
			int[] recordRange = recordRangeOfIDs(ranFileRead, recordStartPosition, lengthPerLine, pheader.NumOfSamples, startID, endID);
			int startRecordNo = recordRange[0];
			int endRecordNo = recordRange[1];
		
			ranFileRead.close();
			
			//Calculate lines for every excel file
			long onefilelines = 600000 / chSize;
			
			if(64 < pheader.NumOfChannels)
			{
				onefilelines = 1000;
			}
			if(64 >= pheader.NumOfChannels && pheader.NumOfChannels > 32)
			{
				onefilelines = 5000;
			}
			if(32 >= pheader.NumOfChannels && pheader.NumOfChannels >= 8)
			{
				onefilelines = 10000;
			}
			if(pheader.NumOfChannels <= 7)
			{
				onefilelines = 30000;
			}
			if(pheader.NumOfChannels <= 4)
			{
				onefilelines = 40000;
			}
			if(onefilelines > 63998)
			{
				onefilelines = 64000;
			}
			
			WritableWorkbook workbook = Workbook.createWorkbook(targetFile);
		    DateFormat customDateFormat = new DateFormat ("dd.MM.yyyy HH:mm:ss");
		    WritableCellFormat dateFormat = new WritableCellFormat (customDateFormat);
		    
		    WritableFont font = new WritableFont(WritableFont.createFont("SansSerif"),12,
		    		WritableFont.BOLD,false,UnderlineStyle.NO_UNDERLINE,Colour.GREEN);
		    WritableCellFormat headerFormat = new WritableCellFormat(font);
		    
		    font = new WritableFont(WritableFont.createFont("SansSerif"),10,
		    		WritableFont.BOLD);
		    WritableCellFormat titleFormat = new WritableCellFormat(font);
		    
		    String sheetName = pheader.getDescription();
		    if(sheetName.length()>EXCEL_SHEET_NAME_LENGTH)
		    {
		    	sheetName = sheetName.substring(0, EXCEL_SHEET_NAME_LENGTH);
		    }
			
			WritableSheet sheet = workbook.createSheet(sheetName, page);
			SheetSettings sheetSetting = sheet.getSettings();
			sheetSetting.setDefaultColumnWidth(EXPORT_DEFAULT_COLUMN_WIDTH);
			Label label;
			
			if(LicenseConst.EXPORTEXCEL_SOFTWARENAME!=null&&!"".equals(LicenseConst.EXPORTEXCEL_SOFTWARENAME))
			{
				label = new Label(0, row,LicenseConst.EXPORTEXCEL_SOFTWARENAME , headerFormat);
			    sheet.addCell(label);
			}
			else
			{
			    Label label1 = new Label(0, row,"CSSoft" , headerFormat);
			    sheet.addCell(label1);
			}
			
			label = new Label(1, row,SOFTWARE_VERSION_INFO , headerFormat);
		    sheet.addCell(label);
			
		    row+=2;
			label = new Label(0, row,CSV_XLS_FILE_HEADER_DESC , titleFormat);
		    sheet.addCell(label);
		    label = new Label(1, row,pheader.getDescription());
		    sheet.addCell(label);
		    row+=1;
		    label = new Label(0, row,CSV_XLS_FILE_HEADER_START_TIME , titleFormat);
		    sheet.addCell(label);
		    label = new Label(1, row,DEFAULT_DATE_AND_TIME_FORMAT(pheader.StartTime));
		    sheet.addCell(label);
		    row+=1;
		    if(pheader.StopTime!=0)
		    {
			    label = new Label(0, row,CSV_XLS_FILE_HEADER_END_TIME , titleFormat);
			    sheet.addCell(label);
			    label = new Label(1, row,DEFAULT_DATE_AND_TIME_FORMAT(pheader.StopTime));
			    sheet.addCell(label);
			    row+=1;
		    }
		    label = new Label(0, row,CSV_XLS_FILE_HEADER_SAMPLE_RATE , titleFormat);
		    sheet.addCell(label);
		    label = new Label(1, row,(pheader.SampleRate * pheader.SampleRateFactor )/1000+"");
		    sheet.addCell(label);
		    
		    row+=1;
		    
		    row+=2;
		    label = new Label(0, row,CSV_XLS_FILE_TIME , titleFormat);
		    sheet.addCell(label);
		    for(int i = 0; i < chSize; i ++)
			{
				//Here is exporting series names
				NChannelHeader chheader = chheaders.get(i);	    		
	    		String name = chheader.getDescription();
	    		name += "(" + chheader.getUnitText() + ")";
	    		label = new Label(i+1, row,name, titleFormat);
			    sheet.addCell(label);
			}//end for preheader
			
		    row+=1;
			WritableCellFormat[] floatFormats = new WritableCellFormat[chSize];
			//reset fileChannel to read again
			FileInputStream fileIn = new FileInputStream(file);
			FileChannel fileChannel = fileIn.getChannel();
			byte[] byteDouble = new byte[8];
			byte[] byteInt = new byte[4];
			int recordRow = row;
	    
			//Creates float value format
			for(int i = 0; i < chSize; i ++)
			{
				NChannelHeader chheader = chheaders.get(i);
				    
				int resolution = chheader.Resolution;
				String formatString = "0";
				    
				for(int ii = 0; ii < resolution; ii ++)
				{
					if( ii == 0)
						formatString = formatString + ".0";
					else
						formatString = formatString + "0";
				}
				floatFormats[i] = new WritableCellFormat(new NumberFormat(formatString));
			}
			
			// Every start and end combination reaches this branch, so shrinkData is not used here.
			if(startID >= 0 && endID >= 0 || startID <= 0 || endID <= 0)
			{
				fileChannel.position(recordStartPosition + (long)startRecordNo * lengthPerLine);
				int filesize = tmpFileList.size();
				int tmprowsize = 0;
				// The start time is cut to whole seconds, so cell times show no leftover
				// milliseconds.
				stime = stime / 1000 * 1000;
				
				for(int i = startRecordNo; i <= endRecordNo; i ++)
				{
					if(recordRow < onefilelines)
					{
						fileIn.read(byteInt, 0, 4);
						int id = byteArrayToInt(byteInt);
						time.setTime(stime +timeDiffPerID * id);
						DateTime dateTime = new DateTime(0, recordRow, time, dateFormat);
						sheet.addCell(dateTime);
						
						for(int j = 0; j < chSize; j ++)
						{
							fileIn.read(byteDouble, 0, 8);
							double value = byteArrayToDouble(byteDouble);
							jxl.write.Number number = new jxl.write.Number(j + 1, recordRow, value, floatFormats[j]);
							sheet.addCell(number);
						}
					}
					else
					{
						fileIn.read(byteInt, 0, 4);
						int id = byteArrayToInt(byteInt);
						time.setTime(stime +timeDiffPerID * id);
						
						//the current file is full, continue in a new file
						if(recordRow / onefilelines == filesize)
						{
							workbook.write();
							workbook.close();
							workbook = null;
							tmprowsize = 0;
							// The name is the target without ".xls" plus "-<n>.xls", with n the
							// number of files made so far.
							File tmpTargetFile = new File(excelFileName.substring(0, excelFileName.length() - 4) + "-" + filesize + ".xls");
							tmpFileList.add(tmpTargetFile);
							filesize = tmpFileList.size();
							workbook = Workbook.createWorkbook(tmpTargetFile);
							customDateFormat = new DateFormat ("dd.MM.yyyy HH:mm:ss");
							dateFormat = new WritableCellFormat (customDateFormat);
							font = new WritableFont(WritableFont.createFont("SansSerif"),12,
									WritableFont.BOLD,false,UnderlineStyle.NO_UNDERLINE,Colour.GREEN);
							headerFormat = new WritableCellFormat(font);
							font = new WritableFont(WritableFont.createFont("SansSerif"),10,
									WritableFont.BOLD);
							titleFormat = new WritableCellFormat(font);
							sheet = workbook.createSheet(sheetName, page);
							sheetSetting = sheet.getSettings();
							sheetSetting.setDefaultColumnWidth(EXPORT_DEFAULT_COLUMN_WIDTH);
							
							if(LicenseConst.EXPORTEXCEL_SOFTWARENAME!=null&&!"".equals(LicenseConst.EXPORTEXCEL_SOFTWARENAME))
							{
								label = new Label(0, tmprowsize,LicenseConst.EXPORTEXCEL_SOFTWARENAME , headerFormat);
								sheet.addCell(label);
							}
							else
							{
								label = new Label(0, tmprowsize,"CSSoft" , headerFormat);
								sheet.addCell(label);
							}
							
							label = new Label(1, tmprowsize,SOFTWARE_VERSION_INFO , headerFormat);
							sheet.addCell(label);
							tmprowsize+=2;
							label = new Label(0, tmprowsize,CSV_XLS_FILE_HEADER_DESC , titleFormat);
							sheet.addCell(label);
							label = new Label(1, tmprowsize,pheader.getDescription());
							sheet.addCell(label);
							tmprowsize+=1;
							label = new Label(0, tmprowsize,CSV_XLS_FILE_HEADER_START_TIME , titleFormat);
							sheet.addCell(label);
							label = new Label(1, tmprowsize,DEFAULT_DATE_AND_TIME_FORMAT(pheader.StartTime));
							sheet.addCell(label);
							tmprowsize+=1;
							if(pheader.StopTime!=0)
							{
								label = new Label(0, tmprowsize,CSV_XLS_FILE_HEADER_END_TIME , titleFormat);
								sheet.addCell(label);
								label = new Label(1, tmprowsize,DEFAULT_DATE_AND_TIME_FORMAT(pheader.StopTime));
								sheet.addCell(label);
								tmprowsize+=1;
							}
							label = new Label(0, tmprowsize,CSV_XLS_FILE_HEADER_SAMPLE_RATE , titleFormat);
							sheet.addCell(label);
							label = new Label(1, tmprowsize,(pheader.SampleRate * pheader.SampleRateFactor )/1000+"");
							sheet.addCell(label);
							tmprowsize+=1;
							
							for(int k = 0; k < chSize; k ++)
							{
								NChannelHeader chheader = chheaders.get(k);
								
								int resolution = chheader.Resolution;
								String formatString = "0";
								
								for(int ii = 0; ii < resolution; ii ++)
								{
									if( ii == 0)
										formatString = formatString + ".0";
									else
										formatString = formatString + "0";
								}
								floatFormats[k] = new WritableCellFormat(new NumberFormat(formatString));
							}
							
							tmprowsize+=2;
							label = new Label(0, tmprowsize,CSV_XLS_FILE_TIME , titleFormat);
							sheet.addCell(label);
							for(int ii = 0; ii < chSize; ii ++)
							{
								NChannelHeader chheader = chheaders.get(ii);
								String name = chheader.getDescription();
								name += "(" + chheader.getUnitText() + ")";
								label = new Label(ii+1, tmprowsize,name, titleFormat);
								sheet.addCell(label);
							}
							tmprowsize+=1;
						}
						
						DateTime dateTime = new DateTime(0, tmprowsize, time, dateFormat);
						sheet.addCell(dateTime);
						
						for(int j = 0; j < chSize; j ++)
						{
							fileIn.read(byteDouble, 0, 8);
							double value = byteArrayToDouble(byteDouble);
							jxl.write.Number number = new jxl.write.Number(j + 1, tmprowsize, value, floatFormats[j]);
							sheet.addCell(number);
						}
						tmprowsize++;
					}
					recordRow++;
				}
			}
		 
			fileIn.close();
			workbook.write();
			workbook.close();
			if(tmpFileList.size() > 1)
			{
			}
		    
		    return 0;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		return -25;
    	}
    }

	public int createRecordFileByFileName(String fileName, NProtocolHeader pheader,
			ArrayList<NChannelHeader> chheaders, boolean overwriteExisting) {
		if(pheader == null || chheaders == null || chheaders.size() != pheader.NumOfChannels)
		{
			return -3;
		}
		
		//check channel headers' validities
		for(NChannelHeader chheader : chheaders)
		{
			if(chheader == null)
			{
				return -3;
			}
		}
		
		try
		{	
			// The name is used as given after character replacement, with no time or random
			// suffix. Only overwriteExisting decides what happens to a file of the same name.
			pheader.Pref = pheader.StartTime * 100 + (int) (100 * Math.random());
			System.out.println("CSMDF/createRecordFileByFileName pheader.Pref="+pheader.Pref);
			//validate the name which would be the file name
			StringBuffer strtmp = new StringBuffer(fileName);
			
			if(strtmp!=null)
			{	
				for(int i=0;i<strtmp.length();i++)
				{
					char tmp = strtmp.charAt(i);
					String stmp = String.valueOf(tmp);
					boolean isfilename = isFileName(stmp);
					if(!isfilename)
					{
						strtmp.deleteCharAt(i);
						strtmp.insert(i, "_");
					}
				}
				fileName = strtmp.toString();					
			}
			logger.log(Level.INFO, "CSMDF/createRecordFileByFileName fileName="+fileName);
			
			File file = new File( myDirectory + fileName + "." + FILE_EXTENSION);
			
			//the file is already there
			if(file.exists())
			{
				if(overwriteExisting)
				{
					if(!file.delete())
					{
						return -9;
					}
				}
				else
				{
					return -5;
				}
			}
			
			if(!file.createNewFile())
			{
				return -11;
			}
			
			RandomAccessFile ranFile =  new RandomAccessFile(file, RANDOM_FILE_ACCESS_MODE);
			
			//write version information
			if(!writeFileInformation(ranFile, POSITION_1ST_CHANNEL_HEADER + chheaders.size() * NChannelHeader.LENGTH))
			{
				return -13;
			}
			
			//write protocol header
			if(!pheader.writeIntoFile(ranFile, POSITION_PROTOCOL_HEADER,file.getName()))
			{
				return -13;
			}
			
			//write channel headers one after another
			ranFile.seek(POSITION_1ST_CHANNEL_HEADER);
			for(int i = 0; i < chheaders.size(); i ++)
			{
				NChannelHeader chheader = chheaders.get(i);
				chheader.Pref = pheader.Pref;
				
				//write a channel header
				if(!chheader.writeIntoFileC(ranFile))
				{
					return -13;
				}
			}
			
			ranFile.close();
			
			return 0;
		}
		catch (Exception ex)
		{
			return -1;
		}
	}
	
	/**
	 * The file starts with a 4-byte version int, the identifier as 2-byte chars (5 × 2 = 10) and
	 * an 8-byte creation time, ending at byte 22. The record position pointer sits at 26 and the
	 * protocol header at 34. This formula gives 8 + 10 + 8 + 8 = 34, so changing FILE_IDENTIFIER
	 * moves every later offset.
	 */
	public static final long POSITION_PROTOCOL_HEADER = 8 + CSMDF.FILE_IDENTIFIER.length() * 2 + 8 + 8;
	
	/**
	 * The absolute position of the variable that records the beginning position of records.
	 * The value is POSITION_PROTOCOL_HEADER - 8.
	 */
	public static final long POSITION_RECORD_POSITION_POINTER = POSITION_PROTOCOL_HEADER - 8;
	
	/**
	 * The absolute position of the first channel header.
	 */
	public static final long POSITION_1ST_CHANNEL_HEADER = POSITION_PROTOCOL_HEADER + 3552L;
	

	
	public static final double INVALID_MEASUREMENT_VALUE = -9999.;
	
	public static final double OVERANGE_MEASUREMENT_VALUE = -8888.;
	
	public static final double SENSOR_CHANGE_VALUE = -8887.;
	
	public static final double UNIT_CHANGE_VALUE = -8886.;
	
	/**
	 * The default record file name used if the user doesn't provide a record file name.
	 */
	public static final String DEFAULT_RECORD_FILE_NAME = "Record File ";
	
	/**
	 * The maximum number of lines written when data is shrunk.
	 * */
	public static final int MAX_EXCEL_LINES_ALLOWED = 64000;
	
	public static final int EXPORT_DEFAULT_COLUMN_WIDTH = 20;
	
	/**
	 * Sheet names longer than this are cut.
	 */
	public static final int EXCEL_SHEET_NAME_LENGTH = 31;
	
	public static final int EXCEL_PERFORM_WRITE_ACTION_LINE_NUMBER = 5000;  
	
	public static final long ONE_SECOND_MILLS = 1000;
	public static final long ONE_MINUTE_MILLS = 60 * ONE_SECOND_MILLS;
	public static final long ONE_HOUR_MILLS = 60 * ONE_MINUTE_MILLS;
	public static final long ONE_DAY_MILLS = 24 * ONE_HOUR_MILLS;
	/**
	 * A month is taken as 30 days.
	 */
	public static long ONE_MONTH_MILLS = 30 * ONE_DAY_MILLS;
	
	private transient Logger logger = LicenseConst.getLogger();
	
	/**
	 * The path that the program is running in.
	 */
	private static String runningDirectory;
	
	/**
	 * The database file's location on computer.
	 */
	protected static String myDirectory = "";
	
	/**
	 * It indicates whether the database has been opened.
	 */
	private boolean opened = false;
	public final static String SOFTWARE_VERSION_INFO = "V2";

	public int exportPHeaderToCSV(long pref, String excelFileName, int startID, int endID, boolean shrinkData,
			boolean replaceExistingFile) {
		try
    	{	
    		File file = findRecordFile(pref);
    		if(file == null)
    		{
    			return -7;
    		}
    		if(!excelFileName.endsWith(".csv")&&!excelFileName.endsWith(".CSV"))
    		{
    			excelFileName += ".csv";
    		}
    		File targetFile = new File(excelFileName);
    		if(targetFile.exists())
    		{
    			if(replaceExistingFile)
    			{
    				if(!targetFile.delete())
    				{
    					return -21;
    				}
    			}
    			else
    			{
    				return -5;
    			}
    		}
    		NProtocolHeader pheader = new NProtocolHeader();
    		int row = 0;
    		
    		new Date();
    		ArrayList<NChannelHeader> chheaders = new ArrayList<>();
	    	
	    	long stime;
	    	RandomAccessFile ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
	    	
	    	pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER);
	    	stime = pheader.StartTime;
	    	pheader.StopTime = calculateEndTime(pheader.Pref);
	    	
	    	//It is to be multiplied by ID to produce the date and time.
    		long timeDiffPerID = pheader.SampleRate * pheader.SampleRateFactor;
    		
	    	int lengthPerLine = 4 + pheader.NumOfChannels * 8;
	    	
	    	//Initialize the channel headers
	    	for(int i = 0; i < pheader.NumOfChannels; i ++)
	    	{
	    		NChannelHeader ch = new NChannelHeader();
	    		
	    		ch.readFromFile(ranFileRead, ranFileRead.getFilePointer());
	    		chheaders.add(ch);
	    	}
	    	
	    	int chSize = chheaders.size();
	    	
	    	if(chSize == 0)
	    	{
	    		ranFileRead.close();
	    		return -23;
	    	}
	    	
	    	ranFileRead.seek(POSITION_RECORD_POSITION_POINTER);
			long recordStartPosition = ranFileRead.readLong();
	    	
			//compute recordNo
			int[] recordRange = recordRangeOfIDs(ranFileRead, recordStartPosition, lengthPerLine, pheader.NumOfSamples, startID, endID);
			int startRecordNo = recordRange[0];
			int endRecordNo = recordRange[1];
		
			ranFileRead.close();

            FileOutputStream csvFileOut = new FileOutputStream(targetFile);
            OutputStreamWriter csvFileOutWriter =  new OutputStreamWriter(csvFileOut);
            BufferedWriter csvFileBufWriter = new BufferedWriter(csvFileOutWriter);
            String changedOneLine = "\r\n";
            
            String softwareName ="";
            if(LicenseConst.EXPORTEXCEL_SOFTWARENAME!=null&&!"".equals(LicenseConst.EXPORTEXCEL_SOFTWARENAME))
            {
            	softwareName = LicenseConst.EXPORTEXCEL_SOFTWARENAME;
            }
			else
			{
				softwareName = "CSSoft";
			}
            csvFileBufWriter.write(softwareName+","+SOFTWARE_VERSION_INFO+changedOneLine);
            csvFileBufWriter.write(changedOneLine);
                       
            csvFileBufWriter.write(CSV_XLS_FILE_HEADER_DESC+","+pheader.getDescription()+","+changedOneLine);
            csvFileBufWriter.write(CSV_XLS_FILE_HEADER_START_TIME+","+DEFAULT_DATE_AND_TIME_FORMAT(pheader.StartTime)+","+changedOneLine);
            if(pheader.StopTime!=0)
            {
            	csvFileBufWriter.write(CSV_XLS_FILE_HEADER_END_TIME+","+DEFAULT_DATE_AND_TIME_FORMAT(pheader.StopTime)+","+changedOneLine);
            }
            // The sample period in ms divided by 1000 is integer division. For example, 1500 ms
            // prints as 1.
            csvFileBufWriter.write(CSV_XLS_FILE_HEADER_SAMPLE_RATE+","+(pheader.SampleRate * pheader.SampleRateFactor )/1000+","+changedOneLine+changedOneLine+changedOneLine);
            
            String tilie = "";
            tilie=CSV_XLS_FILE_TIME;
    		
			String tempUnit = "";
			// Char 179 is the superscript three. It is written as a plain '3' in the CSV heading.
			char cubeSymbol = (char)179;//³=179
			for(int i = 0; i < chSize; i ++)
			{
				//Here is exporting series names
				NChannelHeader chheader = chheaders.get(i);	    		
	    		String name = chheader.getDescription();
	    		tempUnit = chheader.getUnitText();
	    		//the superscript three is written as a plain 3
				if(tempUnit!=null)
				{
					tempUnit = tempUnit.replace(cubeSymbol,'3');
				}
	    		name += "(" + tempUnit + ")";
	    		
	    		tilie+=","+name;
			}//end for preheader
			csvFileBufWriter.write(tilie+changedOneLine);
			
			String oneLineData ="";

			int[] floatFormats = new int[chSize];
		
			//reset fileChannel to read again
			FileInputStream fileIn = new FileInputStream(file);
			FileChannel fileChannel = fileIn.getChannel();
			byte[] byteDouble = new byte[8];
			byte[] byteInt = new byte[4];
		
			int recordRow = row;
			
			//number of decimals per channel
			for(int i = 0; i < chSize; i ++)
			{
				NChannelHeader chheader = chheaders.get(i);
				    
				int resolution = chheader.Resolution;
				// A negative resolution is written with 0 decimals.
				if(resolution<0)
					resolution = 0;
				
				floatFormats[i] = resolution;
			}
			// Without this branch, a negative ID with shrinkData set writes only the heading
			// lines.
			if(startID >= 0 && endID >= 0 || (startID <= 0 || endID <= 0) && !shrinkData)
			{//form1 print all contentData,Detail data
				oneLineData = "";
	
				//Prints out the record line by line.
				fileChannel.position(recordStartPosition + (long)startRecordNo * lengthPerLine);
				
				for(int i = startRecordNo; i <= endRecordNo; i ++)
				{
					//Reads out the id
					fileIn.read(byteInt, 0, 4);
					int id = byteArrayToInt(byteInt);
					
					//Put the Column of date and time from the first column
					oneLineData=DEFAULT_DATE_AND_TIME_FORMAT(stime +timeDiffPerID * id);
					
					//Put the datas
					for(int j = 0; j < chSize; j ++)
					{
						fileIn.read(byteDouble, 0, 8);
						double value = byteArrayToDouble(byteDouble);
						// Numbers are formatted with a dot as decimal separator, so ',' only
						// separates the fields.
						oneLineData+=","+ String.format(Locale.ROOT, "%."+floatFormats[j]+"f", value);
					}
					oneLineData +=	changedOneLine;
					
					csvFileBufWriter.write(oneLineData);
				}//end for print contentData
		
			}
			
			fileIn.close();
			csvFileBufWriter.close();
			csvFileOutWriter.close();
			csvFileOut.close();
    		return 0;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		return -25;
    	}
	}
	
	public int exportPHeaderToExcel(long pref, String excelFileName, int startID, int endID, boolean shrinkData,
			boolean replaceExistingFile) {
		try
    	{	
    		File file = findRecordFile(pref);
    		if(file == null)
    		{
    			return -7;
    		}
    		
    		if(!excelFileName.endsWith(".XLS")&&!excelFileName.endsWith(".xls"))
    		{
    			excelFileName += ".xls";
    		}
    		
    		File targetFile = new File(excelFileName);
    		
    		if(targetFile.exists())
    		{
    			if(replaceExistingFile)
    			{
    				if(!targetFile.delete())
    				{
    					return -21;
    				}
    			}
    			else
    			{
    				return -5;
    			}
    		}
    		NProtocolHeader pheader = new NProtocolHeader();
    		int row = 0;
    		
    		Date time = new Date();
    		ArrayList<NChannelHeader> chheaders = new ArrayList<>();
	    	int page = 1;
	    	
	    	long stime;
	    	RandomAccessFile ranFileRead = new RandomAccessFile(file, RANDOM_READ_FILE_ACCESS_MODE);
	    	
	    	pheader.readFromFile(ranFileRead, POSITION_PROTOCOL_HEADER);
	    	stime = pheader.StartTime;
	    	pheader.StopTime = calculateEndTime(pheader.Pref);
	    	
	    	//It is to be multiplied by ID to produce the date and time.
    		long timeDiffPerID = pheader.SampleRate * pheader.SampleRateFactor;
    		
	    	int lengthPerLine = 4 + pheader.NumOfChannels * 8;
	    	
	    	//Initialize the channel headers
	    	for(int i = 0; i < pheader.NumOfChannels; i ++)
	    	{
	    		NChannelHeader ch = new NChannelHeader();
	    		
	    		ch.readFromFile(ranFileRead, ranFileRead.getFilePointer());
	    		chheaders.add(ch);
	    	}
	    	
	    	int chSize = chheaders.size();
	    	
	    	if(chSize == 0)
	    	{
	    		ranFileRead.close();
	    		return -23;
	    	}
	    	
	    	ranFileRead.seek(POSITION_RECORD_POSITION_POINTER);
			long recordStartPosition = ranFileRead.readLong();
	    	
			//compute recordNo
			int[] recordRange = recordRangeOfIDs(ranFileRead, recordStartPosition, lengthPerLine, pheader.NumOfSamples, startID, endID);
			int startRecordNo = recordRange[0];
			int endRecordNo = recordRange[1];
		
			ranFileRead.close();
	    	
	    	//Initialization of workbook and settings.
            WritableWorkbook workbook = Workbook.createWorkbook(targetFile);
            DateFormat customDateFormat = new DateFormat ("dd.MM.yyyy HH:mm:ss");
            WritableCellFormat dateFormat = new WritableCellFormat (customDateFormat);

            
            WritableFont font = new WritableFont(WritableFont.createFont("SansSerif"),12,
            		WritableFont.BOLD,false,UnderlineStyle.NO_UNDERLINE,Colour.GREEN);
		    WritableCellFormat headerFormat = new WritableCellFormat(font);
		    
		    font = new WritableFont(WritableFont.createFont("SansSerif"),10,
		    		WritableFont.BOLD);
		    WritableCellFormat titleFormat = new WritableCellFormat(font);
		    
		    String sheetName = pheader.getDescription();
		    if(sheetName.length()>EXCEL_SHEET_NAME_LENGTH)
		    {
		    	sheetName = sheetName.substring(0, EXCEL_SHEET_NAME_LENGTH);
		    }
		    
			WritableSheet sheet = workbook.createSheet(sheetName, page);
			SheetSettings sheetSetting = sheet.getSettings();
			sheetSetting.setDefaultColumnWidth(EXPORT_DEFAULT_COLUMN_WIDTH);
			Label label;
			
			if(LicenseConst.EXPORTEXCEL_SOFTWARENAME!=null&&!"".equals(LicenseConst.EXPORTEXCEL_SOFTWARENAME))
			{
				label = new Label(0, row,LicenseConst.EXPORTEXCEL_SOFTWARENAME , headerFormat);
			    sheet.addCell(label);
			}
			else
			{
			    Label label1 = new Label(0, row,"CSSoft" , headerFormat);
			    sheet.addCell(label1);
			}
			
			label = new Label(1, row,SOFTWARE_VERSION_INFO , headerFormat);
		    sheet.addCell(label);
		    row+=2;
		    label = new Label(0, row,CSV_XLS_FILE_HEADER_DESC , titleFormat);
		    sheet.addCell(label);
		    label = new Label(1, row,pheader.getDescription());
		    sheet.addCell(label);
		    row+=1;
		    label = new Label(0, row,CSV_XLS_FILE_HEADER_START_TIME , titleFormat);
		    sheet.addCell(label);
		    label = new Label(1, row,DEFAULT_DATE_AND_TIME_FORMAT(pheader.StartTime));
		    sheet.addCell(label);
		    row+=1;
		    if(pheader.StopTime!=0)
		    {
			    label = new Label(0, row,CSV_XLS_FILE_HEADER_END_TIME , titleFormat);
			    sheet.addCell(label);
			    label = new Label(1, row,DEFAULT_DATE_AND_TIME_FORMAT(pheader.StopTime));
			    sheet.addCell(label);
			    row+=1;
		    }
		    label = new Label(0, row,CSV_XLS_FILE_HEADER_SAMPLE_RATE , titleFormat);
		    sheet.addCell(label);
		    label = new Label(1, row,(pheader.SampleRate * pheader.SampleRateFactor )/1000+"");
		    sheet.addCell(label);
		    
		    row+=1;
		    
		    row+=2;
		    label = new Label(0, row,CSV_XLS_FILE_TIME , titleFormat);
		    sheet.addCell(label);
		    for(int i = 0; i < chSize; i ++)
			{
				//Here is exporting series names
				NChannelHeader chheader = chheaders.get(i);	    		
	    		String name = chheader.getDescription();
	    		name += "(" + chheader.getUnitText() + ")";
	    		label = new Label(i+1, row,name, titleFormat);
			    sheet.addCell(label);
			}//end for preheader
			
		    row+=1;
			WritableCellFormat[] floatFormats = new WritableCellFormat[chSize];
			//reset fileChannel to read again
			FileInputStream fileIn = new FileInputStream(file);
			FileChannel fileChannel = fileIn.getChannel();
			byte[] byteDouble = new byte[8];
			byte[] byteInt = new byte[4];
			int recordRow = row;
	    
			String formatString;
	      
			//Creates float value format
			for(int i = 0; i < chSize; i ++)
			{
				NChannelHeader chheader = chheaders.get(i);
				    
				int resolution = chheader.Resolution;
				formatString = "0";
				    
				for(int ii = 0; ii < resolution; ii ++)
				{
					if( ii == 0)
						formatString = formatString + ".0";
					else
						formatString = formatString + "0";
				}
				jxl.write.NumberFormat nf = new jxl.write.NumberFormat(formatString);
				floatFormats[i] = new WritableCellFormat(nf);
			}
	      
			if(startID >= 0 && endID >= 0 || (startID <= 0 || endID <= 0) && !shrinkData)
			{//form1 print all contentData,Detail data
				fileChannel.position(recordStartPosition + (long)startRecordNo * lengthPerLine);

				for(int i = startRecordNo; i <= endRecordNo; i ++)
				{
					fileIn.read(byteInt, 0, 4);
					int id = byteArrayToInt(byteInt);
					label = new Label(0, recordRow,DEFAULT_DATE_AND_TIME_FORMAT(stime +timeDiffPerID * id));
		            sheet.addCell(label);
					
			    	for(int j = 0; j < chSize; j ++)
					{
			    		fileIn.read(byteDouble, 0, 8);
			    		double value = byteArrayToDouble(byteDouble);
						jxl.write.Number number = new jxl.write.Number(j + 1, recordRow, value, floatFormats[j]);
			            sheet.addCell(number);
					}
			    	
			    	recordRow++;
				}
				//end for print content Data
		
			}
			else
			{//form2 print all contentData average
				
				// Same grouping as the .xlsx export: 130000 samples gives a step of 3.
				int step = (int)(pheader.NumOfSamples / (float)(MAX_EXCEL_LINES_ALLOWED) + 0.9999);
				double[] sums = new double[chSize];
				int[] numOfValidRecord=new int[chSize];
				//Prints out the record line by line.
				fileChannel.position(recordStartPosition + (long)startRecordNo * lengthPerLine);
  
				for(int i = startRecordNo; i <= endRecordNo; i += step)
				{
					//write id and group step id
					fileIn.read(byteInt, 0, 4);
					int id = byteArrayToInt(byteInt);
					
					time.setTime(stime +timeDiffPerID * id);
					DateTime dateTime = new DateTime(0, recordRow, time, dateFormat);
					sheet.addCell(dateTime);
				    	
					//first record of the group
					for(int j = 0; j < chSize; j ++)
					{
						numOfValidRecord[j] = step;
				    	
						fileIn.read(byteDouble, 0, 8);
						double value = byteArrayToDouble(byteDouble);
						
						if((value != CSMDF.INVALID_MEASUREMENT_VALUE)&&(value != CSMDF.OVERANGE_MEASUREMENT_VALUE)
								&&(value != CSMDF.SENSOR_CHANGE_VALUE)&&(value != CSMDF.UNIT_CHANGE_VALUE))
						{
							sums[j] = value;
						}
						else
						{
							sums[j] = 0;
							numOfValidRecord[j] --;
						}
					}//end 1st for all channel values
	
		
					//Read the rest records of the group
						for(int k = 1; k < step; k ++)
						{
							fileIn.read(byteInt, 0, 4);
			
							for(int j = 0; j < chSize; j ++)
							{
								fileIn.read(byteDouble, 0, 8);
								double value = byteArrayToDouble(byteDouble);
								
								if((value != CSMDF.INVALID_MEASUREMENT_VALUE)&&(value != CSMDF.OVERANGE_MEASUREMENT_VALUE)
										&&(value != CSMDF.SENSOR_CHANGE_VALUE)&&(value != CSMDF.UNIT_CHANGE_VALUE))
								{
									sums[j] += value;
								}
								else
								{
									numOfValidRecord[j] --;
								}
							}//end loop for all channel values
						}//end for block processing
						
						for(int j = 0; j < chSize; j ++)
						{
							jxl.write.Number number;
							// A group with no valid values is written as
							// INVALID_MEASUREMENT_VALUE.
							if(numOfValidRecord[j]<=0)
							{
								number = new jxl.write.Number(j + 1, recordRow, INVALID_MEASUREMENT_VALUE, floatFormats[j]);
							}
							else
							{
								number = new jxl.write.Number(j + 1, recordRow, (sums[j] / numOfValidRecord[j]), floatFormats[j]);
							}
				            sheet.addCell(number);
						}
					recordRow++;
					
				}//end for block
			}//end print average
		    
		    fileIn.close();
		    workbook.write();
		    workbook.close();
    		return 0;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		return -25;
    	}
    }
	

	
	public int createRecordFileForReprot(String deviceName, NProtocolHeader pheader, ArrayList<NChannelHeader> chheaders,
			boolean overwriteExisting)
	{
		if(pheader == null || chheaders == null || chheaders.size() != pheader.NumOfChannels)
		{
			return -3;
		}
		
		//check channel headers' validities
		for(NChannelHeader chheader : chheaders)
		{
			if(chheader == null)
			{
				return -3;
			}
		}
		
		try
		{	
			//validate the device_Name which would be the file name
			StringBuffer strtmp = new StringBuffer(deviceName);
			
			if(strtmp!=null)
			{	
				for(int i=0;i<strtmp.length();i++)
				{
					char tmp = strtmp.charAt(i);
					String stmp = String.valueOf(tmp);
					boolean isfilename = isFileName(stmp);
					if(!isfilename)
					{
						strtmp.deleteCharAt(i);
						strtmp.insert(i, "_");
					}
				}
				deviceName = strtmp.toString();					
			}
			logger.log(Level.INFO, "CSMDF/createRecordFile deviceName="+deviceName);
			// Unlike createRecordFile, Pref is not regenerated here. The caller's Pref is kept and
			// copied into every channel header.
			String fileName = deviceName +"("+pheader.NumOfDevices+")"+FormatDateTime(pheader.StartTime)+"."+(int)(1000*Math.random());
			
			File file = new File( myDirectory + fileName + "." + FILE_EXTENSION);
			
			//the file is already there
			if(file.exists())
			{
				if(overwriteExisting)
				{
					if(!file.delete())
					{
						return -9;
					}
				}
				else
				{
					return -5;
				}
			}
			if(!file.createNewFile())
			{
				return -11;
			}
			RandomAccessFile ranFile =  new RandomAccessFile(file, RANDOM_FILE_ACCESS_MODE);
			
			//write version information
			if(!writeFileInformation(ranFile, POSITION_1ST_CHANNEL_HEADER + chheaders.size() * NChannelHeader.LENGTH))
			{
				return -13;
			}
			//write protocol header
			if(!pheader.writeIntoFile(ranFile, POSITION_PROTOCOL_HEADER,file.getName()))
			{
				return -13;
			}
			
			//write channel headers
			for(int i = 0; i < chheaders.size(); i ++)
			{
				NChannelHeader chheader = chheaders.get(i);
				chheader.Pref = pheader.Pref;
				chheader.ChannelNumber = i;// Set ChannelNumber
				
				//write a channel header
				if(!chheader.writeIntoFile(ranFile, POSITION_1ST_CHANNEL_HEADER + i * NChannelHeader.LENGTH))
				{
					return -13;
				}
			}
			ranFile.close();
			
			return 0;
		}
		catch (Exception ex)
		{
			return -1;
		}
	}
	

}
