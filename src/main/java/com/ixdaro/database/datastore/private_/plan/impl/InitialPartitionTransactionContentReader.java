package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.plan.IDroppedRecordStream;
import com.ixdaro.database.datastore.private_.plan.IRecordStream;
import com.ixdaro.database.datastore.private_.record.flatten.IRecordFlattener;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * A {@link IPartitionTransactionContentReader} that streams in a new version all the records matching
 * the condition of a selection.
 */
public class InitialPartitionTransactionContentReader extends APartitionTransactionContentReader {

	/** The addition stream. */
	protected final IRecordStream addedRecordsStream;

	/** Default block size. */
	protected final int defaultBlockSize;

	/**
	 * Constructor.
	 *
	 * @param recordFlattener
	 *            The flattener used to materialize the records.
	 * @param transactionRecords
	 *            The records of the partition.
	 * @param rowsCursor
	 *            The cursor over the rows to stream.
	 * @param format
	 *            The output format.
	 * @param selectionId
	 *            The id of the involved selection.
	 * @param partitionId
	 *            The impacted partition.
	 */
	public InitialPartitionTransactionContentReader(
			final IRecordFlattener recordFlattener,
			final IRecordSetView transactionRecords,
			final ICursor rowsCursor,
			final IRecordFormat format,
			final int selectionId,
			final int partitionId) {
		super(partitionId, selectionId, format);
		// Fixed block size, larger than the incremental reader's 1024.
		this.defaultBlockSize = 4096;
		// The stream is always created, whatever the cursor holds, so the added stream is never
		// null for this reader.
		this.addedRecordsStream = new InitialRecordsStream(
				rowsCursor,
				recordFlattener,
				transactionRecords);
	}



	@Override
	protected int getDefaultBlockSize() {
		return this.defaultBlockSize;
	}

	@Override
	public IRecordStream getAddedRecordsStream() {
		return this.addedRecordsStream;
	}

	@Override
	public IRecordStream getDeletedRecordsStream() {
		return null;
	}


	@Override
	public IPair<IRecordStream, IRecordStream> getUpdatedRecordsStreams() {
		return null;
	}

	@Override
	public IDroppedRecordStream getDroppedContentStream() {
		return null;
	}

	@Override
	public void close() {
		if (this.addedRecordsStream != null) {
			this.addedRecordsStream.close();
		}
	}

}
