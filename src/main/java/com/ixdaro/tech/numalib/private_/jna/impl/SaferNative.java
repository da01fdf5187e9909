package com.ixdaro.tech.numalib.private_.jna.impl;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Loads native libraries through JNA with clear failures. */
public final class SaferNative {

	private static final Logger LOGGER = Logger.getLogger(SaferNative.class.getName());

	private SaferNative() {
	}

	/**
	 * Loads a library that must be present.
	 *
	 * @param name the library name
	 * @param interfaceClass the binding interface
	 * @param options the JNA options
	 * @param <T> the binding type
	 * @return the binding
	 * @throws IllegalStateException if the library cannot be loaded
	 */
	public static <T extends Library> T loadLibrary(final String name, final Class<T> interfaceClass,
			final Map<String, ?> options) {
		try {
			return Native.load(name, interfaceClass, options);
		} catch (final UnsatisfiedLinkError | NoClassDefFoundError e) {
			throw new IllegalStateException("Could not load the native library '" + name + "' for "
					+ interfaceClass.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Loads an optional library.
	 *
	 * @param name the library name
	 * @param interfaceClass the binding interface
	 * @param options the JNA options
	 * @param <T> the binding type
	 * @return the binding, or null if the library is not installed
	 */
	public static <T extends Library> T tryLoadLibrary(final String name, final Class<T> interfaceClass,
			final Map<String, ?> options) {
		try {
			return Native.load(name, interfaceClass, options);
		} catch (final UnsatisfiedLinkError e) {
			LOGGER.log(Level.CONFIG, "The optional native library ''{0}'' is not available: {1}",
					new Object[] { name, e.getMessage() });
			return null;
		}
	}
}
