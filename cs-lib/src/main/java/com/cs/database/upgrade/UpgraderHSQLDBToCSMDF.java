/*
 * Migrates stored measurement protocols from older storage into record files of a CSMDF database,
 * either from a serialized export stream (importFromPreviousExportation) or from the HSQLDB file
 * database csmain (doUpgrade). Both paths work the same way: each old protocol header and its
 * channel headers are copied into NProtocolHeader and NChannelHeader, the first channel's record
 * ids and every channel's values are gathered into a matrix, mdf.createRecordFile makes the file,
 * and rows of one id plus one double per channel are appended. doUpgrade first asks
 * checkIfDatabaseAlreadyUpgraded, then marks config through updateOldDBConfigWithUpgradeIndicatio
 * and appends a report through writeReportFile. Its counters are read afterwards by
 * getUpgradeResults.
 */
package com.cs.database.upgrade;

import com.cs.cscomm.CommConst;
import com.cs.database.CSMDF;
import com.cs.database.NChannelHeader;
import com.cs.database.NProtocolHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class UpgraderHSQLDBToCSMDF implements Upgrader {
    /**
     * Written into config.version to mark csmain as upgraded, matched there with endsWith, and
     * repeated in each report entry header.
     */
    private final String UPGRADED_INDICATION_STRING="Upgrade from HSQLDB to CSMDF version 5";
    /**
     * Line break used between report entries and message lines; it is the platform separator
     * followed by an extra newline.
     */
    private final String RETURN_KEY=System.getProperty("line.separator")+"\n";
    /**
     * Totals of the last doUpgrade: converted protocol headers and written values (rows ×
     * channels); importFromPreviousExportation leaves them unchanged.
     */
    private int myNumOfPHeaders=0,myNumOfRecords=0;

    @Override
    public int importFromPreviousExportation(String absoluteFilePath,CSMDF mdf){
        ObjectInputStream in=null;
        int result=0,i=0,index2=0,size=0;
        
        try{
            com.cs.database.ProtocolHeader pheader=new com.cs.database.ProtocolHeader();
            
            in=new ObjectInputStream(new FileInputStream(absoluteFilePath)){
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
                    // Deserialization is limited to the types isExportClass accepts; any other
                    // class in the stream ends the import with -1.
                    if(!isExportClass(desc.getName())){
                        throw new InvalidClassException(desc.getName(),"Unexpected class in export file");
                    }
                    return super.resolveClass(desc);
                }
            };
            com.cs.database.ChannelHeader chheader;

            int[] nids=new int[1];
            double[][] nvalues=new double[1][1];
            
            NChannelHeader nchheader;
            NProtocolHeader npheader;
            ArrayList<NChannelHeader> nchheaders;
            int previousDeviceID=0;
            String firstDeviceName="";            
            
            size=in.readInt(); //number of protocol headers
            for(int index1=0;index1<size;index1++){
                //protocol header
                pheader=(com.cs.database.ProtocolHeader)in.readObject();
                npheader=copyProtocolHeaderFromHSQLDBVersion(pheader);
                nchheaders=new ArrayList<NChannelHeader>();
                
                previousDeviceID=-1;
                int chheaderSize=in.readInt();
                // The channel count written into the header decides where the data rows start in
                // the record file, so it must be set before the file is created.
                npheader.NumOfChannels=chheaderSize;
                
                for(int index2a=0;index2a<chheaderSize;index2a++){
                    //channel header
                    chheader=(com.cs.database.ChannelHeader)in.readObject();
                    nchheader=copyChannelHeaderFromHSQLDBVersion(chheader);
                    // Here the channel number is the channel's position in the stream, replacing
                    // the number copied from the old header.
                    nchheader.ChannelNumber=index2a;
                    nchheaders.add(index2a, nchheader);
                    
                    int mrecordSize=in.readInt();
                    // Only the first channel sets the sample count and sizes the id and value
                    // arrays; later channels are fitted to that size.
                    if(index2a==0){
                        npheader.NumOfDevices=1;
                        npheader.DeviceID=nchheader.DeviceID;                        
                        npheader.NumOfSamples=mrecordSize;
                        
                        //measurement values
                        nids=new int[mrecordSize];
                        nvalues=new double[chheaderSize][mrecordSize];
                        firstDeviceName=chheader.dname;
                        
                        previousDeviceID=nchheader.DeviceID;
                    }else if(previousDeviceID!=nchheader.DeviceID){
                        npheader.NumOfDevices++;
                        npheader.DeviceID+=nchheader.DeviceID;
                        previousDeviceID=nchheader.DeviceID;
                    }               
                    
                    // Every record is read even when it is not kept, so the stream stays aligned
                    // with the next channel header.
                    for(int index3=0;index3<mrecordSize;index3++){
                        //measurement value
                        com.cs.database.MeasurementRecord mrecord=(com.cs.database.MeasurementRecord)in.readObject();  

                        //id
                        if(index2a==0)nids[index3]=mrecord.id;

                        //value
                        if(index3<nids.length)nvalues[index2a][index3]=mrecord.value;
                    }
                }
                
                result=mdf.createRecordFile(firstDeviceName,npheader,nchheaders,true);
                if(result!=0)return -3;
                                   
                //write values
                File file=CSMDF.findRecordFile(npheader.Pref); 
                FileOutputStream fileOut=new FileOutputStream(file, true);
                FileChannel fileChannel=fileOut.getChannel();   
                // Data rows follow the fixed header block and one channel header per channel; each
                // row is an id followed by the channel values in channel order.
                fileChannel.position(CSMDF.POSITION_1ST_CHANNEL_HEADER+NChannelHeader.LENGTH*npheader.NumOfChannels);
                for(i=0;i<nids.length;i++){
                    //write id
                    fileOut.write(CSMDF.intToByteArray(nids[i]));
                    for(index2=0;index2<nchheaders.size();index2++){
                        //write value
                        fileOut.write(CSMDF.doubleToByteArray(nvalues[index2][i]));
                    }
                }
                fileOut.close();
            }

            in.close();
        }catch(Exception e){
            e.printStackTrace();
            return -1;
        }finally{
            try{
                in.close();
            }catch(Exception e){
                //do nothing
            }
        }
        
        return size;
    }
    
    /**
     * Accepts array descriptors by stripping the "[" prefixes and the L…; wrapper. Examples: "[[D"
     * reduces to "D" and is a primitive array; "[Ljava.lang.String;" becomes java.lang.String,
     * which passes because no dot follows the java.lang. prefix; java.lang.reflect.Proxy fails
     * that test and is rejected.
     */
    private static boolean isExportClass(String name){
        while(name.startsWith("["))name=name.substring(1);
        if(name.length()==1)return true;//primitive array
        if(name.startsWith("L")&&name.endsWith(";"))name=name.substring(1,name.length()-1);
        if(name.startsWith("com.cs.database."))return true;
        if(name.startsWith("java.lang.")&&name.indexOf('.',10)<0)return true;
        return name.equals("java.util.Date")||name.equals("java.sql.Timestamp")||name.equals("java.sql.Date");
    }
    
    /**
     * Overload for the export-stream class; stime must be set, a missing etime leaves StopTime at
     * its default, and the copy is always marked stopped.
     */
    public NProtocolHeader copyProtocolHeaderFromHSQLDBVersion(com.cs.database.ProtocolHeader pheader){
        if(pheader==null)return null;
        
        NProtocolHeader npheader=new NProtocolHeader();
        npheader.Pref=pheader.pref;
        npheader.SampleRate=pheader.srate;   
        npheader.setDescription(pheader.description);
        npheader.StartTime=pheader.stime.getTime();
        if(pheader.etime!=null)npheader.StopTime=pheader.etime.getTime();
        npheader.Status=NProtocolHeader.STATUS_STOP;
        return npheader;
    }
    
    /**
     * DeviceID is parsed from uuid; a null or non-numeric uuid leaves the default ID. A blank name
     * becomes dname plus "." plus number, for example Logger1 and channel 2 give "Logger1.2".
     */
    public NChannelHeader copyChannelHeaderFromHSQLDBVersion(com.cs.database.ChannelHeader chheader){
        if(chheader==null)return null;
        
        NChannelHeader nchheader=new NChannelHeader();
        nchheader.Pref=chheader.pref;
        nchheader.ChannelNumber=chheader.number; 
        try{
            nchheader.DeviceID=Integer.valueOf(chheader.uuid);
        }catch(Exception e){
        }         
        nchheader.Max=chheader.max;
        nchheader.Min=chheader.min;
        nchheader.Resolution=chheader.resolution;
        nchheader.Unit=CommConst.getUnitIndex(chheader.unit); 
        nchheader.setUnitText(chheader.unit);
        String name=chheader.name;
        if(name==null||name.trim().isEmpty()){
            name=chheader.dname+"."+chheader.number;
        }
        nchheader.setDescription(name);
        return nchheader;
    }    
    
    /**
     * Same copy for the ChannelHeader type that HSQLDBController returns.
     */
    public NChannelHeader copyChannelHeaderFromHSQLDBVersion(ChannelHeader chheader){
        if(chheader==null)return null;
        
        NChannelHeader nchheader=new NChannelHeader();
        nchheader.Pref=chheader.pref;
        nchheader.ChannelNumber=chheader.number; 
        try{
            nchheader.DeviceID=Integer.valueOf(chheader.uuid);
        }catch(Exception e){
        }         
        nchheader.Max=chheader.max;
        nchheader.Min=chheader.min;
        nchheader.Resolution=chheader.resolution;
        nchheader.Unit=CommConst.getUnitIndex(chheader.unit); 
        nchheader.setUnitText(chheader.unit);
        String name=chheader.name;
        if(name==null||name.trim().isEmpty()){
            name=chheader.dname+"."+chheader.number;
        }
        nchheader.setDescription(name);
        return nchheader;
    }  

    /**
     * Same copy for the ProtocolHeader type that HSQLDBController returns.
     */
    public NProtocolHeader copyProtocolHeaderFromHSQLDBVersion(ProtocolHeader pheader){
        if(pheader==null)return null;
        
        NProtocolHeader npheader=new NProtocolHeader();
        npheader.Pref=pheader.pref;
        npheader.SampleRate=pheader.srate;   
        npheader.setDescription(pheader.description);
        npheader.StartTime=pheader.stime.getTime();
        if(pheader.etime!=null)npheader.StopTime=pheader.etime.getTime();
        npheader.Status=NProtocolHeader.STATUS_STOP;
        return npheader;
    }
    
    /**
     * Returns DB_UPGRADE_DATABASE_NOT_EXIST when csmain can't be opened or queried,
     * DB_UPGRADE_DATABASE_ALREADY_UPGRADED when the first column of the last config row ends with
     * the marker, and DB_UPGRADE_DATABASE_NOT_YET_UPGRADED otherwise.
     */
    public int checkIfDatabaseAlreadyUpgraded(){
        Connection conn=null;
        Statement st=null;
        String sqlExpression="";
        String versionInfo="";
        
        try{
            Class.forName("org.hsqldb.jdbcDriver");        
            conn=DriverManager.getConnection("jdbc:hsqldb:file:csmain","sa",DBController.DEFAULT_DB_ADMIN_PWD);   
        }catch(Exception e){
            try{
                conn.close();
            }catch(Exception e1){
                //do nothing
            }
            return DB_UPGRADE_DATABASE_NOT_EXIST;
        }
        
        try{
            st=conn.createStatement();
            //check config for upgrade report
            sqlExpression="SELECT * FROM config";
            if(st.execute(sqlExpression)){
                ResultSet result=st.getResultSet();
                while(result.next()){
                    versionInfo=result.getString(1);
                }
                if(versionInfo.endsWith(UPGRADED_INDICATION_STRING)){
                    return DB_UPGRADE_DATABASE_ALREADY_UPGRADED;
                }   
                return DB_UPGRADE_DATABASE_NOT_YET_UPGRADED;
            }
        }catch(SQLException e){
            return DB_UPGRADE_DATABASE_NOT_EXIST;
        }finally{
            try{
                // SHUTDOWN runs even after a return above, closing the file database before
                // doUpgrade opens it through HSQLDBController.
                st=conn.createStatement();
                st.execute("SHUTDOWN");
                conn.close();
            }catch(Exception e){
                //do nothing
            }
        }
        
        return DB_UPGRADE_DATABASE_NOT_EXIST;
    }
                
    /**
     * The program's start calls this once: it upgrades the old database csmain of the working
     * folder into record files of the open CSMDF database, unless csmain is missing or already
     * marked upgraded in config.version. The report goes to REPORT_FILE_NAME.
     * @return DB_UPGRADE_DATABASE_NOT_EXIST without csmain, else the result of doUpgrade
     */
    public static int upgradeOldDatabase(){
        // The properties file of the csmain file database is checked before any JDBC connection is
        // made.
        if(!new File("csmain.properties").exists())return DB_UPGRADE_DATABASE_NOT_EXIST;
        return new UpgraderHSQLDBToCSMDF().doUpgrade();
    }
                
    @Override
    public int doUpgrade() {
        int result=checkIfDatabaseAlreadyUpgraded();
        // Passes DB_UPGRADE_DATABASE_NOT_EXIST and DB_UPGRADE_DATABASE_ALREADY_UPGRADED straight
        // through, so only a not-yet-upgraded database is read.
        if(result!=DB_UPGRADE_DATABASE_NOT_YET_UPGRADED)return result;
        
        //open HSQLDB
        HSQLDBController oldDB=new HSQLDBController();
        if(!oldDB.openDatabase()){
            return DB_UPGRADE_FAIL_TO_OPEN_OLD_DATABASE;
        }
        
        //CSMDF database
        String message="";
        CSMDF mdf=new CSMDF();
        
        int[] nids=new int[1];
        double[][] nvalues=new double[1][1];        
        NChannelHeader nchheader;
        NProtocolHeader npheader;
        ArrayList<NChannelHeader> nchheaders;
        int previousDeviceID=0; 
        String firstDeviceName="";
        
        // Reset so a repeated call reports only its own totals.
        myNumOfPHeaders=0;   
        myNumOfRecords=0;
        //protocol headers
        ArrayList<ProtocolHeader> pheaders=oldDB.getProtocolHeaderList();
        for(ProtocolHeader pheader:pheaders){
            npheader=copyProtocolHeaderFromHSQLDBVersion(pheader);
            nchheaders=new ArrayList<NChannelHeader>();
            
            previousDeviceID=0; 
            
            //measurement headers
            ArrayList<ChannelHeader> chheaders=oldDB.queryChannelHeader(pheader.pref);
            int chheaderSize=chheaders.size();
            npheader.NumOfChannels=chheaderSize;
            
            for(int index2=0;index2<chheaderSize;index2++){
                ChannelHeader chheader=chheaders.get(index2);
                nchheader=copyChannelHeaderFromHSQLDBVersion(chheader);
                // Unlike the import path, the stored channel number is kept here.
                nchheader.ChannelNumber=chheader.number;
                nchheaders.add(index2, nchheader);
                
                ArrayList<MeasurementRecord> mrecords=oldDB.queryMeasurementRecord(chheader.cref);
                int mrecordSize=mrecords.size();
                if(index2==0){
                    npheader.NumOfDevices=1;
                    npheader.DeviceID=nchheader.DeviceID;                        
                    npheader.NumOfSamples=mrecordSize;
                    
                    //measurement values
                    nids=new int[mrecordSize];
                    nvalues=new double[chheaderSize][mrecordSize];
                    firstDeviceName=chheader.dname;
                    
                    previousDeviceID=nchheader.DeviceID;
                }else if(previousDeviceID!=nchheader.DeviceID){
                    npheader.NumOfDevices++;
                    npheader.DeviceID+=nchheader.DeviceID;
                    previousDeviceID=nchheader.DeviceID;
                }
                
                // Records are read from lists, so the loop can stop at the first channel's count
                // instead of reading past it.
                for(int index3=0;index3<mrecordSize&&index3<nids.length;index3++){
                    MeasurementRecord mrecord=mrecords.get(index3);
                    
                    //id
                    if(index2==0)nids[index3]=mrecord.id;
                    
                    //value
                    nvalues[index2][index3]=mrecord.value;
                }
            }
            
            //create record file
            result=mdf.createRecordFile(firstDeviceName,npheader,nchheaders,false);
            // Result 0 means the file was created; -5 is reported as already converted and any
            // other value as a creation failure, and neither case is counted.
            if(result==0){
                //write values                   
                File file=CSMDF.findRecordFile(npheader.Pref); 
                try{
                    FileOutputStream fileOut=new FileOutputStream(file, true);
                    FileChannel fileChannel=fileOut.getChannel();   
                    fileChannel.position(CSMDF.POSITION_1ST_CHANNEL_HEADER+NChannelHeader.LENGTH*npheader.NumOfChannels);

                    for(int i=0;i<nids.length;i++){
                        //write id
                        fileOut.write(CSMDF.intToByteArray(nids[i]));
                        for(int index2=0;index2<nchheaders.size();index2++){
                            //write value
                            fileOut.write(CSMDF.doubleToByteArray(nvalues[index2][i]));
                        }
                    }      
                    fileOut.close();
                    
                    myNumOfPHeaders++;
                    // Example: 100 rows in a protocol with 3 channels count as 300 records.
                    int totalRecords=nids.length*nchheaders.size();
                    myNumOfRecords+=totalRecords;
                    message+="Converted record file '"+
                            pheader.description+"', starting time "+
                            CSMDF.DEFAULT_DATE_AND_TIME_FORMAT(pheader.stime.getTime())+
                            ", total records "+totalRecords+"."+RETURN_KEY;  
                }catch(Exception e){
                    // An I/O failure skips this header without counting it or adding a report
                    // line.
                    continue;
                }
            }else{
                message+="Record file '"+pheader.description+"', starting time "+
                        CSMDF.DEFAULT_DATE_AND_TIME_FORMAT(pheader.stime.getTime());
                if(result==-5){
                    message+=": already converted.";
                 }else{
                    message+=": failed to create file";
                }
                message+=RETURN_KEY;
            }
        }          
        
        //shutdown
        oldDB.shutDown();
        
        // The marker is written once the loop ends, whatever the per-file results were, so a later
        // check returns already upgraded; the HSQLDBController is shut down first because this
        // opens its own connection.
        updateOldDBConfigWithUpgradeIndicatio();
        
        //write upgrade report to file
        writeReportFile(DB_UPGRADE_OK,message);
        
        return DB_UPGRADE_OK;
    }
    
    /**
     * Sets version on every config row to the marker, then shuts the database down in finally.
     */
    private boolean updateOldDBConfigWithUpgradeIndicatio(){
        Connection conn=null;
        Statement st=null;
        String sqlExpression="";
        String versionInfo="";
        
        try{
            Class.forName("org.hsqldb.jdbcDriver");        
            conn=DriverManager.getConnection("jdbc:hsqldb:file:csmain","sa",DBController.DEFAULT_DB_ADMIN_PWD);   
        }catch(Exception e){
            try{
                conn.close();
            }catch(Exception e1){
                //do nothing
            }
            return false;
        }
        
        try{
            st=conn.createStatement();
            //update config for upgrade report
            sqlExpression="UPDATE config SET version='"+UPGRADED_INDICATION_STRING+"'";
            if(st.execute(sqlExpression)){
                return true;
            }
        }catch(SQLException e){
            return false;
        }finally{
            try{
                st=conn.createStatement();
                st.execute("SHUTDOWN");
                conn.close();
            }catch(Exception e){
                //do nothing
            }
        }
        
        return false;
    }
    
    //results[0]: myNumOfPHeaders
    //results[1]: myNumOfRecords
    @Override
    public int[] getUpgradeResults() {
        // A new array on each call, holding the counters of the last doUpgrade.
        int[] results=new int[2];
        results[0]=myNumOfPHeaders;
        results[1]=myNumOfRecords;
        return results;
    }
    
    @Override
    public boolean writeReportFile(int command){
        return writeReportFile(command,"");
    }
    
    @Override
    public boolean writeReportFile(int command, String message){
        try{
            File report=new File("DB_Upgrade_Report.txt");
            // Mode "rwd" writes content updates to storage synchronously; the seek to the current
            // length makes each call append an entry.
            RandomAccessFile ranReport=new RandomAccessFile(report,"rwd");
            //go to the end of file to append messages
            ranReport.seek(ranReport.length());
            
            ranReport.writeBytes(RETURN_KEY);
            ranReport.writeBytes(RETURN_KEY);
            // writeUTF stores each string with a two-byte length prefix in modified UTF-8, so the
            // file mixes those prefixed strings with the raw line breaks; a string longer than
            // 65535 encoded bytes throws, and the method returns false.
            ranReport.writeUTF(CSMDF.DEFAULT_DATE_AND_TIME_FORMAT(System.currentTimeMillis()));
            ranReport.writeUTF(UPGRADED_INDICATION_STRING);
            ranReport.writeBytes(RETURN_KEY);
            ranReport.writeBytes(RETURN_KEY);
            
            switch(command){
                // A cancel records a fixed text and ignores message; every other command writes
                // message as given.
                case DB_UPGRADE_USER_CANCEL:
                    ranReport.writeUTF("User canceled.");
                    break;
                default:
                    ranReport.writeUTF(message);
                    break;
            }  
            ranReport.close();
        }catch(Exception e){
            return false;
        }
        
        return true;
    }
    
    @Override
    public File getReportFile(){
        // Resolved against the working directory; null means no report has been written there yet.
        File report=new File("DB_Upgrade_Report.txt");
        if(report.exists()){
            return report;
        }
        return null;
    }
}
