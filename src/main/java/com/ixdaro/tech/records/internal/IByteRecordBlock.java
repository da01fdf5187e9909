package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecordBlock;

/**
 * A block of {@link IByteRecord}s stored back to back in shared arrays.
 */
public interface IByteRecordBlock extends IRecordBlock<IByteRecord> {

	/** @return the primitive data of all records */
	byte[] getPrimitiveData();

	/** @return the null flags of all records */
	byte[] getNullFlags();

	/** @return the object data of all records */
	Object[] getObjectData();
}
