package com.ixdaro.database.datastore.private_.plan;

import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * Reader of the result of a transaction. The goal of this interface is to allow to consume once and only once its
 * internal data when publishing application listeners updates.
 *
 */
public interface IPartitionTransactionContentReader extends AutoCloseable {

	/**
	 * Gets the stream of added records.
	 *
	 * @return A stream of all the added records, or {@code null} if this is empty.
	 */
	IRecordStream getAddedRecordsStream();

	/**
	 * Gets the stream of deleted records.
	 *
	 * @return A stream of all the deleted records, or {@code null} if this is empty.
	 */
	IRecordStream getDeletedRecordsStream();

	/**
	 * Gets the streams of updated records.
	 *
	 * @return A {@link IPair pair} containing the streams of records after and before update (New values then old values) in that order, or {@code null} if this is empty.
	 */
	IPair<IRecordStream, IRecordStream> getUpdatedRecordsStreams();

	/**
	 * Gets the stream of records that are being dropped as a consequence of the dropping of a partition from the
	 * underlying store.
	 *
	 * @return Stream of records in the partition that is being dropped.
	 */
	IDroppedRecordStream getDroppedContentStream();

	/**
	 * Creates an appropriate record block to hold records from the underlying partition. It will be possible to pass the
	 * result of this method to the {@link #getAddedRecordsStream() added}, {@link #getDeletedRecordsStream() deleted}
	 * and {@link #getUpdatedRecordsStreams() updated} record streams' {@link IRecordStream#transfer(IWritableRecordBlock) transfer method}.
	 *
	 * @param size The size of the block to be created
	 *
	 * @return An appropriate record block to hold records from the corresponding partition.
	 */
	IWritableRecordBlock<IRecordReader> createRecordBlock(int size);

	/**
	 * Creates an appropriate record block to hold records from the underlying partition. It will be possible to pass the
	 * result of this method to the {@link #getAddedRecordsStream() added}, {@link #getDeletedRecordsStream() deleted}
	 * and {@link #getUpdatedRecordsStreams() updated} record streams' {@link IRecordStream#transfer(IWritableRecordBlock) transfer method}.
	 *
	 * @return An appropriate record block to hold records from the corresponding partition.
	 */
	IWritableRecordBlock<IRecordReader> createRecordBlock();

	/**
	 * Releases the resources held by this reader.
	 */
	@Override
	void close();
}
