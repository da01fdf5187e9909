package com.ixdaro.database.datastore.private_.transaction;

import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.records.internal.IByteRecordBlock;

import java.util.Collection;
import java.util.List;

/**
 * Handler applied on the records before the add/remove are applied.
 *
 * <p>
 * It has access to the added and removed records currently in the transaction buffer.
 * </p>
 */
public interface IRecordHandler {

	/**
	 * Apply on the added/removed records of the transaction before they are added to the transaction
	 * buffer.
	 *
	 * @param addedRecordBlocks The records added by the user
	 * @param removedRecordBlocks The records removed by the user
	 * @return A pair containing the record blocks to add and the records blocks to remove
	 */
	IPair<Collection<? extends IByteRecordBlock>, Collection<? extends IByteRecordBlock>> process(
			final List<? extends IByteRecordBlock> addedRecordBlocks,
			final List<? extends IByteRecordBlock> removedRecordBlocks);
}
