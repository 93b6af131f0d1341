package com.cs.license;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PostInstallLicenseAction extends AbstractInstallAction {

	private Logger logger = LicenseConst.getLogger();
	
	/* possible conditions:
	 *                            Registry     File
	 *bl1License register           T			 T  
	 *bl2License register           F			 T  
	 *bl3License register           T			 F   
	 *bl4License register           F		     F
	 * for bl 4 , createdefault
	 */
	public boolean install(InstallerContext context) {
         // Each branch makes sure both the registry and the file end up with a license. An
         // existing copy is copied to the missing side, and when neither exists a default is
         // created.
         boolean b;
        	try{
      License licReg = myLicenseController.readFromRegistry(); 
      License licFile = myLicenseController.readFromFile();
		
        if(licReg==null){
		   if(licFile!=null){
			   b = myLicenseController.createLicenseRegistry(licFile);
		   }
		   else{
			   b = createNewLicense();
		   }
			
		}
		else{//if install time didn't have files,  readfromFile'll create a new file
			if(licFile!=null){
				b = true;
			}
			else{
				b = myLicenseController.writeLicenseFile(licReg);
			}
		}
		return b;
      
    	}catch(Exception e){
    		logger.log(Level.SEVERE, "install Exception = " + e.getMessage());	
    		return false;
    	}
	}
	
	/**
	 * The result depends only on the file write. A failed registry write is overwritten by the
	 * later assignment.
	 */
	private boolean createNewLicense() {
		boolean success = false;
		License lic = new License(); 
		if (myLicenseController.createLicenseRegistry(lic))
			success = true;
		
		if (myLicenseController.writeLicenseFile(lic))
			success = true;
		else
			success = false;
		
		return success;
	}
	/**
	 * The controller is built with a default License, so the file path used is the one a new
	 * License carries.
	 */
	LicenseController myLicenseController = new ExpirationTypeLicense(new License());
}
