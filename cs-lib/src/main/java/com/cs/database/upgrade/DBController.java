/*
 * Abstract data-access layer over one JDBC connection for a logger database with three linked
 * tables: protocol headers (pheader, keyed by pref), channel headers (chheader, keyed by cref and
 * tied to a pref) and measurement records (record, keyed by cref and id). A one-row config table
 * holds the schema version and the next pref to hand out. Subclasses supply opening, file
 * creation, shutdown, compaction and the version; every insert, update and delete here checks
 * isOpened first, while queries and counts catch failures and return an empty or partial list,
 * null or 0. A record's time is not stored but derived as the header's stime plus id times srate
 * seconds, which the count, end-time and Excel export code all rely on.
 */
package com.cs.database.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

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

//这个类实现的功能只限于数据库的基本操作，获得查询数据库结果的函数返回类型为列表。
//本类禁止实现对数据库返回结果的再次处理。
public abstract class DBController {
	/**
	 * Shared by every method and null until a subclass opens it; query methods use it with no null
	 * check, so on an unopened controller they fail inside their try and return empty results.
	 */
	protected Connection conn;

	public DBController()
	{
		conn = null;
	}
	
	/**
	 * Implemented by subclasses; newDatabaseInitialization calls it again to reconnect after
	 * shutting down a freshly built database, and the no-argument overload passes DEFAULT_DB_NAME.
	 */
	public abstract boolean openDatabase(String dbName);
	public abstract boolean shutDown();
	
	public boolean openDatabase()
	{
		return openDatabase(DEFAULT_DB_NAME);
	}
	
	/**
	 * Subclass hook that must leave conn connected and opened set to true, because createDatabase
	 * gives up right after it when isOpened is false.
	 */
	protected abstract boolean createDatabaseFile(String dbName);
	
	/**
	 * Runs three ordered steps: reject an empty name, let the subclass create and connect the
	 * file, then build the schema, returning false at the first step that fails. A null name is
	 * not caught by the empty check and goes straight to createDatabaseFile.
	 */
	public boolean createDatabase(String dbName)
	{
		if("".equals(dbName)){
			System.out.println("createDatabase: Empty db name.");
			return false;
		}
		
		if(createDatabaseFile(dbName) == false){
			System.out.println("createDatabase: create database file failed.");
			return false;
		}

		if(isOpened() == false){
			System.out.println("createDatabase: database not initialized.");
			return false;
		}
	
		//到这里为止数据库已经连接在指定的文件名下面
		if(newDatabaseInitialization(dbName) != true)
		{	
			return false;
		}
		
		return true;
	}

	//初始化数据库
	protected boolean newDatabaseInitialization(String dbName)
	{
		// Declared outside the try so the catch can print the statement that failed.
		String sqlExpression = "";
        try {
        	// Creates the tables and indexes, seeds config, sets the admin password, shuts the
        	// database down, closes conn and reopens dbName so later calls work on a fresh
        	// connection. Statements run one by one, so an SQLException leaves everything before
        	// the failing statement applied.
        	Statement st = conn.createStatement();
        	sqlExpression = "CREATE CACHED TABLE pheader(" 
	   			+ "pref INT NOT NULL, "
	   			+ "stime TIMESTAMP NOT NULL, "
	   			+ "etime TIMESTAMP, "
	   			+ "srate SMALLINT NOT NULL, "
	   			+ "scondition VARCHAR(255), "
	   			+ "econdition VARCHAR(255), "
	   			+ "description VARCHAR(255) NOT NULL)";
        	
			st.execute(sqlExpression);
			
			// The unique index makes a second pheader row with an existing pref fail on insert, so
			// addProtocolHeader's probe finds at most one row per pref.
			sqlExpression = "CREATE UNIQUE INDEX " + "prefIx " + "ON pheader (pref)";
			st.execute(sqlExpression); 
			
			sqlExpression = "CREATE CACHED TABLE chheader(" 
		   			+ "pref INT NOT NULL, "
		   			+ "cref INT NOT NULL, "
		   			+ "dname VARCHAR(20), "
		   			+ "uuid VARCHAR("+ MAX_UUID_LENGTH + ") NOT NULL, "
		   			+ "chcount SMALLINT NOT NULL, "
		   			+ "identification VARCHAR(20), "
		   			+ "name VARCHAR("+ MAX_NAME_LENGTH +"), "
		   			+ "number SMALLINT NOT NULL, "
		   			+ "unit VARCHAR("+ MAX_UNIT_LENGTH +") NOT NULL, " 
		   			+ "resolution SMALLINT NOT NULL, "
		   			+ "max REAL, "
		   			+ "min REAL, "
		   			+ "alarm1 VARCHAR(255), "
		   			+ "alarm2 VARCHAR(255))";
			st.execute(sqlExpression);
			
			sqlExpression = "CREATE UNIQUE INDEX " + "crefIx " + "ON chheader (cref)";
			st.execute(sqlExpression);

			sqlExpression = "CREATE CACHED TABLE record(" 
		   			+ "cref INT NOT NULL, "
		   			+ "id INT NOT NULL, "
		   			+ "value REAL NOT NULL)";

			st.execute(sqlExpression);
			
			// Not unique: the record queries all filter on cref and range or sort on id, and two
			// rows with the same cref and id are accepted.
			sqlExpression = "CREATE INDEX " + "recordIx " + "ON record (cref, id)";
			st.execute(sqlExpression);
			
			sqlExpression = "CREATE CACHED TABLE config(" 
		   			+ "version VARCHAR(256) NOT NULL, "
		   			+ "nextpref INT NOT NULL)";
			st.execute(sqlExpression);

			// nextpref starts at 1, so the first protocol header gets pref 1; the version string
			// comes from the subclass's getVersionInfo.
			sqlExpression = "INSERT INTO config VALUES("
					+"'" + getVersionInfo() + "'"
		   			+", 1)"; 
			st.execute(sqlExpression);

			sqlExpression = "SET PASSWORD "+ "\""+ DEFAULT_DB_ADMIN_PWD+"\"";
			st.execute(sqlExpression);
			
			// The connection can't be used after SHUTDOWN, which is why it is closed and a new one
			// opened on the same name.
			sqlExpression = "SHUTDOWN";
	        st.execute(sqlExpression);    				//will shutdown the database

	        conn.close();								//close the connection 
	        
	        openDatabase(dbName);							//reopen the database 
		}catch(SQLException e)
		{	
			System.out.println("createDatabase: " + sqlExpression + e.getMessage());
			return false;
		}
        
        return true;
	}
	
	public boolean createDatabase()
	{
		return createDatabase(DEFAULT_DB_NAME);
	}
	
	// Purpose:在数据库中添加一条新的Protocol Header
	// Parameters: pheader
	// Return: true/false	
	public boolean addProtocolHeader(ProtocolHeader pheader)
	{
		if(isOpened() == false){
			System.out.println("addProtocolHeader: database not initialized.");
			return false;
		}

		// srate must be at least 1 because other methods multiply and divide by srate * 1000 to
		// turn ids into times, and stime is the base of that arithmetic.
		if(pheader.srate < 1 
		|| pheader.stime == null){
			System.out.println("addProtocolHeader: record didn't pass validation.");
			pheader.description = "DS300 logger";
			return false;
		}

		// A null description becomes DEFAULT_RECORD_FILE_NAME, and anything longer than
		// MAX_DESCRIPTION_LENGTH (255) is cut to fit the VARCHAR(255) NOT NULL column.
		if(pheader.description == null)
		{
			pheader.description = DEFAULT_RECORD_FILE_NAME;
		}
		
		if(pheader.description.length() > MAX_DESCRIPTION_LENGTH)
		{
			pheader.description = pheader.description.substring(0, MAX_DESCRIPTION_LENGTH);
		}
		
		String sqlExpression = "";
	    // Stays 1 if config has no row; if several rows exist the last one read wins.
	    int nextPRef = 1;
	    
		try {
			Statement st = conn.createStatement();
			sqlExpression = "SELECT " + "nextpref" + " FROM config";
			ResultSet rs = st.executeQuery(sqlExpression);
 
			while (rs.next())
			{
				nextPRef = rs.getInt("nextpref");
			}

			//检查新的pref是否已经存在（有些pref被删掉了，所以会存在断号现象）
			boolean cycle = false;
			// Probes upward from config's nextpref until an unused pref is found. Example:
			// nextpref is 5 and prefs 5 and 6 exist, so the header gets pref 7.
			do{
				sqlExpression = "SELECT * FROM pheader WHERE pref=" + nextPRef; 
				rs = st.executeQuery(sqlExpression);
				if(rs.next()){
					cycle = true;
					nextPRef++;
				}else{
					cycle = false;
				}
			}while(cycle == true);
			
			// The chosen pref is written into the caller's object; importPHeaderFromSingleFile
			// reads it back to re-link imported channels.
			pheader.pref = nextPRef;
			
			sqlExpression = "INSERT INTO pheader " +
					 "( pref, stime, etime, srate, scondition, econdition, description ) " +
					 "VALUES (?, ?, ?, ?, ?, ?, ?) ";
			
			PreparedStatement preSt = conn.prepareStatement(sqlExpression);
			preSt.setInt(1, pheader.pref); 
			preSt.setTimestamp(2, pheader.stime); 
			preSt.setTimestamp(3, pheader.etime); 
			preSt.setShort(4, pheader.srate); 
			preSt.setString(5, pheader.scondition); 
			preSt.setString(6, pheader.econdition); 
			preSt.setString(7, pheader.description);

			if(preSt.executeUpdate() != 1)
			{
				return false;
			}

			// Moves config past the pref just used (7 becomes 8 in the example). This runs only
			// after a successful insert, so a failed insert leaves config unchanged.
			nextPRef++;
			sqlExpression = "UPDATE config SET nextpref="+ nextPRef;
			st.executeUpdate(sqlExpression);
		} catch (SQLException e) {
			System.out.println("addProtocolHeader: " + sqlExpression + e.getMessage());
			return false;
		}
		return true;
	}


	// Purpose: 更新数据库的Protocol Header
	// Parameters: pheader
	// Return: true/false	
	public boolean updateProtocolHeader(ProtocolHeader pheader)
	{
		if(isOpened() == false){
			System.out.println("updateProtocolHeader: database not initialized.");
			return false;
		}

		// Unlike add, an update needs an existing pref of at least 1; pref only selects the row
		// and is never changed.
		if(pheader.srate < 1 
		|| pheader.stime == null
		|| pheader.pref < 1){
			System.out.println("updateProtocolHeader: record didn't pass validation.");
			return false;
		}

		String sqlExpression = "";
	    
		try {
			sqlExpression = "UPDATE pheader SET stime=?, etime=?, srate=?, scondition=?, econdition=?, description=? " +
							 "WHERE pref=?";

			PreparedStatement preSt = conn.prepareStatement(sqlExpression);
			preSt.setTimestamp(1, pheader.stime); 
			preSt.setTimestamp(2, pheader.etime); 
			preSt.setShort(3, pheader.srate); 
			preSt.setString(4, pheader.scondition); 
			preSt.setString(5, pheader.econdition); 
			preSt.setString(6, pheader.description); 
			preSt.setInt(7, pheader.pref);

			// Zero rows updated means no header has that pref; the unique index keeps the count
			// from exceeding one.
			if(preSt.executeUpdate() == 1){
				return true;
			}else{
				System.out.println("updateProtocolHeader: Protocol Header doesn't exist.");
				return false;
			}
			
		} catch (SQLException e) {
			System.out.println("updateProtocolHeader: " + sqlExpression + e.getMessage());
			return false;
		}
	}
	

	// Purpose: 在数据库中添加一条Channel Header
	// Parameters: chheader
	// Return: true/false	
	public boolean addChannelHeader(ChannelHeader chheader)
	{
		if(isOpened() == false){
			System.out.println("addChannellHeader: database not initialized.");
			return false;
		}
		
		// Only pref, number and unit are checked; unit is NOT NULL in the schema and number feeds
		// the cref formula below.
		if(chheader.pref < 1 
		|| chheader.number < 1
		|| chheader.unit == null
		|| chheader.unit.isEmpty() ){
			System.out.println("addChannelHeader: record didn't pass validation.");
			return false;
		}
		
		String sqlExpression = "";

		try {
			Statement st = conn.createStatement();

			//生成一个唯一的cref。目前的生成策略是以pref为基础，加上后三位的number（同一个protocol下面不允许有相同的number）
			//所以如果不同的protocol设置的pref有缺货，就可能会存在cref的相同情况。
			chheader.cref = chheader.pref * 1000 + chheader.number;
			// A taken cref is bumped until free. Example: pref 3 and number 2 give cref 3002; if
			// 3002 exists the channel gets 3003. The final cref stays in the caller's object,
			// which the importer and test() read before inserting records.
			boolean cycle = false;
			do{
				sqlExpression = "SELECT * FROM chheader WHERE cref=" + chheader.cref; 
				ResultSet rs = st.executeQuery(sqlExpression);
				if(rs.next()){
					cycle = true;
					chheader.cref++;
				}else{
					cycle = false;
				}
			}while(cycle == true);
			
			sqlExpression = "INSERT INTO " +
					 "chheader ( pref, cref, dname, uuid, chcount, identification, name, number, unit, resolution, min, max, alarm1, alarm2 ) " +
					 "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			// min and max are bound in the order of this column list, which differs from the
			// table's column order.
			PreparedStatement preSt = conn.prepareStatement(sqlExpression);
			preSt.setInt(1, chheader.pref); 
			preSt.setInt(2, chheader.cref); 
			preSt.setString(3, chheader.dname); 
			preSt.setString(4, chheader.uuid); 
			preSt.setShort(5, chheader.chcount); 
			preSt.setString(6, chheader.identification); 
			preSt.setString(7, chheader.name); 
			preSt.setShort(8, chheader.number); 
			preSt.setString(9, chheader.unit); 
			preSt.setShort(10, chheader.resolution); 
			preSt.setFloat(11, chheader.min); 
			preSt.setFloat(12, chheader.max); 
			preSt.setString(13, chheader.alarm1); 
			preSt.setString(14, chheader.alarm2); 

			if(preSt.executeUpdate() == 1)
			{
				return true;
			}
			
			return false;

		} catch (SQLException e) {
			System.out.println("addChannelHeader: " + sqlExpression + e.getMessage());
			return false;
		}    				
	}
	
	// Purpose: 更新数据库的Channel Header
	// Parameters: chheader
	// Return: true/false	
	public boolean updateChannelHeader(ChannelHeader chheader)
	{
		if(isOpened() == false){
			System.out.println("updateChannelHeader: database not initialized.");
			return false;
		}
		
		if(chheader.pref < 1 
		|| chheader.number < 1
		|| chheader.unit == null
		|| chheader.unit.isEmpty() ){
			System.out.println("updateChannelHeader: record didn't pass validation.");
			return false;
		}
		
		// Updates by deleting the row under the object's current cref and inserting it again
		// through addChannelHeader, which recomputes cref from pref and number. The channel can
		// end up under a different cref, and records stored under the old cref are not moved.
		String sqlExpression = "";
		try {
			Statement st = conn.createStatement();
			sqlExpression = "DELETE FROM chheader WHERE cref=" + chheader.cref;
			if(st.execute(sqlExpression)){

			}

			return addChannelHeader(chheader);
		} catch (SQLException e) {
			System.out.println("updateChannelHeader: " + sqlExpression + e.getMessage());
			return false;
		}
	}
	

	// Purpose: 在数据库中添加一条Measurement Record
	// Parameters: record
	// Return: true/false	
	public boolean addMeasurementRecord(MeasurementRecord record) 
	{
		if(isOpened() == false){
			System.out.println("addMeasurementRecord: database not initialized.");
			return false;
		}

		// Only cref is checked; id and value are stored as given.
		if(record.cref < 1){
			System.out.println("addMeasurementRecord: record didn't pass validation.");
			return false;
		}
		
		String sqlExpression = "";
		
		try {
			sqlExpression = "INSERT INTO " +
					 " record ( cref, id, value ) " +
					 "VALUES (?, ?, ?)";

			PreparedStatement preSt = conn.prepareStatement(sqlExpression);
				
			preSt.setInt(1, record.cref); 
			preSt.setInt(2, record.id); 
			preSt.setFloat(3, record.value); 
			if(preSt.executeUpdate() == 1)
			{
				return true;
			}
			
			return false;
			
		} catch (SQLException e) {
			System.out.println("addMeasurementRecord: " + sqlExpression + e.getMessage());
			return false;
		} 
	}

	// Purpose: 更新数据库的Measurement Record
	// Parameters: updated record
	// Return: true/false	
	public boolean updateMeasurementRecord(MeasurementRecord record) 
	{
		if(isOpened() == false){
			System.out.println("updateMeasurementRecord: database not initialized.");
			return false;
		}

		if(record.cref < 1){
			System.out.println("updateMeasurementRecord: record didn't pass validation.");
			return false;
		}
		
		String sqlExpression = "";
		
		try {
			// Parameter 1 is the new value and parameters 2 and 3 locate the row; the setters
			// below bind by index, so their order in code doesn't matter.
			sqlExpression = "UPDATE record SET value=? WHERE cref=? AND id=?";

			PreparedStatement preSt = conn.prepareStatement(sqlExpression);
			
			preSt.setInt(2, record.cref); 
			preSt.setInt(3, record.id); 
			
			preSt.setFloat(1, record.value); 
			// Returns false when no row matched, and also when more than one did, since the (cref,
			// id) index is not unique.
			if(preSt.executeUpdate() == 1)
			{
				return true;
			}			
			return false;
			
		} catch (SQLException e) {
			System.out.println("updateMeasurementRecord: " + sqlExpression + e.getMessage());
			return false;
		} 
	}
	
	// Purpose:从数据库中返回所有的Protocol Header
	// Parameters: none
	// Return: pHeaderList 数据列表，如果数据库中不包含任何数据，返回列表大小为0	
	public ArrayList<ProtocolHeader> getProtocolHeaderList()
	{
		// Delegates with a freshly constructed QueryRecord, so the filters applied are whatever
		// its default fields leave non-null.
		QueryRecord query = new QueryRecord();
		return queryProtocolHeader(query);
	}
	
	// Purpose: 根据Query在数据库列查找符合条件的pheader
	// Parameters: Query 查询条件
	// Return: pHeaderList 如果数据库中不包含任何数据，返回列表大小为0  
	public ArrayList<ProtocolHeader> queryProtocolHeader(QueryRecord query)
	{
		String sqlExpression = "";
		ArrayList<ProtocolHeader> pHeaderList = new ArrayList<ProtocolHeader>();
		
		try {
			Statement st = conn.createStatement();
			sqlExpression = "SELECT * FROM pheader";
			
			// setWhere records whether WHERE has been written so a second condition is joined with
			// AND. Bounds are compared as quoted literals built from the fields' string forms;
			// with an end bound, headers whose etime is NULL are left out, since a comparison with
			// NULL is not true in SQL.
			boolean setWhere = false;
			if(query.queryStartTime != null){
				if(setWhere == false){
					sqlExpression += " WHERE stime>" + "'" + query.queryStartTime + "'"; 
					setWhere = true;
				}else{
					sqlExpression += " AND stime>" + "'" + query.queryStartTime + "'"; 
				}
			}
			
			if(query.queryEndTime != null){
				if(setWhere == false){
					sqlExpression += " WHERE etime<" + "'" + query.queryEndTime + "'"; 
					setWhere = true;
				}else{
					sqlExpression += "AND etime<" + "'" + query.queryEndTime + "'"; 
				}
			}
			
			sqlExpression += " ORDER BY pref";
			
			ResultSet rs = st.executeQuery(sqlExpression);
 
			while (rs.next())
			{
				ProtocolHeader pheader = new ProtocolHeader();
				pheader.pref = rs.getInt("pref");
				pheader.stime = rs.getTimestamp("stime");
				pheader.etime = rs.getTimestamp("etime");
				pheader.srate = rs.getShort("srate");
				pheader.scondition = rs.getString("scondition");
				pheader.econdition = rs.getString("econdition");
				pheader.description = rs.getString("description");
				pHeaderList.add(pheader);
			}
			
		} catch (Exception e) {
			System.out.println("queryProtocolHeader: " + sqlExpression + e.getMessage());
		}
		return pHeaderList;
	}
	
	// Purpose: 根据pref从数据库中查找符合条件的pheader
	// Parameters: pref 某一个Protocol Header的主键/索引
	// Return: pheader 返回该记录，如果没有找到则返回null 
	public ProtocolHeader queryProtocolHeader(int pref)
	{
		String sqlExpression = "";
		
		try {
			Statement st = conn.createStatement();
			sqlExpression = "SELECT * FROM pheader" + " WHERE pref=" + pref;

			ResultSet rs = st.executeQuery(sqlExpression);
 
			// pref is unique, so at most one row exists; null is returned when none matches or the
			// query throws.
			if (rs.next())
			{
				ProtocolHeader pheader = new ProtocolHeader();
				pheader.pref = rs.getInt("pref");
				pheader.stime = rs.getTimestamp("stime");
				pheader.etime = rs.getTimestamp("etime");
				pheader.srate = rs.getShort("srate");
				pheader.scondition = rs.getString("scondition");
				pheader.econdition = rs.getString("econdition");
				pheader.description = rs.getString("description");
				return pheader;
			}
			
			return null;
		} catch (Exception e) {
			System.out.println("queryProtocolHeader: " + sqlExpression + e.getMessage());
			return null;
		}
	}
	
	// Purpose: 根据pref从数据库中查找符合条件的所有chheader
	// Parameters: pref 某一个Protocol Header的主键/索引
	// Return: chheaderList 如果数据库中不包含任何数据，返回列表大小为0  	
	public  ArrayList<ChannelHeader> queryChannelHeader(int pref)
	{		
		String sqlExpression = "";
		ArrayList<ChannelHeader> chHeaderList = new ArrayList<ChannelHeader>();
		
		try {
			Statement st = conn.createStatement();
			sqlExpression = "SELECT * FROM chheader" + " WHERE pref=" + pref;
			// Ordered by cref, so index 0 is the channel with the lowest cref, the one
			// recordsPerChannel and the Excel export treat as the first channel.
			sqlExpression += " ORDER BY cref";
			ResultSet rs = st.executeQuery(sqlExpression);
 
			while (rs.next())
			{
				ChannelHeader chheader = new ChannelHeader();
				chheader.pref = rs.getInt("pref");
				chheader.cref = rs.getInt("cref");
				chheader.dname = rs.getString("dname");
				chheader.uuid = rs.getString("uuid");
				chheader.chcount = rs.getShort("chcount");
				chheader.identification = rs.getString("identification");
				chheader.name = rs.getString("name");
				chheader.number = rs.getShort("number");
				chheader.unit = rs.getString("unit");
				chheader.resolution = rs.getShort("resolution");
				chheader.min = rs.getFloat("min");
				chheader.max = rs.getFloat("max");
				chheader.alarm1 = rs.getString("alarm1");
				chheader.alarm2 = rs.getString("alarm2");
				chHeaderList.add(chheader);
			}
			
		} catch (Exception e) {
			System.out.println("queryChannelHeader: " + sqlExpression + e.getMessage());
		}
		
		return chHeaderList;
	}
	
	// Purpose: 根据cref从数据库中查找符合条件的chheader
	// Parameters: cref 某一个Channel Header的主键/索引
	// Return: chheader 返回该记录，如果没有找到则返回null  	
	public ChannelHeader querySingleChannelHeader(int cref)
	{
		String sqlExpression = "";
		ChannelHeader chheader = null;
		
		try {
			Statement st = conn.createStatement();
			sqlExpression = "SELECT * FROM chheader" + " WHERE cref=" + cref;
			ResultSet rs = st.executeQuery(sqlExpression);
 
			// cref is unique by index, so the loop runs at most once; chheader stays null when
			// nothing matches or the query throws.
			while (rs.next())
			{
				chheader = new ChannelHeader();
				chheader.pref = rs.getInt("pref");
				chheader.cref = rs.getInt("cref");
				chheader.dname = rs.getString("dname");
				chheader.uuid = rs.getString("uuid");
				chheader.chcount = rs.getShort("chcount");
				chheader.identification = rs.getString("identification");
				chheader.name = rs.getString("name");
				chheader.number = rs.getShort("number");
				chheader.unit = rs.getString("unit");
				chheader.resolution = rs.getShort("resolution");
				chheader.min = rs.getFloat("min");
				chheader.max = rs.getFloat("max");
				chheader.alarm1 = rs.getString("alarm1");
				chheader.alarm2 = rs.getString("alarm2");
			}
		} catch (Exception e) {
			System.out.println("queryChannelHeader: " + sqlExpression + e.getMessage());
		}
		
		return chheader;
	}
	
	// Purpose: 根据cref查找数据库中所有符合条件的记录
	// Parameters: cref 某一个Channel Header的主键/索引
	// Return: recordList 如果数据库中不包含任何数据，返回列表大小为0  	
	public ArrayList<MeasurementRecord> queryMeasurementRecord(int cref)
	{
		String sqlExpression = "";
		ArrayList<MeasurementRecord> recordList = new ArrayList<MeasurementRecord>();
		
		try {
			Statement st = conn.createStatement();
			
			sqlExpression = "SELECT * FROM record" + " WHERE cref=" + cref;
			// Ordered by id so list position follows sample order, which the averaging in the
			// Excel export depends on.
			sqlExpression += " ORDER BY id";
			
			ResultSet rs = st.executeQuery(sqlExpression);
 
			while (rs.next())
			{
				MeasurementRecord record = new MeasurementRecord();
				record.cref = rs.getInt("cref");
				record.id = rs.getInt("id");
				record.value = rs.getFloat("value");			
				recordList.add(record);
			}
			
			rs = null;
			
		} catch (Exception e) {
			System.out.println("queryMeasurementRecord: " + sqlExpression + e.getMessage());
		}
		
		return recordList;
	}
	
	// Purpose: 根据cref查找数据库中某一个区间所有符合条件的记录
	// Parameters: cref 某一个Channel Header的主键/索引
	// Return: recordList 如果数据库中不包含任何数据，返回列表大小为0  	
	public ArrayList<MeasurementRecord> queryMeasurementRecordWithinCertainPeriod(int cref, int startID, int endID)
	{
		String sqlExpression = "";
		ArrayList<MeasurementRecord> recordList = new ArrayList<MeasurementRecord>();
		
		try {
			Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, 
										ResultSet.CONCUR_READ_ONLY);
			
			// Both bounds are inclusive. Example: startID 10 and endID 20 return ids 10 through
			// 20, 11 records if each id occurs once.
			sqlExpression = "SELECT * FROM record" + " WHERE cref=" + cref;
			sqlExpression +=  " AND id>=" + startID;
			sqlExpression +=  " AND id<=" + endID;
			sqlExpression += " ORDER BY id";
			
			ResultSet rs = st.executeQuery(sqlExpression);
 
			while (rs.next())
			{
				MeasurementRecord record = new MeasurementRecord();
				record.cref = rs.getInt("cref");
				record.id = rs.getInt("id");
				record.value = rs.getFloat("value");			
				recordList.add(record);
			}
			
			rs = null;
			
		} catch (Exception e) {
			System.out.println("queryMeasurementRecord: " + sqlExpression + e.getMessage());
		}
		
		return recordList;
	}
	
	// Purpose: 根据cref查找数据库中某一个区间所有符合条件的记录
	// Parameters: cref 某一个Channel Header的主键/索引
	// Return: recordList 如果数据库中不包含任何数据，返回列表大小为0  	
	public ArrayList<MeasurementRecord> queryMeasurementRecord(int cref, int startNumber, int endNumber)
	{
		String sqlExpression = "";
		ArrayList<MeasurementRecord> recordList = new ArrayList<MeasurementRecord>();
		
		try {
			Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, 
										ResultSet.CONCUR_READ_ONLY);
			
			sqlExpression = "SELECT * FROM record" + " WHERE cref=" + cref;
			sqlExpression += " ORDER BY id";
			
			ResultSet rs = st.executeQuery(sqlExpression);
 
			// Rows are numbered from 1. absolute(startNumber) lands on row startNumber and each
			// next() steps further before reading, so the list holds rows startNumber+1 through
			// endNumber. Example: (10, 20) returns the 11th to 20th records by id, 10 in all;
			// startNumber 0 positions before the first row. The scrollable statement above is what
			// allows absolute().
			rs.absolute(startNumber);
			
			for (int i = startNumber; i < endNumber && rs.next(); ++i)
			{
				MeasurementRecord record = new MeasurementRecord();
				record.cref = rs.getInt("cref");
				record.id = rs.getInt("id");
				record.value = rs.getFloat("value");			
				recordList.add(record);		
			}
			
			rs = null;
			
		} catch (Exception e) {
			System.out.println("queryMeasurementRecord: " + sqlExpression + e.getMessage());
		}
		
		return recordList;
	}
	
	// Purpose: 删除数据库中某一条Protocol Header，连同对应的Channel Header，以及Measurement Record一起删除
	// Parameters: pheader
	// Return: true、false 	
	public boolean removeProtocolHeader(ProtocolHeader pheader)
	{		
		if(isOpened() == false){
			System.out.println("removeProtocolHeader: database not initialized.");
			return false;
		}
		
		if(pheader.pref < 1){
			System.out.println("removeProtocolHeader: invalid pref.");
			return false;
		}
		
		String sqlExpression = "";
		 
		int cref = 0;
		// Deletes children before parents: records of each channel, then the channels, then the
		// header. Returns true even when no row had that pref.
		try {
			Statement st = conn.createStatement();
			sqlExpression = "SELECT " + "cref" + " FROM chheader WHERE pref=" + pheader.pref;
			ResultSet rs = st.executeQuery(sqlExpression);
 
			while(rs.next()){	
				cref = rs.getInt("cref");
				sqlExpression = "DELETE FROM record WHERE cref=" + cref;
				st.executeUpdate(sqlExpression);
			}
			
			sqlExpression = "DELETE FROM " + "chheader" + " WHERE pref=" + pheader.pref;
			st.executeUpdate(sqlExpression);
			
			sqlExpression = "DELETE FROM " + "pheader" + " WHERE pref=" + pheader.pref;
			st.executeUpdate(sqlExpression);

			return true;
		} catch (SQLException e) {
			System.out.println("removeProtocolHeader: " + sqlExpression + e.getMessage());
			return false;
		}
	}
	
	// Purpose: 查找数据库中同一个protocol header下面每个通道的记录数（以第一个通道为准）
	// Parameters: pref
	// Return: recordCount
	public int recordsPerChannel(int pref)
	{
		// Counts only the first channel (lowest cref); with no channels get(0) throws and 0 is
		// returned.
		ArrayList<ChannelHeader> chheaders = queryChannelHeader(pref);
		try{
			ChannelHeader chheader = chheaders.get(0); 
		
			return recordsPerChannelHeader(chheader.cref);
		}catch(Exception e){
			return 0;
		}

	}
	
	// Purpose: 查找数据库中同一个protocol header下面每个通道在某一时间段内的记录数（以第一个通道为准）
	// Parameters: pref, 开始和结束时间（毫秒）
	// Return: recordCount
	public int recordsPerChannelWithinCertainPeriod(int pref, long startTimeMilli, long endTimeMilli)
	{
		ArrayList<ChannelHeader> chheaders = queryChannelHeader(pref);
		try{
			ChannelHeader chheader = chheaders.get(0); 
			
			ProtocolHeader pheader = queryProtocolHeader(pref);
			
			// ids are sample indexes from stime, so a time becomes an id by dividing its offset by
			// the sample period in milliseconds. Example: srate 5 and a start 60,000 ms after
			// stime give startID 12. Integer division drops partial periods; a missing header or a
			// zero srate throws and ends in the catch with 0.
			int startID = (int) ((startTimeMilli - pheader.stime.getTime())/(pheader.srate * 1000));
			int endID = (int)((endTimeMilli - pheader.stime.getTime())/(pheader.srate * 1000));
			
			// The count includes startID but excludes endID.
			return recordsPerChannelHeaderWithinCertainPeriod(chheader.cref, startID, endID);
		}catch(Exception e){
			return 0;
		}
	}	
		
	// Purpose: 查找数据库中某一个pheader下面所有的通道数
	// Parameters: pheader, 某一个Protocol Header的主键/索引
	// Return: chheader count
	public int channelCount(ProtocolHeader pheader)
	{
		String sqlExpression = "";
		try{
			Statement st = conn.createStatement();
			// Counts by stepping through the matching cref rows; any failure gives 0.
			sqlExpression = "SELECT " + "cref" + " FROM chheader where pref=" +pheader.pref; 
			ResultSet rs = st.executeQuery(sqlExpression);
			int count = 0;
			while(rs.next()){		
				count++;
			}

			return count;
		}catch(Exception e){
			return 0;
		}
	}	

	// Purpose: 查找数据库中同一个channel header下面所有的记录数
	// Parameters: cref
	// Return: record count
	public int recordsPerChannelHeader(int cref)
	{
		String sqlExpression = "";
		try{
			// A scroll-insensitive result set lets last() jump to the final row, whose row number
			// is the count; with no rows last() finds none and getRow() returns 0.
			Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, 
										ResultSet.CONCUR_READ_ONLY);
			
			sqlExpression = "SELECT " + "id" + " FROM record where cref=" +cref; 
			ResultSet rs = st.executeQuery(sqlExpression);
			rs.last();
			return rs.getRow();

			}catch(Exception e){
				return 0;
			}		
	}	
		
	// Purpose: 查找数据库中同一个channel header下面某一个id区间的记录数
	// Parameters: cref, startID, endID
	// Return: record count
	private int recordsPerChannelHeaderWithinCertainPeriod(int cref, int startID, int endID)
	{
		String sqlExpression = "";
		
		try{
			Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, 
										ResultSet.CONCUR_READ_ONLY);
			
			// Half-open range startID <= id < endID. Example: startID 12 and endID 24 count ids 12
			// to 23, 12 rows if each id occurs once.
			sqlExpression = "SELECT " + "id" + " FROM record where cref=" + cref; 
			sqlExpression += " AND id>=" + startID;
			sqlExpression += " AND id<" + endID;
			ResultSet rs = st.executeQuery(sqlExpression);
			
			rs.last();
			return rs.getRow();

			}catch(Exception e){
				return 0;
			}		
	}	
	
	// Purpose: 检查数据库中的记录总数是否达到limit
	// Parameters: limit
	// Return: true: records reach the limit
	//		   false: otherwise
	public boolean recordExceedLimit(int limit)
	{
		// A limit below 1 counts as already reached.
		if(limit < 1) {
			return true;
		}

		String sqlExpression = "";
		try{
			Statement st = conn.createStatement();
			// setMaxRows keeps the driver from returning more than limit rows, since only whether
			// limit rows exist matters. Returns true with limit or more records, false with fewer
			// or on any error.
			st.setMaxRows(limit);
			
			sqlExpression = "SELECT " + "*" + " FROM record"; 
			ResultSet rs = st.executeQuery(sqlExpression);
			for(int i=0; i<limit; ++i){
				if(rs.next() == false){
					return false;
				}
			}
			
			return true;
				
			}catch(Exception e){
				return false;
			}		
	}
	
	// Purpose: 把某一个Protocol Header及其所有通道的记录导出到excel文件
	// Parameters: pref, excel文件名, 开始和结束id, 记录过多时是否压缩
	// Return: 0: success;
	//		   -1: fail
	public int exportPHeaderToExcel(int pref, String excelFileName, int startID, int endID, boolean shrink)
	{
		try{
			// Builds one sheet: software name and version, header details, a title row with TIME
			// and one column per channel, then data with time in column 0 and channel i in column
			// i+1. Returns EXPORT_FAIL when the header or its channels are missing or any step
			// throws.
			ProtocolHeader pheader = queryProtocolHeader(pref);
			if(pheader == null){
				return  EXPORT_FAIL;
			}
			
			int row = 0;										//起始行
			// One Date is reused and reset for every time cell.
			Date time = new Date();
			long stime = pheader.stime.getTime();
			
			int page = 1;										//起始sheet

			// Milliseconds between consecutive ids. Example: srate 5 and id 3 put a row 15,000 ms
			// after stime.
			long timeDiffPerID = pheader.srate * 1000; 
			
			// Appends .xls unless the name already ends in .xls or .XLS.
			if(!excelFileName.endsWith(".XLS") && !excelFileName.endsWith(".xls"))
			{
				excelFileName += ".xls";
			}
			WritableWorkbook workbook = Workbook.createWorkbook(new File(excelFileName));	//excel文件对象
			
			ArrayList<ChannelHeader> chheaders = queryChannelHeader(pref);	
			
			if(chheaders.size() == 0){
				return EXPORT_FAIL;
			}
			
		    DateFormat customDateFormat = new DateFormat ("dd.MM.yyyy HH:mm:ss"); 
		    WritableCellFormat dateFormat = new WritableCellFormat (customDateFormat); 
			
			WritableFont font = new WritableFont(jxl.write.WritableFont.createFont("SansSerif"), 12, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.GREEN );
			WritableCellFormat headerFormat = new WritableCellFormat(font);
			
		    font = new WritableFont(jxl.write.WritableFont.createFont("SansSerif"), 10, WritableFont.BOLD);
			WritableCellFormat titleFormat = new WritableCellFormat(font);
			
			String sheetName = pheader.description;
			// Excel limits sheet names to 31 characters, so longer descriptions are cut.
			if(sheetName.length() > EXCEL_SHEET_NAME_LENGTH)
			{
				sheetName = sheetName.substring(0, EXCEL_SHEET_NAME_LENGTH);
			}
			
		    WritableSheet sheet = workbook.createSheet(sheetName, page);
		    SheetSettings sheetSetting = sheet.getSettings();
		    sheetSetting.setDefaultColumnWidth(EXPORT_DEFAULT_COLUMN_WIDTH);
			Label label = new Label(0, row, "CSSoft", headerFormat); //第一行输出软件名称
			sheet.addCell(label);

			label = new Label(1, row, SOFTWARE_VERSION_INFO, headerFormat); //第一行输出软件版本
			sheet.addCell(label);
			row += 2;

			label = new Label(0, row, "Description", titleFormat);
			sheet.addCell(label);
			label = new Label(1, row, pheader.description);
			sheet.addCell(label);
			row++; 
			
			label = new Label(0, row, "Start Time", titleFormat);
			sheet.addCell(label);
			label = new Label(1, row, DEFAULT_DATE_AND_TIME_FORMAT(pheader.stime));
			sheet.addCell(label);
			row++;
			
			if(pheader.etime != null){
				label = new Label(0, row, "End Time", titleFormat);
				sheet.addCell(label);
				label = new Label(1, row, DEFAULT_DATE_AND_TIME_FORMAT(pheader.etime));
				sheet.addCell(label);
				row++;
			}
			
			label = new Label(0, row, "Sample Rate (sec)", titleFormat);
			sheet.addCell(label);
			label = new Label(1, row,pheader.srate + "");
			sheet.addCell(label);
			row++;
		
			row += 2;
			label = new Label(0, row, "TIME", titleFormat); 		//行首
			sheet.addCell(label);
			
			for(int i = 0; i < chheaders.size(); ++i)				//导出每个通道的标题，如：温度(C)
			{
				ChannelHeader chheader = chheaders.get(i);
				String name;
				
				// Without a channel name the title falls back to dname.number; the unit in
				// parentheses is appended in both cases.
				if(chheader.name == null || chheader.name.length() == 0){
					name = chheader.dname + "." + chheader.number;
				}else{
					name = chheader.name;
				}
				name +=  "(" + chheader.unit +")";
				label = new Label(i + 1, row, name, titleFormat);
				sheet.addCell(label);
			}
			row++;
			
			 
			// Taken when both ids are non-negative or shrink is off; only shrink without a full id
			// range reaches the averaging branch.
			if(((startID >= 0) && (endID >= 0)) || !shrink){
				//有开始和结束id时只导出该区间的记录，否则导出全部记录；每个通道最多导出MAX_EXCEL_LINES_ALLOWED行
				for(int i = 0; i < chheaders.size(); ++i)				//导出每个通道的记录
				{
					ChannelHeader chheader = chheaders.get(i);
					String formatString =  "0";
					int resolution = chheader.resolution;
					// Builds a number format with resolution decimal places: resolution 0 gives 0,
					// resolution 2 gives 0.00.
					for(int ii = 0; ii < resolution; ++ii){
						if(ii == 0){
							formatString += ".0";
						}else{
							formatString += "0";
						}
					}
				    WritableCellFormat  floatFormat  =  new WritableCellFormat(new NumberFormat(formatString)); 

					ArrayList<MeasurementRecord> mrecords;
					if((startID >= 0) && (endID >= 0)){
						mrecords = queryMeasurementRecordWithinCertainPeriod(chheaders.get(i).cref, startID, endID);
					}else{
						mrecords = queryMeasurementRecord(chheaders.get(i).cref);
					}
					
					int size = mrecords.size();

					// Each channel is cut to MAX_EXCEL_LINES_ALLOWED rows; later records are not
					// exported.
					if(size > MAX_EXCEL_LINES_ALLOWED){
						size = MAX_EXCEL_LINES_ALLOWED;
					}
					
					for(int j = 0; j < size; ++j )
					{
						MeasurementRecord mrecord = mrecords.get(j);
						
						// Times come only from the first channel's ids, so the other channels'
						// values are placed by list position rather than by id.
						if(i == 0){														//显示时间一列下
							time.setTime(stime + timeDiffPerID * mrecord.id);
							
							DateTime dateTime = new DateTime(0, row + j, time, dateFormat);
							sheet.addCell(dateTime);
						}
						
						jxl.write.Number number = new jxl.write.Number( i + 1, row + j, mrecord.value, floatFormat);						//导出每条记录的值
						sheet.addCell(number);
					}
				}
			}else{
				//压缩导出：每step条记录取平均值，使总行数不超过MAX_EXCEL_LINES_ALLOWED
				int size = recordsPerChannel(pref);
				// Rounds size / MAX_EXCEL_LINES_ALLOWED up by adding 0.9999. Example: 130,000
				// records give 2.03 + 0.9999, so step 3 and 43,334 rows; 64,000 records give step
				// 1, nothing averaged. size is the first channel's count and is used for every
				// channel.
				int step = (int)(size/(float)MAX_EXCEL_LINES_ALLOWED + 0.9999);
				
			   	for(int i = 0; i < chheaders.size(); ++i)				//导出每个通道的记录
			   	{
			   		ChannelHeader chheader = chheaders.get(i);
			   		
			   		String formatString =  "0";
					int resolution = chheader.resolution;
					for(int ii = 0; ii < resolution; ++ii){
						if(ii == 0){
							formatString += ".0";
						}else{
							formatString += "0";
						}
					}
				    WritableCellFormat  floatFormat  =  new WritableCellFormat(new NumberFormat(formatString));
			   		
			   		ArrayList<MeasurementRecord> mrecords = queryMeasurementRecord(chheaders.get(i).cref);
			   		int recordRow = row;
			   		for(int j = 0; j < mrecords.size(); j += step)
			   		{
			   			MeasurementRecord mrecord = mrecords.get(j);
			   			
			   			float sum = mrecord.value;
			   			int count = 1;
			   			// Adds up to step consecutive records from j; the last group may be
			   			// shorter and is divided by its own count.
			   			for(int k = 1; k < step && j + k < mrecords.size(); ++k){
			   				sum += mrecords.get(j+k).value;
			   				count++;
			   			}
			   			// Rounds to resolution decimals by formatting and parsing back;
			   			// Locale.ROOT gives a dot separator that Float.valueOf parses, and
			   			// Float.valueOf trims the padding. Example: sum 10.0 over 3 with
			   			// resolution 1 gives 3.3.
			   			float average = Float.valueOf(String.format(Locale.ROOT, "%20." + chheader.resolution + "f", sum/count));
	
			   			if(i == 0){														//显示时间一列下
							// A group's time is that of its first record.
							time.setTime(stime + timeDiffPerID * mrecord.id);

							DateTime dateTime = new DateTime(0, recordRow, time, dateFormat);
							sheet.addCell(dateTime);
			   			}
			   			
			   			jxl.write.Number number = new jxl.write.Number( i + 1, recordRow, average, floatFormat);						//导出每条记录的值
			   			sheet.addCell(number);
			   			
			   			recordRow++;
			   		}
			   	}
			}

			// Nothing reaches the file until write(); close() finishes it.
			workbook.write();
			workbook.close();
		}catch(Exception e){
			System.out.println("DBController.exportPHeaderToExcel: " + e.getMessage());
			return EXPORT_FAIL;
		}	
		return EXPORT_SUCCESS;		
	}
	
	// Purpose: export number of pheaders to single file together with their children
	// Parameters: prefs, file name
	// Return: 0: success; -1: fail
	public int exportPHeaderToSingleFile(int[] prefs, String fileName)
	{
		try{
			// Writes, in the order importPHeaderFromSingleFile reads back: an int header count,
			// then for each header the header object, an int channel count, and for each channel
			// the channel object, an int record count and its records. An empty prefs array
			// returns EXPORT_FAIL before any file is created.
			int size = prefs.length;
			if(size < 1){
				return EXPORT_FAIL;
			}

			// Appends .csd unless the name already ends in .csd or .CSD.
			if(!fileName.endsWith(".CSD") && !fileName.endsWith(".csd"))
			{
				fileName += ".csd";
			}
			
			ObjectOutputStream out = new ObjectOutputStream
													(new FileOutputStream(fileName));
			out.writeInt(size);
			
			for(int i = 0; i < size; ++i)
			{
				ProtocolHeader pheader = queryProtocolHeader(prefs[i]);
				out.writeObject(pheader);
				
				ArrayList<ChannelHeader> chheaders = queryChannelHeader(prefs[i]);
				
				//写入chheader的个数
				out.writeInt(chheaders.size());
				
				for(ChannelHeader chheader : chheaders)
				{
					out.writeObject(chheader);
					
					ArrayList<MeasurementRecord> mrecords = queryMeasurementRecord(chheader.cref);
					
					//写入mrecord的个数
					int recordSize = mrecords.size();
					out.writeInt(recordSize);
					
					
					for(MeasurementRecord mrecord : mrecords)
					{
						
						out.writeObject(mrecord);
					}
				}			
			}
			out.close();
			return EXPORT_SUCCESS;
		}catch(Exception e)
		{
			e.printStackTrace();
			return EXPORT_FAIL;
		}
	}
	
	// Purpose: import number of pheaders from single file together with their children
	// Parameters: file name
	// Return: number of pheaders imported
	public int importPHeaderFromSingleFile(String fileName)
	{
		try{
			// resolveClass is overridden so any class name isImportableClass rejects stops the
			// read with InvalidClassException, which the catch turns into IMPORT_FAIL.
			ObjectInputStream in = new ObjectInputStream
														(new FileInputStream(fileName)) {
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if(!isImportableClass(desc.getName())){
						throw new InvalidClassException(desc.getName(), "unexpected class in import file");
					}
					return super.resolveClass(desc);
				}
			};
			int size = in.readInt();
			
			for(int i = 0; i < size; ++i){
	
				ProtocolHeader pheader = (ProtocolHeader) in.readObject();
				// addProtocolHeader gives the header a new pref, which replaces the exported one;
				// channels are re-linked to it, and addChannelHeader gives each a new cref that
				// its records are re-linked to. Import stops at the first header or channel that
				// can't be added, returning IMPORT_FAIL; rows inserted before that remain.
				if(addProtocolHeader(pheader) == false){
					return IMPORT_FAIL;
				}
				
				int chheaderSize = in.readInt();
	
				for(int j = 0; j < chheaderSize; ++j){
					ChannelHeader chheader = (ChannelHeader) in.readObject();
					chheader.pref = pheader.pref;
					if(addChannelHeader(chheader) == false){
						return IMPORT_FAIL;
					}
		
					int mrecordSize = in.readInt();
					
					for(int k = 0; k < mrecordSize; ++k){
						MeasurementRecord mrecord = (MeasurementRecord)in.readObject();
						mrecord.cref = chheader.cref;
						addMeasurementRecord(mrecord);
					}	 
				}
			}
			// Success returns the header count read from the file.
			return size;
		}catch(Exception e){
			System.out.println("importPHeaderToSingleFile: " + e.getMessage());
			return IMPORT_FAIL;
		}	
	}
	
	//classes that may appear in a .csd file written by exportPHeaderToSingleFile
	private static boolean isImportableClass(String className)
	{
		// Accepts any class directly in ProtocolHeader's package plus the listed JDK types.
		// Example: with package p, p.ChannelHeader passes but p.sub.X fails, because another dot
		// follows the package prefix.
		String recordClass = ProtocolHeader.class.getName();
		String recordPackage = recordClass.substring(0, recordClass.lastIndexOf('.') + 1);
		if(className.startsWith(recordPackage) && className.indexOf('.', recordPackage.length()) < 0){
			return true;
		}
		Class<?>[] allowed = new Class<?>[]{ Timestamp.class, Date.class, String.class, Number.class,
				Integer.class, Short.class, Long.class, Float.class, Double.class, Byte.class,
				Boolean.class, Character.class };
		for(Class<?> c : allowed){
			if(c.getName().equals(className)){
				return true;
			}
		}
		return false;
	}
	
	//hack for DS300 strings with encoding problems: replaces the cubic sign, drops the degree sign, repeated spaces and 0 characters
	private String validateString(String s)
	{
		// Works on the trimmed string and keeps its first character unfiltered. For the rest,
		// CUBIC_ASCII becomes 3, DEGREE_ASCII is dropped, a space after a space is skipped and
		// zero characters are removed. An empty or null input throws inside the try, and the input
		// is returned unchanged.
		String result ="";
		
		final char CUBIC_ASCII = 0xB3;
		final char DEGREE_ASCII = 0xB0;
		try{
			String trimed = s.trim();
			
			byte cSpace = 32; 		//ascii code for space
			
			result += trimed.charAt(0);
			
			for(int i = 1; i < trimed.length(); ++i){
				byte c1 = (byte)trimed.charAt(i-1);
				byte c2 = (byte)trimed.charAt(i);
				char c = trimed.charAt(i);
				
				if(c == CUBIC_ASCII){
					result += "3";
				}else{
					if(c == DEGREE_ASCII){
						continue;
					}else{
						// c1 is the previous character of the trimmed input, not of result, so a
						// run of spaces keeps only its first: "a   b" becomes "a b".
						if((c1 == cSpace) && (c2 == cSpace)){
							continue;		//copy only one space
						}else if(c2 == 0){
							continue;		//remove 0 characters
						}else{
							result += trimed.charAt(i);
						}
					}
				}
			}
			return result;
		}catch(Exception e){
			return s;
		}
	}
	
	/**
	 * Derives an end time from the first channel's record count rather than reading etime: stime
	 * plus records times srate seconds. Example: 720 records at srate 5 give stime plus 3,600,000
	 * ms, one hour. Returns null when not opened, when the header is missing or when anything
	 * throws.
	 */
	public Timestamp calculateEndTime(int pref)
	{
		if(this.opened == false){
			return null;
		}
		
		try{
			ProtocolHeader pheader = queryProtocolHeader(pref);
			if(pheader == null){
				return null;
			}
			int totalRecords = recordsPerChannel(pref);
			
			return new Timestamp(pheader.stime.getTime() + totalRecords * pheader.srate * 1000L);
		}catch(Exception e){
			System.out.println("fixEndTime: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Reads the opened flag, which this class never sets to true; a subclass has to.
	 */
	public boolean isOpened()
	{
		return this.opened;
	}
	
	/**
	 * Fills the database with one generated header at srate 5 and, for each of channelno channels
	 * (at most 5, the size of units), 500,000 random values from 0 to 20 with ids 0 to 499,999.
	 * One MeasurementRecord is reused for every insert, since addMeasurementRecord only reads its
	 * fields.
	 */
	public void test()
	{	
		if(this.opened == false){
			System.out.println("not opened");
			return;
		}
		
		ProtocolHeader pheader = new ProtocolHeader();
		int totalline = 500000;
		
		short channelno = 2;
		int total = totalline * channelno;
		pheader.stime = new Timestamp(System.currentTimeMillis());
		pheader.srate = 5;
		// 5000 ms per line matches the srate of 5 seconds.
		pheader.etime = new Timestamp(System.currentTimeMillis() + 5000L * totalline);
		pheader.description = "test for large number of records ( " + totalline*channelno + " ) Time: " + DEFAULT_DATE_AND_TIME_FORMAT(pheader.stime);
		this.addProtocolHeader(pheader);
	
		String[] units = new String[]{"C", "m/h", "%", "Ctd", "bar"};
		for(short i = 1; i <= channelno; ++i){
			ChannelHeader chheader = new ChannelHeader();
			chheader.pref = pheader.pref;
			chheader.chcount = channelno;
			chheader.dname = "CS Dev";
			chheader.number = i;
			chheader.unit = units[i-1];
			chheader.max = 20;
			chheader.min = 0;
			chheader.uuid = "DS300";
			chheader.resolution = 1;
			this.addChannelHeader(chheader);
			
			MeasurementRecord record = new MeasurementRecord();
			record.cref = chheader.cref;
			

			for(int j = 0; j < totalline; ++j){
				record.id = j;
				record.value = 20.0f * (float)Math.random();
				this.addMeasurementRecord(record);
			} 
		}  
	}
	
	public abstract boolean compactDatabase();
	public abstract String getVersionInfo();
	
	/**
	 * Checked by every insert, update and delete and by calculateEndTime and test; false until a
	 * subclass sets it.
	 */
	protected boolean opened = false;
	
	protected final static String DEFAULT_DB_NAME = "csmain";
	protected final static String DEFAULT_DB_ADMIN = "sa";									//预定义的数据库管理员
	/**
	 * Set on each newly created database by newDatabaseInitialization.
	 */
	protected final static String DEFAULT_DB_ADMIN_PWD = "<DB_ADMIN_PASSWORD>"; 							//预定义的改密以后数据库管理员的密码
	
	//以下变量多处引用，保持长度不变
	public final static int MAX_UUID_LENGTH = 36;
	public final static int MAX_UNIT_LENGTH= 15;
	public final static int MAX_NAME_LENGTH= 20;
	public final static int MAX_DESCRIPTION_LENGTH = 255;
	
	public final static String EXPORT_FILE_SUFFIX = ".csd";
	public final static String EXPORT_FILE_SUFFIX_CAPTICAL = ".CSD";
	public final static String EXPORT_FILE_SUFFIX_FILTER = "csd";
	public final static String EXPORT_FILE_SUFFIX_CAPTICAL_FILTER = ".CSD";
	
	protected final static int COLUMN_INDEX_UUID = 1;
	protected final static int COLUMN_INDEX_CHANNEL = 2;
	protected final static int COLUMN_INDEX_TIME = 3;
	protected final static int COLUMN_INDEX_VALUE = 4;
	protected final static int COLUMN_INDEX_UNIT = 5;
	
	protected final static String COLUMN_NAME_PREF = "pref";
	
	/**
	 * Row cap per channel for plain Excel export and the target row count for shrink export.
	 */
	public final static int MAX_EXCEL_LINES_ALLOWED = 64000;
	
	/**
	 * exportPHeaderToExcel and exportPHeaderToSingleFile return EXPORT_SUCCESS or EXPORT_FAIL;
	 * importPHeaderFromSingleFile returns IMPORT_FAIL or the header count read from the file.
	 */
	public final static int EXPORT_SUCCESS = 0;
	public final static int EXPORT_RECORDS_EXCEED_LIMIT = -2;
	public final static int EXPORT_FAIL = -1;
	public final static int IMPORT_FAIL = -3;

	static final int EXPORT_DEFAULT_COLUMN_WIDTH = 20;
	static final int EXCEL_SHEET_NAME_LENGTH = 31;
	static final int EXCEL_PERFORM_WRITE_ACTION_LINE_NUMBER = 5000;
	
	public final static long ONE_SECOND_MILLS = 1000;
	public final static long ONE_MINUTE_MILLS = 60 * ONE_SECOND_MILLS;
	public final static long ONE_HOUR_MILLS = 60 * ONE_MINUTE_MILLS;
	public final static long ONE_DAY_MILLS = 24 * ONE_HOUR_MILLS;
	/**
	 * A 30-day month; unlike the other durations it is not final.
	 */
	public static long ONE_MONTH_MILLS = 30 * ONE_DAY_MILLS;
	
	//显示用的格式统一定义
	public static String DEDAULT_PHEADER_DESCRIPTION_FORMAT ( Timestamp time )
	{
		try{
			// Pattern is day.month.year hour:minute:second with two digits per field except the
			// year; a formatting exception yields Invalid Name.
			return String.format("Records starting from %td.%tm.%tY %tH:%tM:%tS", time, time, time, time, time, time);
		}catch(Exception e){
			return "Invalid Name";
		}
	}
	
	public static String DEDAULT_CS2390_PHEADER_DESCRIPTION_FORMAT ( int channelCount, Timestamp time )
	{
		try{
			// Same timestamp pattern, prefixed by a fixed label and the channel count followed by
			// CH.
			return String.format("CS2390 %dCH %td.%tm.%tY %tH:%tM:%tS", channelCount, time, time, time, time, time, time);
		}catch(Exception e){
			return "Invalid Name";
		}
	}
	
	public static String DEFAULT_DATE_FORMAT ( Timestamp time ){
		 try{                                                                  
			 String date =  String.format("%td.%tm.%tY", time, time, time); 
			 if(date == null){
				 return "Failed";
			 }else{
				 return date;
			 }
		}catch(Exception e){
			return "Failed";
		}	   
	}
	
	public static String DEFAULT_TIME_FORMAT ( Timestamp time ){
		 try{                                                                  
			 String gtime =  String.format("%tH:%tM:%tS", time, time, time); 
			 if(gtime == null){
				 return "Failed";
			 }else{
				 return gtime;
			 }
		}catch(Exception e){
			return "Failed";
		}	   
	}	
	
	public static String DEFAULT_DATE_AND_TIME_FORMAT ( Timestamp time )
	{
		// Joins date and time with one space; either half reads Failed if its formatting throws.
		return DEFAULT_DATE_FORMAT(time) + " " + DEFAULT_TIME_FORMAT(time);
	}
	
	public static final float INVALID_MEASUREMENT_VALUE = -9999.0f;
	public static final float OVERANGE_MEASUREMENT_VALUE = -8888.0f; 
	public static final float SENSOR_CHANGE_VALUE = -8887.0f;
	public static final float UNIT_CHANGE_VALUE = -8886.0f;
	
	/**
	 * Used by addProtocolHeader when a header has no description; the trailing space is part of
	 * the value.
	 */
	public static final String DEFAULT_RECORD_FILE_NAME = "Record File ";
	/**
	 * Written into the second cell of the first row of each Excel export.
	 */
	protected final static String SOFTWARE_VERSION_INFO = "V1_3";
}
