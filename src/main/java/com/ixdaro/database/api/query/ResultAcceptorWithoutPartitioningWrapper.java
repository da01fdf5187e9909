package com.ixdaro.database.api.query;

import com.ixdaro.tech.records.api.ICursor;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Hands the single cursor of an unpartitioned query to a {@link IPartitionedResultAcceptor}, as the
 * result of partition 0.
 */
@RequiredArgsConstructor
public class ResultAcceptorWithoutPartitioningWrapper implements IAsyncResultAcceptor<ICursor> {

	/** The partition the whole result is given as. */
	public static final int SINGLE_PARTITION_ID = 0;

	/** The acceptor receiving the result. */
	@NonNull
	private final IPartitionedResultAcceptor acceptor;

	@Override
	public void onResult(final ICursor result) {
		this.acceptor.onResult(SINGLE_PARTITION_ID, result);
	}

	@Override
	public void complete() {
		this.acceptor.complete();
	}

	@Override
	public void completeExceptionally(final Throwable ex) {
		this.acceptor.completeExceptionally(ex);
	}
}
