/*
 * Stages datastore schema changes and applies them at commit. The constructor captures the current
 * structure and opens a caching updater on an edit of it; updateSchema callbacks change that
 * updater, and getNextSchema reads from it. At commit the heads are snapshotted, an epoch mapper
 * is built, the frozen structure and its update plan are applied to the multi-version schema, and
 * the heads are snapshotted again so the result pairs old and new versions. Rollback undoes the
 * dictionary transaction when this transaction owns it, then notifies the callback.
 */
package com.ixdaro.database.datastore.private_.transaction.impl;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.internal.transaction.IDatastoreStructuralSchemaTransaction;
import com.ixdaro.database.datastore.internal.transaction.impl.AlterableTransactionManager;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.impl.DatastoreVersion;
import com.ixdaro.database.datastore.private_.impl.MultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.structure.IStructureUpdatePlan;
import com.ixdaro.database.datastore.private_.structure.impl.DatastoreSchemaUpdaterWithCaching;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.schema.AStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;

import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Manager to update the datastore schema.
 */
public class DatastoreStructuralSchemaTransaction
		extends AStructuralSchemaTransaction<IDatastoreSchemaUpdater>
		implements IDatastoreStructuralSchemaTransaction<IDatastoreSchemaUpdater> {

	private static final Logger logger = Logger.getLogger(AlterableTransactionManager.class.getSimpleName());

	/** The schema of the datastore. */
	private final MultiVersionDatastoreSchema schema;

	/** Callback notified when the transaction is rolled back. */
	private final Consumer<IDatastoreStructuralSchemaTransaction<?>> onRollback;

	/** The planned structure of the datastore before applying any change of the current transaction. */
	private final IInternalDatastoreStructure previousStructure;

	/** A provider of the modification of the datastore schema to be performed. */
	private final IInternalDatastoreSchemaUpdater schemaUpdater;

	/**
	 * Whether this transaction is the owner of the underlying dictionary transaction.
	 */
	private final boolean isOwnerOnDictionaryTransaction;

	/**
	 * Creates a new transaction for updating the topology.
	 *
	 * @param schema the datastore schema.
	 * @param scheduleTask Callback that hand off tasks to be executed (ultimately) on the transaction thread
	 * @param onRollback Callback notified when the transaction is rolled back
	 * @param isOwnerOnDictionaryTransaction whether this transaction is the owner of the underlying
	 *     dictionary transaction.
	 */
	public DatastoreStructuralSchemaTransaction(
			final MultiVersionDatastoreSchema schema,
			final Consumer<Runnable> scheduleTask,
			final Consumer<IDatastoreStructuralSchemaTransaction<?>> onRollback,
			final boolean isOwnerOnDictionaryTransaction) {
		super(scheduleTask);
		this.schema = schema;
		// The structure is read once here, so getPreviousSchema keeps describing the starting
		// structure however many changes the updater later collects.
		final var structure = this.schema.getDatastoreStructure();
		this.previousStructure = structure;
		// Changes made through updateSchema go to this updater; in the code shown, they reach the
		// schema only when transformDatastoreSchema runs at commit.
		this.schemaUpdater = DatastoreSchemaUpdaterWithCaching.wrap(structure.edit());
		this.onRollback = onRollback;
		this.isOwnerOnDictionaryTransaction = isOwnerOnDictionaryTransaction;
	}

	@Override
	public IDatabaseSchema getPreviousSchema() {
		// Rebuilt from the captured structure on each call; doCommit calls this twice to get the
		// database id for epoch creation.
		return this.previousStructure.createSchemaMetadata().getDatastoreSchemaDescription();
	}

	@Override
	public IDatabaseSchema getNextSchema() {
		return this.schemaUpdater.getCurrentSchema();
	}

	@Override
	public IDatastoreStructuralSchemaTransaction<IDatastoreSchemaUpdater> updateSchema(final Consumer<? super IDatastoreSchemaUpdater> topologyChange) {
		// The callback changes the shared updater in place, and returning this lets several
		// changes be chained before commit.
		topologyChange.accept(schemaUpdater);
		return this;
	}

	@Override
	public IStructuralSchemaTransaction<? extends IDatastoreSchemaUpdater> getLocalSchemaTransaction() {
		return this;
	}

	@Override
	protected StructuralTransactionResult doCommit() {
		// A master-branch epoch is created first, with the flag set to true; the returned epoch is
		// not stored here.
		ObservabilityUtil.createDatabaseEpochWithObservability(
				this.schema.getEpochCreator(),
				IEpoch.MASTER_BRANCH_NAME,
				true,
				getPreviousSchema().getDatabaseId()
		);
		final var oldHeads = this.snapshotHeads();
		// The mapper gets the old head versions and a function that creates an epoch for a given
		// branch id, passing false where the master call above passes true.
		final var epochMapper = this.createEpochMapper(oldHeads.values(), branchId -> ObservabilityUtil.createDatabaseEpochWithObservability(
				this.schema.getEpochCreator(),
				branchId,
				false,
				getPreviousSchema().getDatabaseId()
		));
		// This check runs only after the master epoch and the mapper have been created, so a
		// non-owner transaction fails at commit rather than at construction.
		if (!this.isOwnerOnDictionaryTransaction) {
			throw new IllegalStateException("Cannot support yet not to commit the dictionary transaction in the Datastore");
		}
		this.transformDatastoreSchema(epochMapper);
		// Taken after the transform, so each new head carries the updated schema version; it is
		// returned alongside oldHeads and the mapper.
		final var newHeads = this.snapshotHeads();
		sendTransactionMetrics(this.schema.getId(), true);
		return new StructuralTransactionResult(oldHeads, newHeads, epochMapper);
	}

	private Map<String, ? extends IInternalDatabaseVersion> snapshotHeads() {
		final IVersionHistory<? extends IInternalDatastoreSchemaVersion> history = this.schema.getVersionHistory();
		// Keys are copied from getHeadInfos; each value wraps the head's version together with the
		// history and the schema version read at call time, which is why the two snapshots differ.
		return this.schema.getHeadInfos().entrySet().stream().collect(Collectors.toMap(
				Map.Entry::getKey,
				e -> new DatastoreVersion(e.getValue().getVersion(), history, this.schema.getSchemaVersion())
		));
	}

	private void transformDatastoreSchema(final IEpochMapper epochMapper) {
		// Both the frozen structure and the plan come from the same updater and are handed, with
		// the epoch mapper, to transformStructure.
		final IInternalDatastoreStructure nextStructure = this.schemaUpdater.freeze();
		final IStructureUpdatePlan updatePlan = this.schemaUpdater.buildPlan();
		logger.fine("Start updating the schema");
		this.schema.transformStructure(nextStructure, updatePlan, epochMapper);
		logger.fine("Schema updated, new schema version : " + this.schema.getSchemaVersion());
	}

	@Override
	protected void doRollBack() {
		// The dictionary rollback depends on ownership, but the rollback callback and the failure
		// metrics run in both cases.
		if (this.isOwnerOnDictionaryTransaction) {
			this.schemaUpdater.getCurrentDictionaryTransaction().rollback();
		}
		this.onRollback.accept(this);
		sendTransactionMetrics(this.schema.getId(), false);
	}

	@Override
	protected void checkNoUnsupportedOperation() {
		// The check runs against the live schema, not against the captured previousStructure.
		this.schemaUpdater.checkUnsupportedOperation(this.schema);
	}
}
