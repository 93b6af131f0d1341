/*
 * Stand-in for com.ice.jni.registry.NoSuchValueException of the JNI Registry library: the key has
 * no value of the asked name.
 */
package com.ice.jni.registry;

public class NoSuchValueException extends RegistryException {

	public NoSuchValueException(String message) {
		super(message);
	}
}
