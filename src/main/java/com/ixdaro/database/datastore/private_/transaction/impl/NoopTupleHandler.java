package com.ixdaro.database.datastore.private_.transaction.impl;

import com.ixdaro.database.datastore.private_.transaction.IRecordHandler;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.records.internal.IByteRecordBlock;

import java.util.Collection;
import java.util.List;

/**
 * A handler for add and remove operations performed by users. This handler won't change the record
 * blocks added or removed (it does nothing).
 */
public class NoopTupleHandler implements IRecordHandler {

	@Override
	public IPair<Collection<? extends IByteRecordBlock>, Collection<? extends IByteRecordBlock>> process(
			final List<? extends IByteRecordBlock> addedRecordBlocks,
			final List<? extends IByteRecordBlock> removedRecordBlocks) {
		// The input lists are returned as given, not copied, so the caller gets back the same list
		// instances.
		return new Pair<>(addedRecordBlocks, removedRecordBlocks);
	}

}
