/*
 * Reads the current user's short date pattern from the Windows registry value sShortDate under
 * Control Panel\International, using the JNI registry library.
 */
package com.cs.database;

import com.ice.jni.registry.NoSuchValueException;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;

public class DataFormatStyleUtil {

	public static String getLocalShortDateFormatString() {
		String formatStyle = null;
		RegistryKey registryKey = Registry.openSubkey(
				Registry.HKEY_CURRENT_USER, "Control Panel\\International\\",
				1);

		try {
			formatStyle = registryKey.getStringValue("sShortDate");
			System.out.println(formatStyle);
		} catch (NoSuchValueException ex) {
			ex.printStackTrace();
		} catch (RegistryException ex) {
			ex.printStackTrace();
		}

		return formatStyle;
	}
}
