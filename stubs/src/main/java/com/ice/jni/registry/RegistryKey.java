/*
 * Stand-in for com.ice.jni.registry.RegistryKey of the JNI Registry library: a key of the
 * stand-in registry described in Registry.
 */
package com.ice.jni.registry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class RegistryKey {

	private static final String INTERNATIONAL = "HKEY_CURRENT_USER\\Control Panel\\International";

	private final String fullName;

	RegistryKey(String fullName) {
		this.fullName = fullName;
	}

	RegistryKey subkey(String keyName) {
		String path = keyName.replaceAll("^\\\\+|\\\\+$", "");
		return path.isEmpty() ? this : new RegistryKey(fullName + "\\" + path);
	}

	boolean exists() {
		return INTERNATIONAL.regionMatches(true, 0, fullName, 0, fullName.length())
				&& (fullName.length() == INTERNATIONAL.length() || INTERNATIONAL.charAt(fullName.length()) == '\\');
	}

	public String getStringValue(String valueName) throws NoSuchValueException, RegistryException {
		if (fullName.equalsIgnoreCase(INTERNATIONAL) && "sShortDate".equalsIgnoreCase(valueName)) {
			return ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toPattern();
		}
		throw new NoSuchValueException(fullName + "\\" + valueName);
	}
}
