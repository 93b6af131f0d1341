/*
 * Stand-in for com.ice.jni.registry.Registry of the JNI Registry library. Its registry holds only
 * HKEY_CURRENT_USER\Control Panel\International, whose value sShortDate is the JVM default
 * locale's short date pattern (see RegistryKey).
 */
package com.ice.jni.registry;

public class Registry {

	public static final RegistryKey HKEY_CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER");

	private Registry() {
	}

	/** Returns the subkey of topKey, or null when it does not exist. The access mode is not checked. */
	public static RegistryKey openSubkey(RegistryKey topKey, String keyName, int access) {
		RegistryKey key = topKey.subkey(keyName);
		return key.exists() ? key : null;
	}
}
