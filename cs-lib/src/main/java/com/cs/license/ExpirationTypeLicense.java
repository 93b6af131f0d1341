/*
 * Decides whether the product is licensed and how many days remain, using a License read from both
 * the registry and a license file, and drives modal dialogs to enter or delete a registration.
 * Each check rereads both stores. The registry copy becomes the inherited myLicense when it
 * exists, and the dialog helpers then modify myLicense in place before it is written back to both
 * stores. install keeps the two stores in step and creates a new License only when both are empty.
 * Accepting checks and successful registration set LicenseConst.IS_HAD_REG; failed or deleted
 * registration clears it.
 */
package com.cs.license;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class ExpirationTypeLicense extends LicenseController {
	
	private Logger logger;
	
	public ExpirationTypeLicense(License license) {
		super(license);
		logger = LicenseConst.getLogger();
		loggerLicenseConst(logger);
	}

	/**
	 * Returns true without reading either store in a license-free locale. Otherwise it uses the
	 * registry License if present, else the file License, and returns false if neither exists. The
	 * stored version then picks one of three key tests.
	 */
	@Override
	public boolean isLicensed() {
		if (License.isLicenseFreeLocale()){
			return true;
		}
		// Cleared first so that every path returning false leaves it false; only the accepting
		// branches set it again.
		LicenseConst.IS_HAD_REG = false;
		License licReg = null;
		License licFile = null;
		
		licReg = readFromRegistry();
		licFile = readFromFile();
		
		if (licReg==null) {
			if (licFile==null){
				return false;
			} else {
				myLicense = licFile;
			}
		} else {
			myLicense = licReg;
			if ( licFile!=null && licReg.getInstallationDate().after(licFile.getInstallationDate())){// If registry is changed.
			}
		}
		
		//backward compatible
		String curVersion = myLicense.getVersion();
		if (curVersion == null){
			//V1.X
		} else {
			// Keeps the last three characters, so a stored version such as "V3.2" becomes "3.2".
			// The next line also turns a comma into a point, so "3,2" parses as 3.2.
			int tmpVersionLen = curVersion.length();
			curVersion = curVersion.substring(tmpVersionLen-3, tmpVersionLen);
		}
		float fCurVersion = Float.valueOf(curVersion.replace(',', '.')).floatValue();
		logger.log(Level.INFO, "check version :"+myLicense.getVersion());
		logger.log(Level.INFO, "check LicenseKey :"+maskKey(myLicense.getLicenseKey()));
		logger.log(Level.INFO, "check loaclid :"+myLicense.getLocalID());
		// Keys from versions before 3.3 must equal the old-style key recomputed from this
		// machine's local ID. An empty key skips this test and the next one, then fails the
		// pattern test below.
		if ( !"".equals(myLicense.getLicenseKey()) && fCurVersion < 3.3f ){
	    	License newLicense = new License();//just for call method
			String validKey = newLicense.calculateOldLicenseKey(newLicense.calculateLocalID());
			// No old key is made (null), so no stored key of an older version passes.
			if (validKey != null && validKey.compareTo(myLicense.getLicenseKey())==0){
				//Successfully found the right license key in .lic file
				LicenseConst.IS_HAD_REG = true;
				return true; 
			}else{
				return false;
			}
		}
		
		/****** for V3.3's CompanyName, UserName ******/
		if ( !"".equals(myLicense.getLicenseKey()) && fCurVersion == 3.3f ){
			// A version of exactly 3.3 with any non-empty key is accepted without checking the
			// key's form.
			LicenseConst.IS_HAD_REG = true;
			return true;
		}

		// For later versions only the key's shape is checked.
		if (checkLicenseKey(myLicense.getLicenseKey())) {
			LicenseConst.IS_HAD_REG = true;
			return true;
		}else return false;
	}

	/**
	 * Accepts four or six hyphen-separated groups of three or four word characters (letters,
	 * digits or underscore). matches() needs the whole key to fit, so "AB12-CDE-FGH3-IJK" passes
	 * but a five-group key fails.
	 */
	protected boolean checkLicenseKey(String key) {
		Pattern pattern = Pattern.compile("(\\w{3,4}-\\w{3,4}-\\w{3,4}-\\w{3,4}-\\w{3,4}-\\w{3,4})|(\\w{3,4}-\\w{3,4}-\\w{3,4}-\\w{3,4})");
        Matcher matcher = pattern.matcher(key);
        boolean b= matcher.matches();
		return b;
	}

	/**
	 * Counts whole days until the installation date plus LicenseConst.EXPIRATION_PERIOD_MILLI, and
	 * returns -1 when neither store has a license. When the registry date is later than the file
	 * date, the earlier file date is used, so a later registry date does not extend the period.
	 */
	@Override
	public int dayToExpire() {
		boolean success = true;
		
		Calendar today = Calendar.getInstance();
		Calendar endDate = Calendar.getInstance();
		
		License licReg = null;
		License licFile = null;			
		licReg = readFromRegistry();
		licFile = readFromFile();
		if (licReg==null) {
			if (licFile==null){
				return -1;
			} else {
				myLicense = licFile;
				endDate.setTimeInMillis(licFile.getInstallationDate().getTimeInMillis()+LicenseConst.EXPIRATION_PERIOD_MILLI);
			}
		} else {
			myLicense = licReg;
			if ( licFile!=null && licReg.getInstallationDate().after(licFile.getInstallationDate())){// If registry is changed.
				endDate.setTimeInMillis(licFile.getInstallationDate().getTimeInMillis()+LicenseConst.EXPIRATION_PERIOD_MILLI);
			} else {
				endDate.setTimeInMillis(licReg.getInstallationDate().getTimeInMillis()+LicenseConst.EXPIRATION_PERIOD_MILLI);
			}
		}
		
		// Long division truncates toward zero: 2.7 days left gives 2, and 0.4 day past the end
		// still gives 0. The result turns negative only a full day after the end, so -1 can also
		// mean between one and two days past the end.
		int days= (int)( (endDate.getTimeInMillis() - today.getTimeInMillis())/LicenseConst.ONE_DAY_MILLS ) ;
		logger.log(Level.INFO, "leftdays :"+days);
		return days;
    }
	
	/**
	 * Brings registry and file into step. If both are empty, a fresh License is written to both.
	 * If only the registry is empty, it is restored from the file. If only the file is empty, it
	 * is rewritten from the registry. If both are present, nothing changes. Any exception gives
	 * false.
	 */
	public boolean install(){
		try {
			License licReg = null;
			License licFile = null;	

			licReg = readFromRegistry();
			licFile = readFromFile();
			
			if (licReg==null) {// Register is empty, i.e. first time installation or recover process
				if (licFile==null){// file is also empty
					return createNewLicense();
				} else {
					return createLicenseRegistry(licFile);// file is not empty and registry is empty, i.e. recover process
				}
			}
			if(licFile!=null){
				return true;// file is not empty and registry is not empty, no need to modify
			} else {
				return writeLicenseFile(licReg);// file is empty and reg is not empty
			}
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * The returned value follows only the file write, so a failed registry write alongside a
	 * successful file write still yields true.
	 */
	private boolean createNewLicense() {
		boolean success = false;
		License lic = new License();
		if (createLicenseRegistry(lic)) success=true;
		if (writeLicenseFile(lic)){
			success=true;
		} else {
			success=false;
		}	
		return success;
	}

	/**
	 * Returns -1 when no license can be read and passes through any non-1 result from the dialog.
	 * It returns 3 when the registry lacks a non-blank key after saving, and 1 on success.
	 */
	@Override
	public int inputLicenseInformation(){
		int intOfflineRegReturnValue;
		ExpirationTypeLicense.class.getName();	
		Level intLogLevelInfo = Level.INFO;
		
		myLicense = readLicense();
		
		if (myLicense==null){
		    logger.log(intLogLevelInfo, "readLicense is :"+myLicense+", project die.");		    
		    return -1;
		}
		
		// copy of the current license, written back if registration fails
		License myOldLicense = new License();
		// Fields are copied one by one because the dialogs below modify myLicense in place.
		myOldLicense.setLocalID(myLicense.getLocalID());
		myOldLicense.setLicenseKey(myLicense.getLicenseKey());
		myOldLicense.setSerialNumber(myLicense.getSerialNumber());
		myOldLicense.setVersion(myLicense.getVersion());
		myOldLicense.setCompany(myLicense.getCompany());
		myOldLicense.setUser(myLicense.getUser());
		myOldLicense.setEmail(myLicense.getEmail());
		myOldLicense.setCreateDate(myLicense.getCreateDate());
		myOldLicense.setInstallationDate(myLicense.getInstallationDate());
		myOldLicense.setAddress(myLicense.getAddress());
		
		// Which dialog appears depends only on LicenseConst.DISPLAY_ONLINE_REGISTRATION; false
		// gives the key-only CustLicenseDialog.
		if (!LicenseConst.DISPLAY_ONLINE_REGISTRATION){
			intOfflineRegReturnValue = custLicenseDialog(new CustLicenseDialog(null, myLicense));
			if (intOfflineRegReturnValue != 1) return intOfflineRegReturnValue;
		} else {
			intOfflineRegReturnValue = licenseDialog(new LicenseDialog(null, myLicense));
			if (intOfflineRegReturnValue != 1) return intOfflineRegReturnValue;
		}
		
		// The file is written before the registry, and the registry is then read back to confirm.
		// A missing license or a null or blank key there counts as a failed registration.
		writeLicenseFile(myLicense);// writes license to file
		createLicenseRegistry(myLicense);// writes license to registry
		License newRegLicense = readFromRegistry();
		if(newRegLicense!=null){
			if(newRegLicense.getLicenseKey()==null){
				return dealWithRegAfterRegFail(myOldLicense);
			}else{
				if("".equals(newRegLicense.getLicenseKey().trim()))
				{
					return dealWithRegAfterRegFail(myOldLicense);
				}
			}
		}else{
			return dealWithRegAfterRegFail(myOldLicense);
		}
		LicenseConst.IS_HAD_REG = true;
		return 1;
	}
	
	/**
	 * Writes the previous license back to the file only, then asks the server to drop the
	 * registration for the new local ID and serial number. It shows a message chosen from the
	 * os.name property and always returns 3 with IS_HAD_REG cleared.
	 */
	private int dealWithRegAfterRegFail(License myOldLicense){
		writeLicenseFile(myOldLicense);// writes license to file
		deleteRegistrationInformationFromServer(myLicense.getLocalID(), myLicense.getSerialNumber());
	
		String jarspecstr = System.getProperty("os.name");
		if (jarspecstr.indexOf("Vista")!=-1){
			JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("com/cs/cslibText").getString("registratrion_need_admin_right_in_win7"));
		}else{
			JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("com/cs/cslibText").getString("reg_err"));
		}
		LicenseConst.IS_HAD_REG = false;
		return 3;
	}
	
	/**
	 * Shows a modal delete dialog. It returns -11 when no license exists, 11 when the dialog
	 * reports success (clearing IS_HAD_REG) and 22 otherwise.
	 */
	public int deleteLicenseInformation() {
		ExpirationTypeLicense.class.getName();
		myLicense = readLicense();
		if (myLicense==null){
		    logger.log(Level.INFO, "readLicense is :"+myLicense+", project die.");
		    return -11;
		}
		DeleteLicenseDialog delLicenseDig = new DeleteLicenseDialog(null, myLicense);
		delLicenseDig.setModal(true);
        delLicenseDig.setVisible(true);
        if (delLicenseDig.isDelSuc()){
            LicenseConst.IS_HAD_REG = false;
        	return 11;
        } else {
        	return 22;
        }
	}
	
	/**
	 * Blocks on a modal dialog, then acts on its choice. Choice 1 takes an entered key; choice 3
	 * fills in the user details and computes the key; choice 2 returns 3. Any other choice returns
	 * 1 with myLicense unchanged.
	 */
	private int licenseDialog(LicenseDialog licDlg) {
		
		Level intLogLevelInfo = Level.INFO;
		licDlg.setModal(true);
		licDlg.setVisible(true);
		logger.log(intLogLevelInfo, "GetChoiceFromLicenseDialog :"+licDlg.getChoice());
		if ((licDlg.getChoice() == 1) || (licDlg.getChoice() == 3) ){
			String encoding = System.getProperty("file.encoding");// Just for log display of user input character
			logger.log(intLogLevelInfo, "File Encoding :"+encoding);
			logger.log(intLogLevelInfo, "Choice button :"+licDlg.getChoice());
			logger.log(intLogLevelInfo, "GetRegCompanyNameFromLicenseDialog :"+licDlg.getComapnyName());
			logger.log(intLogLevelInfo, "GetRegUserNameFromLicenseDialog :"+licDlg.getUserName());
			logger.log(intLogLevelInfo, "GetRegSerialNumberFromLicenseDialog :"+licDlg.getSerialNumber());
			logger.log(intLogLevelInfo, "GetRegEmailFromLicenseDialog :"+licDlg.getEmail());
			
    		/****** only for offline ******/
		    if (licDlg.getChoice() == 1){
			    logger.log(intLogLevelInfo, "OfflineReg getEnteredLicenseKeyFromLicenseDialog :"+maskKey(licDlg.getEnteredLicenseKey()));
			    // A null, blank or invalid key returns 2 before the serial number, email and
			    // address are touched. The trimmed key is already stored in myLicense when
			    // isValidLicenseKey rejects it.
			    if (licDlg.getEnteredLicenseKey()==null){
			    	return 2;
			    }else{
			    	if ("".equals(licDlg.getEnteredLicenseKey().trim())) return 2;
			    }
			    myLicense.setLicenseKey(licDlg.getEnteredLicenseKey().trim());
			    License multiInstance = new License();//just for call method
			    if (!multiInstance.isValidLicenseKey(myLicense.getLicenseKey())) {
			    	return 2;
			    } 
			    myLicense.setSerialNumber(licDlg.getSerialNumber());
			    // An offline registration stores an empty email and address.
			    myLicense.setEmail("");
			    myLicense.setAddress("");
		    }
		    else if((licDlg.getChoice() == 3)) {
		    	myLicense.setUser(licDlg.getUserName());
		    	myLicense.setCompany(licDlg.getComapnyName());
		    	myLicense.setSerialNumber(licDlg.getSerialNumber());
		    	myLicense.setEmail(licDlg.getEmail());
		    	myLicense.setAddress(licDlg.getAddress());
		    	// For choice 3 the key is not typed but derived from the result of
		    	// calculateLocalID.
		    	myLicense.setLicenseKey(License.calculateLicenseKey(License.calculateLocalID()));
		    }				   
		} else if (licDlg.getChoice() == 2) {
			return 3;
		}
		return 1;
	}
	
	/**
	 * Key-only variant. Choice 1 blanks user, company, serial number and email, then checks the
	 * entered key as licenseDialog does, returning 2 for null, blank or invalid input. Every other
	 * choice returns 3.
	 */
	private int custLicenseDialog(CustLicenseDialog licDlg) {
		
		Level intLogLevelInfo = Level.INFO;
		licDlg.setModal(true);
		licDlg.setVisible(true);
		logger.log(intLogLevelInfo, "GetChoiceFromLicenseDialog :"+licDlg.getChoice());
		if (licDlg.getChoice() == 1){
			myLicense.setUser("");
			myLicense.setCompany("");
			myLicense.setSerialNumber("");
			myLicense.setEmail("");
			
			String encoding = System.getProperty("file.encoding");// Just for log display of user input character
			logger.log(intLogLevelInfo, "File Encoding :"+encoding);
			logger.log(intLogLevelInfo, "GetRegCompanyNameFromLicenseDialog :"+licDlg.getComapnyName());
			logger.log(intLogLevelInfo, "GetRegUserNameFromLicenseDialog :"+licDlg.getUserName());
			logger.log(intLogLevelInfo, "GetRegSerialNumberFromLicenseDialog :"+licDlg.getSerialNumber());
			logger.log(intLogLevelInfo, "GetRegEmailFromLicenseDialog :"+licDlg.getEmail());
			
    		/****** only for offline ******/
			logger.log(intLogLevelInfo, "OfflineReg getEnteredLicenseKeyFromLicenseDialog :"+maskKey(licDlg.getEnteredLicenseKey()));
			if (licDlg.getEnteredLicenseKey()==null){
			    return 2;
			}else{
			    if ("".equals(licDlg.getEnteredLicenseKey().trim())) return 2;
			}
			myLicense.setLicenseKey(licDlg.getEnteredLicenseKey().trim());
			License multiInstance = new License();//just for call method
			if (!multiInstance.isValidLicenseKey(myLicense.getLicenseKey())) {
			    return 2;
			}
   			return 1;
		} else {
			return 3;
		}
	}
	
	/**
	 * Prints the file license, then the registry license, to standard output and always returns
	 * true.
	 */
	public boolean test(){
		License lic = readFromFile();
		System.out.println(lic);
		lic = readFromRegistry();
		System.out.println(lic);
		return true;
	}
	
	private void loggerLicenseConst(Logger logger){
		Level intLogLevelInfo = Level.INFO;
	}

	private String converString(String value) {
		try {
			return new String(value.getBytes("utf-8"), "utf-8");
		} catch (UnsupportedEncodingException unencodinge) {
			logger.log(Level.SEVERE, "UnsupportedEncodingException :"+unencodinge.getMessage());
			return value + "conversionString meet error.";
		}
	}

	// Hides a license key in log output.
	private static String maskKey(String key) {
		// Null is logged as the word "null", an empty key as empty, and any other key as "****"
		// whatever its length.
		if (key == null) return "null";
		return key.isEmpty() ? "" : "****";
	}

}
