package com.ixdaro.database.datastore.private_.record.impl;

import com.ixdaro.database.datastore.private_.IRecordSet;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.impl.ChunkRecordReader;

/**
 * Reader of the rows of a chunk set that also gives the version (epoch) at which the current row
 * was written, read from the version chunk of the same rows.
 */
public class VersionedChunkRecordReader extends ChunkRecordReader implements IRecordSet.IVersionedRecordSetReader {

	/** The version of each row of the chunk. */
	protected final IChunkLong versions;

	/** The current row in the chunk. */
	protected int row;

	/**
	 * @param format the format of the records
	 * @param cursor the cursor over the rows of the chunk set
	 * @param versions the version of each row of the chunk
	 */
	public VersionedChunkRecordReader(final IRecordFormat format, final ITableCursor cursor, final IChunkLong versions) {
		super(format, cursor);
		this.versions = versions;
	}

	@Override
	public void setRow(final int row) {
		this.row = row;
		super.setRow(row);
	}

	@Override
	public long getVersion() {
		return this.versions.readLong(this.row);
	}
}
