package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.table.ITable;

/**
 * A block of records of one format, read by record index and field index.
 *
 * @param <RecordT> the type of the records given by the iterator
 */
public interface IRecordBlock<RecordT extends IRecordReader> extends Iterable<RecordT>, ITable {

	/** @return the number of records in the block */
	int size();

	/** @return the format of the records */
	IRecordFormat getRecordFormat();

	/** @return whether the field of the record is null */
	@Override
	boolean isNull(int recordIndex, int fieldIndex);

	/** @return the value of the field of the record */
	@Override
	Object read(int recordIndex, int fieldIndex);

	/** @return the value of the field of the record */
	@Override
	boolean readBoolean(int recordIndex, int fieldIndex);

	/** @return the value of the field of the record */
	@Override
	int readInt(int recordIndex, int fieldIndex);

	/** @return the value of the field of the record */
	@Override
	long readLong(int recordIndex, int fieldIndex);

	/** @return the value of the field of the record */
	@Override
	float readFloat(int recordIndex, int fieldIndex);

	/** @return the value of the field of the record */
	@Override
	double readDouble(int recordIndex, int fieldIndex);

	/** @return whether the block can no longer be changed */
	boolean isImmutable();

	/** Marks the block as no longer changing. */
	void markImmutable();
}
