/*
 * Keeps one licence in two stores, named values under a registry key in HKEY_LOCAL_MACHINE
 * (through install4j's WinRegistry) and a serialized file in the applied licence's folder, and
 * reads, writes, clears and restores it in both. The constructor settles appliedLicense first and
 * then loads myLicense through readLicense, which prefers the registry copy and falls back to the
 * file. The file always holds a version string followed by a License object; every writer keeps
 * that order and the reader skips the string and accepts only listed classes. Deleting clears the
 * key and email, resets the version and recomputes LocalID, and the cancel methods write back the
 * old values the caller kept. Subclasses decide validity, input and expiry; the static
 * serialNumber is shared across instances.
 */
package com.cs.license;

import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LicenseController{

	/**
	 * 控制了许可的读入等操作
	 */
	private Logger logger = LicenseConst.getLogger();
	
	/**
	 * 代表删除流程的结束状态：合法
	 */
   public final static int DELETE_LICENSE_VALID = 11;
   
   /**
    * 代表删除流程的结束状态：非法(用户强行关闭窗口等）
    */
   public final static int DELETE_LICENSE_INVALID = 22;
   
   /**
    * 代表删除流程的结束状态：用户操作取消
    */
    public final static int DELETE_LICENSE_USER_CANCEL = 33;
    
    /**
     * 代表删除流程的结束状态：删除失败
     */
     public final static int DELETE_LICENSE_IS_NULL = -11;
    
    /**
     * 代表输入流程的结束状态：合法
     */  
    public static final int INPUT_LICENSE_VALID = 1;

    /**
     * 代表输入流程的结束状态：非法(用户强行关闭窗口等）
     */  
    public static final int INPUT_LICENSE_INVALID = 2;

    /**
     * 代表输入流程的结束状态：用户操作取消
     */  
    public static final int INPUT_LICENSE_USER_CANCEL = 3;   
    
    /**
     * 代表输入流程的结束状态：失败
     */  
    public static final int INPUT_LICENSE_IS_NULL = -1; 
    
    /**
     * Serial number of the licence stored in the registry, four groups such as
     * "AAAA-BBBB-CCCC-DDDD"; null while none is stored. Read when the class loads and again by
     * every readFromRegistry.
     */
    public static String serialNumber = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, LicenseConst.REG_KEY_ROOT, "SerialNo");

    /**
     * The local ID kept in the registry under the value name given, or else the one of the stored
     * licence; null when neither is there.
     */
    public static String getLocalIDFromRegedit(String valueName){
    	String value = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, LicenseConst.REG_KEY_ROOT, valueName);
    	// The second lookup is always the stored "LocalID" value, so passing "LocalID" as
    	// valueName reads the same entry twice.
    	return value != null ? value : (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, LicenseConst.REG_KEY_ROOT, "LocalID");
    }

    /**
     * 我自己的许可对象，是从Registry中读入的，如果没有，使用File中读入的
     */
	protected License myLicense;	
	/**
	 * 正在使用的许可对象，路径用传入的
	 */
	protected License appliedLicense;

	/**
	 * appliedLicense must be set before readLicense runs, because readFromFile builds the file
	 * path from it.
	 */
	public LicenseController(License license){
		if(license != null){
			this.appliedLicense = license;
		}else{
			// A null argument is replaced by a fresh License, so appliedLicense is never null
			// after construction.
			this.appliedLicense = new License();
		}
		// May leave myLicense null; it also runs readFromFile, which can create the licence file
		// as a side effect.
		myLicense = readLicense();
		
	}

	// 返回值：true合法，false,非法
	public  abstract boolean isLicensed();

	public abstract int inputLicenseInformation();

	public abstract int dayToExpire();
	
	// 读取规则，优先Registry，没有Registry,有File，使用File
	// 此处极有可能返回Null的
	public License readLicense(){
		try{
		// Both stores are read even when the registry succeeds, so a missing file is still created
		// here.
		License licReg =readFromRegistry();
		License licFile=readFromFile();
		License lic=null;
		// The registry wins whenever it has a full licence; for example, with both stores present
		// the registry copy is returned and the file copy is discarded.
		if(licReg==null&&licFile==null){
			lic=null;
		}
		else if(licReg!=null)
			lic=licReg;
		else
			lic=licFile;
		return lic;
		}catch(Exception e){
			logger.log(Level.SEVERE, "readLicense Exception=" + e.getMessage());
			return null;
		}
	}
	
	//  如果读取失败，直接返回null即可
	public License readFromRegistry(){
		try
		{
		String value;
		// Every value from User to Version is required: any missing one returns null, so a partly
		// filled key never yields a licence.
		License lic = new License();
			value = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,	LicenseConst.REG_KEY_ROOT, "User");
			if (value == null){
				return null;
			}else{
				lic.setUser(value);
			}
			
			
			value = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,	LicenseConst.REG_KEY_ROOT, "Company");
			if (value == null){
				return null;
			}else{
				lic.setCompany(value);
			}
			
			value = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,	LicenseConst.REG_KEY_ROOT, "LocalID");
			if (value == null){
				return null;
			}else{
				lic.setLocalID(value);
			}
			

			value = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,	LicenseConst.REG_KEY_ROOT, "Key");
			if (value == null){
				return null;
			}else{
				lic.setLicenseKey(value);
			}
			
			
			value = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,	LicenseConst.REG_KEY_ROOT, "SerialNo");
			if (value == null){
				return null;
			}else{
				lic.setSerialNumber(value);
				// The static is updated as soon as SerialNo is read, so it can change even if a
				// later value is missing and the method returns null.
				serialNumber = value;
			}
			
			value = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,	LicenseConst.REG_KEY_ROOT, "Email");
			if (value == null){
				return null;
			}else{
				lic.setEmail(value);
			}
			
			value = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,	LicenseConst.REG_KEY_ROOT, "Version");
			if (value == null){
				return null;
			}else{
				lic.setVersion(value);
			}
			
			// Address is read only when the stored version equals the current one and the current
			// one is not "CSSoft2.0"; otherwise the licence keeps whatever Address the new License
			// starts with.
			if(LicenseConst.VERSION.equals(value)){
				if(!LicenseConst.VERSION.equals("CSSoft2.0")){
					value = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,	LicenseConst.REG_KEY_ROOT, "Address");
					if (value == null){
						// A missing Address is not fatal, unlike the values above; it becomes an
						// empty string.
						lic.setAddress("");
					}else{
						lic.setAddress(value);
					}
				}
			}

		    value = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, LicenseConst.REG_KEY_ROOT, "InstallationDate");
		    // If InstallationDate is absent, Long.parseLong(null) throws NumberFormatException,
		    // which the catch turns into a null result, so both dates are in effect required.
		    lic.getInstallationDate().setTimeInMillis(Long.parseLong(value));
	
		    value = (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, LicenseConst.REG_KEY_ROOT, "CreateDate");
			    lic.getCreateDate().setTimeInMillis(Long.parseLong(value)); 
			return lic;
		}catch(Exception e){
			logger.log(Level.SEVERE, "readFromRegistry Exception=" + e.getMessage());			
		    return null;
		}	
	}
	
	// 如果文件不存在，生成一个License文件，填写一个版本号码和缺省许可，否则什么都不做。
	public License readFromFile(){
		try{
		License lic = new License();		
		// The path is joined with the platform's separator. The same form is used by every read
		// and write of the file.
		File f = new File(appliedLicense.getLicenseFilePath() + File.separator + LicenseConst.LICENSE_FILE_NAME);
		// On first use the file is seeded with the version and a default License, so a missing
		// file yields a default licence rather than null.
		if (!f.exists()) {
				f.createNewFile();
					try{
						License mylic = new License();
						 ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(appliedLicense.getLicenseFilePath() + File.separator + LicenseConst.LICENSE_FILE_NAME));
						 		
						out.writeObject(LicenseConst.VERSION);
						out.writeObject(mylic);
					   out.close();
					}catch(Exception e){
						// If seeding fails the file may stay empty; opening it below then fails on
						// the missing stream header and the method returns null.
						logger.log(Level.SEVERE, "if license file is not exist , writeLicenseFile before readFromFile Exception=" + e.getMessage());			

					}
			}
		ObjectInputStream in = openLicenseInput(appliedLicense.getLicenseFilePath()+ File.separator + LicenseConst.LICENSE_FILE_NAME);
		// 跳过文件头的版本号
		in.readObject().toString();
				// A second object that is not a License throws ClassCastException, which is caught
				// and gives null.
				lic = (License) in.readObject();
	   in.close();
	    return lic;
		}catch(Exception e){
			logger.log(Level.SEVERE, "readFromFile Exception=" + e.getMessage());			
		    return null;
		}
		
	}

	// 许可文件中只包含版本号字符串和License对象及其成员的类型
	private static final String[] LICENSE_FILE_PACKAGES = {
		"com.cs.license.", "java.lang.", "java.util.", "sun.util.calendar."
	};

	/**
	 * Filters every class named in the stream before it is loaded; a rejected name throws
	 * InvalidClassException, which readFromFile turns into null.
	 */
	private static ObjectInputStream openLicenseInput(String path) throws IOException {
		return new ObjectInputStream(new FileInputStream(path)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Strips leading '[' and, for object arrays, the "L...;" wrapper:
				// "[Ljava.lang.String;" becomes "java.lang.String", "[I" becomes "I", and a plain
				// class name stays unchanged.
				String element = name.replaceFirst("^\\[+(L(.*);)?", "$2");
				// A single-character element after a '[' is a primitive array such as "[I" or
				// "[[J", which is allowed without a package check.
				boolean allowed = name.startsWith("[") && element.length() == 1;
				// Stops at the first matching prefix; a name outside the four packages leaves
				// allowed false.
				for (int i = 0; !allowed && i < LICENSE_FILE_PACKAGES.length; i++) {
					allowed = element.startsWith(LICENSE_FILE_PACKAGES[i]);
				}
				if (!allowed) {
					throw new InvalidClassException(name, "unexpected class in license file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	// 使用当前Applied生成注册表
	public boolean createLicenseRegistry(){
		// Writes the applied licence, the same one whose path readFromFile uses.
		return createLicenseRegistry(appliedLicense);
	}
	
	public boolean createLicenseRegistry(License lic){

		// The key is created only if absent; if creation fails nothing is written.
		if (!WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE,	LicenseConst.REG_KEY_ROOT)){
			   if (!WinRegistry.createKey(RegistryRoot.HKEY_LOCAL_MACHINE,LicenseConst.REG_KEY_ROOT))
		              return false;
		}
			   
		       // Each write that fails returns false at once, leaving the values already written
		       // in place.
		       if(!(WinRegistry.setValue( RegistryRoot.HKEY_LOCAL_MACHINE, 
		    		   LicenseConst.REG_KEY_ROOT, "User", lic.getUser() )))
		             return false;
		       
		       if(!(WinRegistry.setValue( RegistryRoot.HKEY_LOCAL_MACHINE, 
		    		   LicenseConst.REG_KEY_ROOT, "Company", lic.getCompany() )))
		             return false;

		       if(!(WinRegistry.setValue( RegistryRoot.HKEY_LOCAL_MACHINE, 
		    		   LicenseConst.REG_KEY_ROOT, "LocalID", lic.getLocalID() )))
		             return false;
		       
		       if(!(WinRegistry.setValue( RegistryRoot.HKEY_LOCAL_MACHINE, 
		    		   LicenseConst.REG_KEY_ROOT, "Key", lic.getLicenseKey() )))
		             return false;
		       
		       if(!(WinRegistry.setValue( RegistryRoot.HKEY_LOCAL_MACHINE, 
		    		   LicenseConst.REG_KEY_ROOT, "SerialNo", lic.getSerialNumber() )))
		             return false;
		       
		       if(!(WinRegistry.setValue( RegistryRoot.HKEY_LOCAL_MACHINE, 
		    		   LicenseConst.REG_KEY_ROOT, "Email", lic.getEmail() )))
		             return false;
		       
		       // The stored version is always the current constant, not lic.getVersion().
		       if(!(WinRegistry.setValue( RegistryRoot.HKEY_LOCAL_MACHINE, 
		    		   LicenseConst.REG_KEY_ROOT, "Version", LicenseConst.VERSION)))
		             return false;
		       
		       // Address写入失败不影响结果
		       WinRegistry.setValue( RegistryRoot.HKEY_LOCAL_MACHINE, 
		    		   LicenseConst.REG_KEY_ROOT, "Address", lic.getAddress());

		       // Dates are stored as millisecond strings, the form readFromRegistry parses back
		       // with Long.parseLong.
		       if(!(WinRegistry.setValue( RegistryRoot.HKEY_LOCAL_MACHINE, 
		    		   LicenseConst.REG_KEY_ROOT, "CreateDate", String.valueOf(lic.getCreateDate().getTimeInMillis())) ))
		             return false;
		       
		       if(!(WinRegistry.setValue( RegistryRoot.HKEY_LOCAL_MACHINE, 
		    		   LicenseConst.REG_KEY_ROOT, "InstallationDate", String.valueOf( lic.getInstallationDate().getTimeInMillis()) )))
		             return false;
		
		return true;
	}
	
	public boolean writeLicenseFile(){
		return writeLicenseFile(appliedLicense);
	}
	
	/**
	 * Overwrites the whole file at lic's own path, writing the version and then the object in the
	 * order readFromFile expects; a null licence gives false.
	 */
	public boolean writeLicenseFile(License lic){
		if(lic!=null){
		try{
			 ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(lic.getLicenseFilePath() + File.separator + LicenseConst.LICENSE_FILE_NAME));
			 		
			out.writeObject(LicenseConst.VERSION);
			
			out.writeObject(lic);
		   out.close();
		return true;
		}catch(Exception e){
			logger.log(Level.SEVERE, "writeLicenseFile Exception=" + e.getMessage());			
		  return false;
		}
		}else
			return false;
	}

	/**
	 * 在删除许可时，去除注册表中的激活码和邮箱，版本设为当前版本，LocalID重新计算
	 */
	public boolean deleteLicenseKeyFromRegistry(){
		String newLicense = "";
			// With no key there is nothing to clear, so this counts as success.
			if(!WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, LicenseConst.REG_KEY_ROOT))
				return true;
			
			// Steps run in order Key, Version, Email, LocalID; a failure returns false and keeps
			// the earlier changes, which cancelDeleteLicenseKeyFromRegistry can put back.
			if(!WinRegistry.setValue(RegistryRoot.HKEY_LOCAL_MACHINE,LicenseConst.REG_KEY_ROOT, "Key" , newLicense))
				return false;
			
			if(!WinRegistry.setValue(RegistryRoot.HKEY_LOCAL_MACHINE,LicenseConst.REG_KEY_ROOT, "Version" , LicenseConst.VERSION))
				return false;
			
			if(!WinRegistry.setValue(RegistryRoot.HKEY_LOCAL_MACHINE,LicenseConst.REG_KEY_ROOT, "Email" , ""))
				return false;
			
			// LocalID is replaced by a freshly computed value, not cleared.
			if(!WinRegistry.setValue(RegistryRoot.HKEY_LOCAL_MACHINE,LicenseConst.REG_KEY_ROOT, "LocalID" , License.calculateLocalID()))
				return false;
		
		return true;
	}
	
	/**
	 * 在删除许可时，把信息从许可文件中删除掉
	 */
	public boolean deleteLicenseKeyFromLicFile(License lic){
		if(lic != null){
			try{
				// The caller's object is changed in place, so the old key, version, email and
				// LocalID must be saved before this call if a cancel may follow.
				lic.setLicenseKey("");
                lic.setVersion(LicenseConst.VERSION);
                lic.setEmail("");
                lic.setLocalID(License.calculateLocalID());
					ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(lic.getLicenseFilePath() + File.separator + LicenseConst.LICENSE_FILE_NAME));		 		
					out.writeObject(LicenseConst.VERSION);
					out.writeObject(lic);
				out.close();
				return true;
			}catch(Exception e){
				logger.log(Level.SEVERE, "deleteLicenseKeyFromLicFile Exception=" + e.getMessage());	
				return false;
			}
		}else
			return false;
	}
	
	/**
	 * 在取消删除时，把从Registry中删除掉的信息还原
	 */	
	public boolean cancelDeleteLicenseKeyFromRegistry(String oldLicenseKey,String oldVersion,String oldEmail,String oldLocalid){
			// Mirrors deleteLicenseKeyFromRegistry step for step, writing the supplied old values
			// instead of the cleared ones.
			if(!WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, LicenseConst.REG_KEY_ROOT))
				return true;
			
			if(!WinRegistry.setValue(RegistryRoot.HKEY_LOCAL_MACHINE,LicenseConst.REG_KEY_ROOT, "Key" , oldLicenseKey))
				return false;
			
			if(!WinRegistry.setValue(RegistryRoot.HKEY_LOCAL_MACHINE,LicenseConst.REG_KEY_ROOT, "Version" , oldVersion))
				return false;
			
			if(!WinRegistry.setValue(RegistryRoot.HKEY_LOCAL_MACHINE,LicenseConst.REG_KEY_ROOT, "Email" , oldEmail))
				return false;
			
			if(!WinRegistry.setValue(RegistryRoot.HKEY_LOCAL_MACHINE,LicenseConst.REG_KEY_ROOT, "LocalID" , oldLocalid))
				return false;
		
		return true;
	}
	
	
	/**
	 * 在取消许可删除时，把修改过的许可的信息再修改回来
	 */
	public boolean cancelDeleteLicenseKeyFromLicFile(License lic, String oldLicenseKey,String oldversion, String oldemail,String oldLocalid){
		if(lic!=null){
			try{
				lic.setLicenseKey(oldLicenseKey);
       			lic.setEmail(oldemail);
  				lic.setVersion(oldversion);
				lic.setLocalID(oldLocalid);
    				
					ObjectOutputStream out = new ObjectOutputStream(new 
					FileOutputStream(lic.getLicenseFilePath() + File.separator + LicenseConst.LICENSE_FILE_NAME));		 		
					// The header is the restored version, not the constant; readFromFile ignores
					// the header, so loading is unaffected.
					out.writeObject(oldversion);
					out.writeObject(lic);
				out.close();
				return true;
			}catch(Exception e){
				logger.log(Level.SEVERE, "writeLicenseFile Exception=" + e.getMessage());			
				return false;
			}
		}else
			return false;
	}
	
	
	/**
	* 删除网上注册信息
	* @param localid 本地连接号
	* @param sn 网上注册的序列号
	* @return 服务器的应答，参数为空时返回""，出错时返回"E"
	*/
	public String deleteRegistrationInformationFromServer(String localid,String sn){
		// This local logger shadows the field but comes from the same LicenseConst.getLogger().
		Logger logger = LicenseConst.getLogger();		  
        logger.log(Level.INFO, "B LicenseController/deleteRegistrationInformationFromServer localid: " + localid);
        logger.log(Level.INFO, "B LicenseController/deleteRegistrationInformationFromServer sn: " + sn);
				
		// Null or blank arguments return "" before any network use, so "" also means no request
		// was sent.
		if(localid == null)
			return "";
				
		if(sn == null)
			return "";
				
		if("".equals(localid.trim()) || "".equals(sn.trim()))
			return "";
				
			logger.log(Level.INFO, "e LicenseController/deleteRegistrationInformationFromServer localid: " + localid);
			logger.log(Level.INFO, "e LicenseController/deleteRegistrationInformationFromServer sn: " + sn);
			
			URL url = null;
			String strUrlParam = "";
			String myRespond = "";
			
			try{
				url = new URL("http://license.example:8880/deactivation/online.php");

				// Both values are URL-encoded in GBK; localid is trimmed first, sn is encoded as
				// given.
				strUrlParam = "action=OnlineDelActivation&softtype=" + LicenseConst.SOFT_TYPE + "&localid=" + URLEncoder.encode(localid.trim(), "gbk") + "&sn=" + URLEncoder.encode(sn, "gbk");

				HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setRequestMethod("POST");

				// The body must be written and closed before getInputStream, which sends the POST
				// and waits for the reply.
				OutputStreamWriter wr = new OutputStreamWriter(httpUrlConnection.getOutputStream() ,"gbk");
				logger.log(Level.INFO, "LicenseController/deleteRegistrationInformationFromServer setRequestMethod");
				wr.write(strUrlParam);
				wr.flush();
				wr.close();
				// The reply is decoded with the platform default charset, not GBK.
				BufferedReader urlRespond = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
			
				StringBuffer line = new StringBuffer();
				
				logger.log(Level.INFO, "LicenseController/deleteRegistrationInformationFromServer read");
				
				
				// Lines are trimmed and joined with no separator, for example "OK\n 1 \n" becomes
				// "OK1"; an empty reply returns "".
				while((myRespond = urlRespond.readLine()) != null)
					line.append(myRespond.trim());

				urlRespond.close();
				myRespond = line.toString();
				logger.log(Level.INFO, "LicenseController/deleteRegistrationInformationFromServer myRespond="+ myRespond);	
			
				return myRespond;
							
			}catch(MalformedURLException murle){
				logger.log(Level.SEVERE, "sendRequest MalformedURLException :" + murle.getMessage());		
				return "E";
			}catch(SocketTimeoutException stoe){
				logger.log(Level.SEVERE, "sendRequest SocketTimeoutException :" + stoe.getMessage());		
				return "E";
			}catch(IOException ioe){
				logger.log(Level.SEVERE, "sendRequest IOException :" + ioe.getMessage());		
				return "E";
			}
	}

		
    /**
	*  创建停用密匙
	* createDeActivationKey(String localID)
	* @param localID 本地连接号
	* @return 停用密匙，参数为空时返回""，出错时返回"E"
	*/
	public String createDeActivationKey(String localID){
		// Null or blank input returns "" without calling License.createKey.
		if(localID == null){
			return "";
		}
		if("".equals(localID.trim())){
			return "";
		}
		
		String deActivationKey = "";		
		try{
		    deActivationKey = License.createKey("?=",localID,"");
			return deActivationKey;
		}catch(Exception e){
			return "E";
		}	
		
	}


}
