/*
 * Wraps a replaceable TransactionManager so that the datastore schema can be restructured while
 * data transactions are kept apart from that change. A ReentrantReadWriteLock is the shared gate
 * between the two. Data transactions hold the read lock from startTransaction until
 * commitTransaction or rollbackTransaction, and most other delegating calls hold it just for their
 * own duration. A structural update holds the write lock from startStructureUpdate until its
 * commit or rollback callback. Committing purges the version history, runs the schema action, then
 * swaps in a freshly built TransactionManager that takes over the previous listeners, and an
 * atomic reference allows one structural transaction at a time.
 */
package com.ixdaro.database.datastore.internal.transaction.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.IEditInstructions;
import com.ixdaro.database.datastore.api.transaction.ITransactionExceptionHandler;
import com.ixdaro.database.datastore.api.transaction.ITransactionListener;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.NoTransactionException;
import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.transaction.IDatastoreStructuralSchemaTransaction;
import com.ixdaro.database.datastore.internal.transaction.IDatastoreStructuralSchemaTransactionManager;
import com.ixdaro.database.datastore.internal.transaction.IInternalTransactionManager;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.impl.MultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.transaction.IDatastoreSchemaTransactionManager;
import com.ixdaro.database.datastore.private_.transaction.impl.DatastoreStructuralSchemaTransaction;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.set.TLongSet;

import java.util.Collection;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * A {@link ITransactionManager} allowing for schema modification. This is only the front-end a
 * {@link TransactionManager} underlying implementation.
 * <p>
 * Basically it will be created with an underlying {@link TransactionManager} on creation.
 * <p>
 * Then, when a structural transaction is started, it will queue more transactions to apply the new
 * schema and restart removing the underlying {@link TransactionManager} to create a new one.
 */
public class AlterableTransactionManager
		implements IInternalTransactionManager,
		IDatastoreStructuralSchemaTransactionManager<IDatastoreSchemaUpdater> {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(
			AlterableTransactionManager.class.getSimpleName());

	/**
	 * Lock used by the {@link TransactionManager} to block until the thread holding
	 * the structural transaction has successfully committed it.
	 */
	protected final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/** The schema being modified by this transaction. */
	protected final MultiVersionDatastoreSchema schema;
	/** The underlying {@link TransactionManager}. Might change after a structural transaction. */
	protected TransactionManager underlying;
	/** The current structural transaction on the schema. */
	protected AtomicReference<IDatastoreStructuralSchemaTransaction<?>> transaction;

	/**
	 * Constructor.
	 *
	 * @param schema the schema to modify with this {@link ITransactionManager}.
	 */
	public AlterableTransactionManager(final IMultiVersionDatastoreSchema schema) {
		// Null means no structural transaction is open; startStructureUpdate requires null, and
		// both the commit and rollback paths set it back to null.
		this.transaction = new AtomicReference<>();
		// The cast throws ClassCastException for any IMultiVersionDatastoreSchema that is not a
		// MultiVersionDatastoreSchema.
		this.schema = (MultiVersionDatastoreSchema) schema;
		// Both factory methods are overridable and run from the constructor, so an override sees
		// subclass fields before their initializers have run. The same pair is called again by
		// rebuildComponentsFromSchema after each structural commit.
		this.underlying =
				createTransactionManager(createSchemaTransactionManager(schema));
	}

	/**
	 * Creates the {@link IDatastoreSchemaTransactionManager} to be used in the underlying
	 * {@link TransactionManager}.
	 *
	 * @param schema the schema managed by the {@link ITransactionManager}.
	 * @return the {@link IDatastoreSchemaTransactionManager}.
	 */
	protected DatastoreSchemaTransactionManager createSchemaTransactionManager(
			final IMultiVersionDatastoreSchema schema) {
		// Called once at construction and once per committed structural update, each time with the
		// same schema object.
		return new DatastoreSchemaTransactionManager(schema);
	}

	/**
	 * Creates a new {@link TransactionManager} from a {@link IDatastoreSchemaTransactionManager}.
	 *
	 * @param schemaTransactionManager the schema transaction manager managing the schema modifications.
	 * @return the {@link TransactionManager}.
	 */
	protected TransactionManager createTransactionManager(
			final IDatastoreSchemaTransactionManager schemaTransactionManager) {
		return new TransactionManager(schemaTransactionManager);
	}

	/**
	 * Records the transaction before locking, so a second caller fails at once with
	 * IllegalStateException instead of queuing on the write lock. Taking the write lock then
	 * blocks until every read lock is released, that is until open data transactions end and
	 * in-flight delegated calls return. A thread that itself holds the read lock waits forever
	 * here, since ReentrantReadWriteLock does not upgrade a read lock to a write lock.
	 */
	@Override
	public IDatastoreStructuralSchemaTransaction<IDatastoreSchemaUpdater> startStructureUpdate(
			final boolean isOwnerOnDictionaryTransaction) {
		final DatastoreStructuralSchemaTransaction newTransaction =
				new DatastoreStructuralSchemaTransaction(schema, this::performSchemaUpdate,
						this::rollbackSchemaUpdate, isOwnerOnDictionaryTransaction);
		final boolean transactionSet = transaction.compareAndSet(null, newTransaction);
		if (transactionSet) {
			// Until performSchemaUpdate or rollbackSchemaUpdate runs, locked methods on other
			// threads block. The holding thread can still take the read lock, because a write-lock
			// holder may also acquire read locks.
			this.lock.writeLock().lock();
		} else {
			throw new IllegalStateException("Transaction already in progress");
		}
		return newTransaction;
	}

	/**
	 * Commit callback handed to the structural transaction. The write-lock check ties the commit
	 * to the thread that called startStructureUpdate, and any other thread is rejected before the
	 * history is touched.
	 */
	protected void performSchemaUpdate(final Runnable action) {
		if (!lock.writeLock().isHeldByCurrentThread()) {
			throw new IllegalStateException("Structural transaction must be committed by the thread starting it");
		}
		try {
			// If purging throws, neither the action nor the rebuild runs, yet the finally block
			// still unlocks and clears the transaction, so the update is abandoned rather than
			// left pending.
			purgeHistory();
			action.run();

			// Must follow the action, because the new managers are built from whatever the schema
			// holds once the action has changed it.
			rebuildComponentsFromSchema();
		} finally {
			// Runs on success and failure alike, so blocked data transactions resume against the
			// rebuilt manager, or against the previous one if the update failed before the swap.
			this.lock.writeLock().unlock();
			this.transaction.set(null);
		}

	}

	/**
	 * Recreates the various components of the transaction manager depending on the content of the underlying schema.
	 */
	private void rebuildComponentsFromSchema() {
		// The previous manager is read here only to copy its listeners into the replacement.
		final TransactionManager previousTxMgr = this.underlying;

		final DatastoreSchemaTransactionManager newSchemaTxManager = createSchemaTransactionManager(schema);
		// The cast assumes the previous schema transaction manager came from
		// createSchemaTransactionManager, which is the only place this class builds one.
		newSchemaTxManager.restoreListenersFrom(
				(DatastoreSchemaTransactionManager) previousTxMgr.getSchemaTransactionManager());

		// Reassigned while the write lock is held, so no method that takes the read lock can run
		// against the field during the swap.
		this.underlying = createTransactionManager(newSchemaTxManager);
	}

	/**
	 * Rollback callback. The compare-and-set only succeeds for the transaction currently recorded,
	 * so rolling back any other transaction throws without touching the lock. Like the commit
	 * callback, it has to run on the thread holding the write lock, since ReentrantReadWriteLock
	 * rejects an unlock from any other thread.
	 */
	protected void rollbackSchemaUpdate(final IDatastoreStructuralSchemaTransaction<?> transaction) {
		final boolean unset = AlterableTransactionManager.this.transaction.compareAndSet(transaction, null);
		if (unset) {
			this.lock.writeLock().unlock();
		} else {
			throw new IllegalStateException("Cannot rollback transaction " + transaction);
		}
	}

	/**
	 * Removes unreleased epochs from the current heads of the schema.
	 */
	protected void purgeHistory() {
		LOGGER.finer("Cleaning the old versions before updating ths schema");

		final IVersionHistory<? extends IInternalDatastoreSchemaVersion> history = schema.getVersionHistory();
		for (final String branch : schema.getBranches()) {
			final IEpoch branchHead = schema.getHead(branch).getEpoch();
			// The predicate selects every epoch of the branch except the one the branch head is
			// on.
			history.releaseEpochs(branch, n -> !n.getEpoch().equals(branchHead));
		}

		// Make sure we discard anything else (checkpoints or epochs sent to other branches)
		history.forceDiscardEpochs(n -> true);

		// And cleanup
		history.compress();
		LOGGER.finer("Cleaning done");

		// After purging, one unreleased epoch per branch head is expected. For example, with two
		// branches two unreleased epochs pass, while three take the GC-and-wait path below.
		final TLongSet notReleased = history.getNotReleasedEpochs();
		if (notReleased.size() > schema.getBranches().size()) {
			LOGGER.warning(
					"Unreleased epochs (other that the current branch heads) are currently present. Triggering GC and wait for releases");
			// GC is requested, then the thread waits five seconds for releases before a single
			// re-check, with no further retry.
			System.gc();
			try {
				Thread.sleep(TimeUnit.SECONDS.toMillis(5));
			} catch (final InterruptedException e) {
				// The interrupt flag is restored before wrapping, so callers further up can still
				// see it; the exception then ends the update through the finally block of
				// performSchemaUpdate.
				Thread.currentThread().interrupt();
				throw new IxdaRoRuntimeException(e);
			}
			// Still above one per branch, the schema change is refused; the message reports the
			// set read before the GC, not this re-read one.
			if (history.getNotReleasedEpochs().size() > schema.getBranches().size()) {
				throw new IllegalStateException(
						"Cannot change the schema if you have several unreleased epochs. Did you use the mark() method "
								+ "properly ? NotReleasedEpochs=" + notReleased + " . MarkedEpochs=" + history.getMarkedEpochs());
			}
		}
	}

	/**
	 * The read lock keeps maintenance from overlapping a structural update. With an empty store
	 * graph, the operation runs directly on this thread instead of going through the underlying
	 * manager.
	 */
	@Override
	public void performMaintenanceOperation(final Runnable operation)
			throws IllegalStateException {
		final ReentrantReadWriteLock.ReadLock readlock = this.lock.readLock();
		readlock.lock();
		try {
			if (this.schema.getStoreGraph().isEmpty()) {
				// Don't created slated transactions when the schema is empty.
				// We don't have to worry about stores be modified not locked.
				operation.run();
			} else {
				this.underlying.performMaintenanceOperation(operation);
			}
		} finally {
			readlock.unlock();
		}
	}

	/**
	 * Holds the read lock for the whole call and releases it on return or exception. This differs
	 * from startTransaction, which keeps the lock after it returns.
	 */
	@Override
	public Optional<IDatastoreSchemaTransactionInformation> performInTransaction(
			final IEditInstructions instructions,
			final ITransactionExceptionHandler exceptionHandler,
			final Properties properties,
			final String... storeNames) {
		this.lock.readLock().lock();
		try {
			return this.underlying.performInTransaction(
					instructions,
					exceptionHandler,
					properties,
					storeNames);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public IDatastoreSchemaTransactionInformation revertToVersion(final IDatabaseVersion targetVersion)
			throws DatastoreTransactionException {
		this.lock.readLock().lock();
		try {
			return this.underlying.revertToVersion(targetVersion);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public boolean resetBranch(
			final String branch, final String target, final boolean safe)
			throws DatastoreTransactionException, IllegalArgumentException, UnknownBranchException {
		this.lock.readLock().lock();
		try {
			return this.underlying.resetBranch(branch, target, safe);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public IDatastoreSchemaDescription getSchemaDescription() {
		this.lock.readLock().lock();
		try {
			return this.underlying.getSchemaDescription();
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * Unlocked: edits are made between startTransaction and commitTransaction, while the calling
	 * thread already holds the read lock, so the underlying manager cannot be replaced under them.
	 * Outside a transaction, the underlying call is declared to throw NoTransactionException.
	 */
	@Override
	public void add(final int storeId, final Object[] tuple)
			throws NoTransactionException, IllegalArgumentException {
		this.underlying.add(storeId, tuple);
	}

	@Override
	public void add(final String storeName, final Object... tuple)
			throws NoTransactionException, NullPointerException, IllegalArgumentException {
		this.underlying.add(storeName, tuple);
	}

	@Override
	public void addAll(
			final String storeName,
			final Collection<Object[]> tuples)
			throws NoTransactionException, NullPointerException, IllegalArgumentException {
		this.underlying.addAll(storeName, tuples);
	}

	@Override
	public void addAll(final int storeId, final Collection<Object[]> tuples)
			throws NoTransactionException, IllegalArgumentException {
		this.underlying.addAll(storeId, tuples);
	}

	@Override
	public void remove(final int storeId, final Object[] key)
			throws DatastoreTransactionException, IllegalArgumentException, NoTransactionException {
		this.underlying.remove(storeId, key);
	}

	@Override
	public void remove(final String storeName, final Object... key)
			throws DatastoreTransactionException, IllegalArgumentException, NoTransactionException, NullPointerException {
		this.underlying.remove(storeName, key);
	}

	@Override
	public void removeAll(
			final String storeName,
			final Collection<Object[]> keys)
			throws DatastoreTransactionException, NullPointerException, IllegalArgumentException, NoTransactionException {
		this.underlying.removeAll(storeName, keys);
	}

	@Override
	public void removeAll(final int storeId, final Collection<Object[]> keys)
			throws DatastoreTransactionException, NoTransactionException {
		this.underlying.removeAll(storeId, keys);
	}

	/**
	 * Returns this wrapper rather than the underlying manager, so callers keep going through the
	 * locking.
	 */
	@Override
	public ITransactionManager asTransactionManager() throws UnsupportedOperationException {
		return this;
	}

	@Override
	public void addRecords(
			final int storeId,
			final IRecordBlock<? extends IRecordReader> records)
			throws NoTransactionException, IllegalArgumentException {
		this.underlying.addRecords(storeId, records);
	}

	@Override
	public void removeRecords(final int storeId, final IRecordBlock<? extends IRecordReader> records)
			throws NoTransactionException {
		this.underlying.removeRecords(storeId, records);
	}

	@Override
	public void removeWhere(final String storeName, final ICondition condition)
			throws DatastoreTransactionException, NoTransactionException {
		this.underlying.removeWhere(storeName, condition);
	}

	/**
	 * Unlocked like the other edit methods, relying on the read lock of the enclosing transaction.
	 */
	@Override
	public void updateWhere(ISelection selection, ICondition condition, IUpdateWhereProcedure updateWhereProcedure) {
		this.underlying.updateWhere(selection, condition, updateWhereProcedure);
	}

	/**
	 * Locked for the call only, so the trigger is registered on whichever manager is current and
	 * never during a swap.
	 */
	@Override
	public void registerCommitTimeUpdateWhereTrigger(final String triggerName, final int priority,
			ISelection selection, final ICondition condition, final IUpdateWhereProcedure updateWhereProcedure)
			throws DatastoreTransactionException {
		this.lock.readLock().lock();
		try {
			this.underlying.registerCommitTimeUpdateWhereTrigger(triggerName, priority, selection, condition, updateWhereProcedure);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(final String triggerName, final int priority,
			ISelection selection, final ICondition baseStoreCondition, final IUpdateWhereProcedure updateWhereProcedure)
			throws DatastoreTransactionException {
		this.lock.readLock().lock();
		try {
			this.underlying.registerInsertionTimeUpdateWhereTrigger(
					triggerName,
					priority,
					selection,
					baseStoreCondition,
					updateWhereProcedure);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public void unregisterCommitTimeUpdateWhereTrigger(final String storeName, final String triggerName)
			throws DatastoreTransactionException {
		this.lock.readLock().lock();
		try {
			this.underlying.unregisterCommitTimeUpdateWhereTrigger(storeName, triggerName);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public void unregisterInsertionTimeUpdateWhereTrigger(final String storeName, final String triggerName)
			throws DatastoreTransactionException {
		this.lock.readLock().lock();
		try {
			this.underlying.unregisterInsertionTimeUpdateWhereTrigger(storeName, triggerName);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * On success the read lock stays held after return, until commitTransaction or
	 * rollbackTransaction on the same thread releases it. A structural update therefore waits for
	 * the whole transaction.
	 */
	@Override
	public long startTransaction(final Properties properties, final String... storeNames)
			throws DatastoreTransactionException {
		this.lock.readLock().lock();
		try {
			return this.underlying.startTransaction(properties, storeNames);
		} catch (final Exception e) {
			// Unlock in case the called methods failed.
			this.lock.readLock().unlock();
			// Catching Exception and rethrowing still fits the narrow throws clause, because
			// Java's precise rethrow limits e to DatastoreTransactionException and unchecked
			// exceptions.
			throw e;
		}
	}

	/**
	 * Same lock protocol as the other startTransaction overloads.
	 */
	@Override
	public long startTransaction() throws DatastoreTransactionException {
		this.lock.readLock().lock();
		try {
			return this.underlying.startTransaction();
		} catch (final Exception e) {
			// Unlock in case the called methods failed.
			this.lock.readLock().unlock();
			throw e;
		}
	}

	@Override
	public long startTransaction(final String... storeNames) throws DatastoreTransactionException {
		this.lock.readLock().lock();
		try {
			return this.underlying.startTransaction(storeNames);
		} catch (final Exception e) {
			// Unlock in case the called methods failed.
			this.lock.readLock().unlock();
			throw e;
		}
	}

	@Override
	public long startTransaction(final int[] storeIds) throws DatastoreTransactionException, UnsupportedOperationException {
		this.lock.readLock().lock();
		try {
			return this.underlying.startTransaction(storeIds);
		} catch (final Exception e) {
			// Unlock in case the called methods failed.
			this.lock.readLock().unlock();
			throw e;
		}
	}

	@Override
	public IDatastoreSchemaTransactionInformation commitTransaction()
			throws DatastoreTransactionException, NoTransactionException {
		// The read lock from startTransaction is released only after the underlying commit
		// returns. This has to happen on the thread that started the transaction, because a read
		// lock the current thread does not hold cannot be unlocked.
		final IDatastoreSchemaTransactionInformation info = this.underlying.commitTransaction();
		this.lock.readLock().unlock();

		return info;
	}

	@Override
	public long rollbackTransaction() throws DatastoreTransactionException, NoTransactionException {
		// Same release as commitTransaction, done after the underlying rollback returns its id.
		final long id = this.underlying.rollbackTransaction();
		this.lock.readLock().unlock();
		return id;
	}

	/**
	 * Stops whichever manager is current, and waits first if a structural update holds the write
	 * lock.
	 */
	@Override
	public void stop() throws DatastoreTransactionException {
		this.lock.readLock().lock();
		try {
			this.underlying.stop();
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * The lock covers only the lookup; a runner obtained before a structural commit came from the
	 * manager that commit replaced.
	 */
	@Override
	public IQueryRunner getQueryRunner() {
		this.lock.readLock().lock();
		try {
			return this.underlying.getQueryRunner();
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * Locked so the listener is never added to a manager while a concurrent structural commit is
	 * replacing it.
	 */
	@Override
	public void addTransactionListener(final ITransactionListener listener) {
		this.lock.readLock().lock();
		try {
			this.underlying.addTransactionListener(listener);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	@Override
	public void removeTransactionListener(final ITransactionListener listener) throws IllegalArgumentException {
		this.lock.readLock().lock();
		try {
			this.underlying.removeTransactionListener(listener);
		} finally {
			this.lock.readLock().unlock();
		}
	}

	/**
	 * Reads the field with no lock, so during a structural update it may resolve the id against
	 * the manager that is about to be replaced.
	 */
	@Override
	public int getStoreId(final String storeName) {
		// Read without taking the lock.
		return this.underlying.getStoreId(storeName);
	}

}
