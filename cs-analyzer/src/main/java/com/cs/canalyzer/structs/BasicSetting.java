package com.cs.canalyzer.structs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * The service company shown on reports. The dialog that edits it reads ServiceCompanyName's
 * length, so that one is never null; a null logo path means no logo. The values are kept across
 * starts in one properties file in the user's home folder, each under its field's name.
 */
public class BasicSetting {

	public String ServiceCompanyName = "";
	public String ServiceAddressLine1 = "";
	public String ServiceAddressLine2 = "";
	public String ServiceAddressLine3 = "";
	public String ServiceResponsiblePerson = "";
	public String ServicePhone = "";
	public String ServiceFax = "";
	public String ServiceEmail = "";
	public String ServiceWebpage = "";
	public String ServiceLogoFilePath = null;

	private static File file() {
		// user.home is read on each call, so changing it at run time moves the file.
		return new File(System.getProperty("user.home"), "cs-service-company.properties");
	}

	/** Reads the kept values; a value not kept, or no file, leaves the field as it is. */
	public void load() {
		Properties kept = new Properties();
		try (FileInputStream in = new FileInputStream(file())) {
			kept.load(in);
			// Every public field is read and set as a String; a public field of another type would
			// throw here and the rest of the load would be skipped.
			for (Field f : BasicSetting.class.getFields()) {
				f.set(this, kept.getProperty(f.getName(), (String) f.get(this)));
			}
		} catch (Exception e) {
			// nothing kept yet
		}
	}

	/** Writes the values to the file; a null logo path is not written. */
	public void store() {
		Properties kept = new Properties();
		try (FileOutputStream out = new FileOutputStream(file())) {
			for (Field f : BasicSetting.class.getFields()) {
				// Properties rejects null values, so a null field is left out, and load then keeps
				// whatever that field holds.
				if (f.get(this) != null) {
					kept.setProperty(f.getName(), (String) f.get(this));
				}
			}
			kept.store(out, "Service company");
		} catch (Exception e) {
			// On failure the values stay only in memory.
			e.printStackTrace();
		}
	}
}
