package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A record stored in byte form: primitive data in a {@code byte[]}, null flags in a {@code byte[]}
 * and object data in an {@code Object[]}, each from an offset (arrays may be shared by a block).
 */
public interface IByteRecord extends IRecordReader {

	/** @return the array holding the primitive data, or null when the format has none */
	byte[] getPrimitiveData();

	/** @return where this record starts in {@link #getPrimitiveData()} */
	int getPrimitiveDataOffset();

	/** @return the array holding the null flags, or null when the format has no primitive field */
	byte[] getNullFlags();

	/** @return where this record starts in {@link #getNullFlags()} */
	int getNullFlagsOffset();

	/** @return the array holding the object data, or null when the format has no object field */
	Object[] getObjectData();

	/** @return where this record starts in {@link #getObjectData()} */
	int getObjectDataOffset();
}
