package com.ixdaro.database.datastore.private_.plan.operations.impl;

import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IRecordSetTransaction;
import com.ixdaro.database.datastore.private_.IStorePartitionTransaction;
import com.ixdaro.database.datastore.private_.plan.impl.APartitionUpdateConsumer;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceTransaction;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import java.util.concurrent.CountedCompleter;

/**
 * Callback called on every transaction update of the target partition containing all the incremental
 * information needed to update the references.
 * <p>
 * It is an abstract class containing almost all shared code to deal with concrete references (i.e. not relying on mapping). <br>
 * The subclasses will have to fill in how to actually deal with references.
 */
abstract class AIncomingProcedure<C extends APartitionUpdateConsumer<?>> extends CancellableCountedCompleter<Void> {

	/** Serial UID. */
	private static final long serialVersionUID = 51_000L;

	/** Transaction owning the targeted references. */
	protected final IStorePartitionTransaction ownerTransaction;
	/** Transaction of the record set referenced by the references. */
	protected final IRecordSetTransaction targetPartitionRecordSetTransaction;
	/** The partition referenced by {@link #ownerTransaction} through {@link #reference}. */
	protected final IMultiVersionStorePartition targetPartition;
	/** The concrete reference pointing to {@link #targetPartition}. */
	protected final IConcreteReferenceTransaction reference;
	/** The consumer which will be updated with the modified references in {@link #ownerTransaction}. */
	protected final C consumer;

	/**
	 * The target partition's record set transaction is captured once, at construction. Subclasses
	 * read it on every callback.
	 */
	protected AIncomingProcedure(
			IStorePartitionTransaction ownerTransaction,
			IMultiVersionStorePartition targetPartition,
			IConcreteReferenceTransaction concreteReference,
			C consumer,
			CountedCompleter<?> parent) {
		// This task reports its completion to the given parent completer.
		super(parent);
		this.ownerTransaction = ownerTransaction;
		this.targetPartition = targetPartition;
		// Uses getOrCreateTransaction rather than getTransaction, so building this procedure opens
		// a transaction on the target partition if it has none yet.
		this.targetPartitionRecordSetTransaction = targetPartition.getOrCreateTransaction().getRecords();
		this.reference = concreteReference;
		this.consumer = consumer;
	}

}
