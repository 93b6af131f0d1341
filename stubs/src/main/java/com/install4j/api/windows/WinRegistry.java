/*
 * Stand-in for com.install4j.api.windows.WinRegistry of the install4j API. Keys and their string
 * values are kept in a properties file, so they last between runs: the file named by system
 * property cs.registry.file, else ~/.cs-winregistry.properties. A key exists once it or one of
 * its subkeys was created; values can be set only under an existing key.
 */
package com.install4j.api.windows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class WinRegistry {

	private WinRegistry() {
	}

	public static synchronized boolean keyExists(RegistryRoot root, String keyName) {
		return keyExists(load(), path(root, keyName));
	}

	public static synchronized boolean createKey(RegistryRoot root, String keyName) {
		Properties registry = load();
		registry.setProperty(path(root, keyName), "");
		return save(registry);
	}

	/** Returns the value as a String, or null when the key or value does not exist. */
	public static synchronized Object getValue(RegistryRoot root, String keyName, String valueName) {
		return load().getProperty(path(root, keyName) + "\n" + valueName);
	}

	public static synchronized boolean setValue(RegistryRoot root, String keyName, String valueName, String value) {
		Properties registry = load();
		String key = path(root, keyName);
		if (value == null || !keyExists(registry, key)) {
			return false;
		}
		registry.setProperty(key + "\n" + valueName, value);
		return save(registry);
	}

	// Keys are stored as "ROOT\path" = "", values as "ROOT\path" + newline + name = value; a key
	// name cannot hold a newline, so the two never clash.
	private static String path(RegistryRoot root, String keyName) {
		String path = keyName.replaceAll("^\\\\+|\\\\+$", "");
		return path.isEmpty() ? root.name() : root.name() + "\\" + path;
	}

	private static boolean keyExists(Properties registry, String key) {
		for (String name : registry.stringPropertyNames()) {
			if (name.indexOf('\n') < 0 && (name.equals(key) || name.startsWith(key + "\\"))) {
				return true;
			}
		}
		return false;
	}

	private static Path file() {
		String name = System.getProperty("cs.registry.file");
		return name != null ? new File(name).toPath() : new File(System.getProperty("user.home"), ".cs-winregistry.properties").toPath();
	}

	private static Properties load() {
		Properties registry = new Properties();
		Path file = file();
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				registry.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return registry;
	}

	private static boolean save(Properties registry) {
		Path file = file().toAbsolutePath();
		try {
			Files.createDirectories(file.getParent());
			Path temp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
			try (OutputStream out = Files.newOutputStream(temp)) {
				registry.store(out, "Windows registry stand-in");
			}
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
