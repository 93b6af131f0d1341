/*
 * Stand-in for com.ice.jni.registry.RegistryException of the JNI Registry library: a failed
 * registry operation.
 */
package com.ice.jni.registry;

public class RegistryException extends Exception {

	public RegistryException(String message) {
		super(message);
	}
}
