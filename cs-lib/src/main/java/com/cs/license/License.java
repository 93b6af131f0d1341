package com.cs.license;

import java.io.Serializable;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.logging.Level;

/**
 * One licence as the registry and the licence file keep it. The licence file holds it serialized,
 * so its fields are only of types the file reader accepts (com.cs.license., java.lang.,
 * java.util.).
 */
public class License implements Serializable {

	/**
	 * The licence file holds this class serialized, so changing this number makes existing files
	 * fail to read, and readFromFile then returns null.
	 */
	private static final long serialVersionUID = 1L;

	private String user = "";
	private String company = "";
	private String localID;
	private String licenseKey = "";
	private String serialNumber = "";
	private String email = "";
	private String version = LicenseConst.VERSION;
	private String address = "";
	/**
	 * Both dates start at the time of construction. The registry and file readers overwrite them
	 * with the stored values.
	 */
	private Calendar installationDate = Calendar.getInstance();
	private Calendar createDate = Calendar.getInstance();

	/**
	 * A fresh licence of this machine: installed and created now, of the current version, with
	 * no key.
	 */
	public License() {
		// Every new License enumerates the network adapters, including the throwaway ones the
		// readers create and then overwrite.
		localID = calculateLocalID();
	}

	/**
	 * The folder the licence file lies in: the user's home folder.
	 */
	public String getLicenseFilePath() {
		// Callers join this folder, File.separator and LICENSE_FILE_NAME to get the file's path.
		return System.getProperty("user.home");
	}

	/**
	 * No locale runs free of the licence check.
	 */
	public static boolean isLicenseFreeLocale() {
		return false;
	}

	/**
	 * An ID of this machine, four groups of four hex digits, made from the hardware address of
	 * its first network adapter (by index; loopback and virtual ones left out), or from the
	 * system's name and architecture where it has none.
	 */
	public static String calculateLocalID() {
		String machine = System.getProperty("os.name") + "/" + System.getProperty("os.arch");
		try {
			int index = Integer.MAX_VALUE;
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				// The lowest index wins, so the order in which adapters are listed does not change
				// the result.
				if (mac != null && mac.length > 0 && !ni.isLoopback() && !ni.isVirtual() && ni.getIndex() < index) {
					index = ni.getIndex();
					// The bytes are hashed in Arrays.toString form, so the same adapter always
					// gives the same ID.
					machine = Arrays.toString(mac);
				}
			}
		} catch (SocketException e) {
			// The ID is still made, from an adapter found before the failure or else from the
			// system's name.
			LicenseConst.getLogger().log(Level.WARNING, "calculateLocalID SocketException=" + e.getMessage());
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(machine.getBytes(StandardCharsets.UTF_8));
			StringBuilder id = new StringBuilder();
			// The first 8 hash bytes give 16 hex digits, with a dash before bytes 2, 4 and 6, for
			// example "0A1B-2C3D-4E5F-6071".
			for (int i = 0; i < 8; i++) {
				if (i > 0 && i % 2 == 0) {
					id.append('-');
				}
				// The mask keeps each byte in 0–255, so -1 prints as "FF" and every byte as
				// exactly two digits.
				id.append(String.format("%02X", hash[i] & 0xff));
			}
			return id.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The key algorithm is not part of this program, so no key is accepted.
	 */
	public boolean isValidLicenseKey(String key) {
		return false;
	}

	/**
	 * The key of an older version for a local ID; none is made, as the key algorithm is not part
	 * of this program.
	 */
	public String calculateOldLicenseKey(String localID) {
		return null;
	}

	/**
	 * The key for a local ID; none is made, as the key algorithm is not part of this program.
	 */
	public static String calculateLicenseKey(String localID) {
		return null;
	}

	/**
	 * A key of the given kind for a local ID; none is made, as the key algorithm is not part of
	 * this program.
	 */
	public static String createKey(String kind, String localID, String extra) {
		return null;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getLocalID() {
		return localID;
	}

	public void setLocalID(String localID) {
		this.localID = localID;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Calendar getInstallationDate() {
		return installationDate;
	}

	public void setInstallationDate(Calendar installationDate) {
		this.installationDate = installationDate;
	}

	public Calendar getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Calendar createDate) {
		this.createDate = createDate;
	}
}
