package com.ixdaro.database.datastore.private_.transaction.impl;

import com.ixdaro.database.datastore.private_.transaction.IRecordHandler;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.records.internal.IByteRecordBlock;

import java.util.Collection;
import java.util.List;

/**
 * Base class for {@link IRecordHandler} whose action on the added records is independent from the action
 * on the removed records.
 */
public abstract class AIndependentAddRemoveTupleHandler implements IRecordHandler {

	@Override
	public IPair<Collection<? extends IByteRecordBlock>, Collection<? extends IByteRecordBlock>> process(
			final List<? extends IByteRecordBlock> addedRecordBlocks,
			final List<? extends IByteRecordBlock> removedRecordBlocks) {
		// The same abstract process runs on both lists, added first, so a subclass cannot tell
		// added blocks from removed ones.
		return new Pair<>(process(addedRecordBlocks), process(removedRecordBlocks));
	}

	protected abstract Collection<? extends IByteRecordBlock> process(List<? extends IByteRecordBlock> recordBlocks);

}
