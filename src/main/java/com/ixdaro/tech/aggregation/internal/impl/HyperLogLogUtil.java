package com.ixdaro.tech.aggregation.internal.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.datasketches.hll.Union;

/**
 * Helpers for the HyperLogLog distinct counts.
 */
public final class HyperLogLogUtil {

	private HyperLogLogUtil() {
	}

	/** @return the estimated number of distinct values, rounded */
	public static long getEstimateAsLong(final Union union) {
		return Math.round(union.getEstimate());
	}

	/** @return the bytes of the arrays one after the other */
	public static byte[] mergeByteArrays(final byte[]... arrays) {
		int length = 0;
		for (final byte[] array : arrays) {
			length += array.length;
		}
		final byte[] merged = new byte[length];
		int at = 0;
		for (final byte[] array : arrays) {
			System.arraycopy(array, 0, merged, at, array.length);
			at += array.length;
		}
		return merged;
	}

	/** @return the bytes standing for the value: UTF-8 for a string, Java serialization otherwise */
	public static byte[] serializeObject(final Object value) {
		if (value instanceof String string) {
			return string.getBytes(StandardCharsets.UTF_8);
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (final IOException e) {
			throw new UncheckedIOException("Cannot serialize " + value, e);
		}
		return bytes.toByteArray();
	}
}
