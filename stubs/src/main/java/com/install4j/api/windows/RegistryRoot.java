/*
 * Stand-in for com.install4j.api.windows.RegistryRoot of the install4j API: the registry root a
 * WinRegistry key lives under.
 */
package com.install4j.api.windows;

public enum RegistryRoot {
	HKEY_LOCAL_MACHINE
}
