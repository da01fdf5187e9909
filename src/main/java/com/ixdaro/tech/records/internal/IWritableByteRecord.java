package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.records.api.IWritableRecord;

/**
 * A writable {@link IByteRecord}.
 */
public interface IWritableByteRecord extends IByteRecord, IWritableRecord, IWritableArray {

	/** Fills this record with the row of the table, field {@code i} from column {@code columnIds[i]}. */
	void transferFromTable(ITable sourceTable, int sourceRowIndex, int[] columnIds);

	/** @return a cursor over the fields of this record */
	@Override
	IArrayCursor createArrayCursor();
}
