package com.ixdaro.database.datastore.private_.structure.action.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeFieldAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateAction;
import com.ixdaro.database.datastore.private_.structure.graph.FieldKey;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Implementation of the {@link IInitializeFieldAction}.
 *
 */
@AllArgsConstructor
public class InitializeFieldAction implements IInitializeFieldAction {

	/** The specification of the initialized field. */
	private final FieldKey fieldKey;
	/** The target store's metadata. */
	@Getter
	private final Supplier<IStoreMetadata> storeMetadata;
	/** The expressions used to initialize the field. */
	@Getter
	private final ISelection selection;
	/** A procedure that will do the initialization. */
	@Getter
	private final IDatastoreSchemaUpdater.IInitializeFieldProcedure procedure;
	/** The {@link IDictionaryProvider} for all the joined dictionaries */
	@Getter
	private final Supplier<IDictionaryProvider> selectedFieldsDictionaries;
	/**
	 * The {@link IWritableDictionary} being updated, if any (if the updated field does not point to a dictionary,
	 * then it is {@code null}).
	 */
	@Getter
	private final Supplier<IWritableDictionary<Object>> fieldDictionary;

	@Override
	public String getStoreName() {
		return fieldKey.getStore();
	}

	@Override
	public String getFieldName() {
		return fieldKey.getName();
	}

	@Override
	public void accept(final IUpdateActionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean implies(final IUpdateAction otherAction) {
		// Never replace an initialization action.
		// Two identical actions are not related.
		return false;
	}

	/**
	 * Registers a trigger named after the field, with priority 1000 and an always-true condition,
	 * so every record of the store is updated.
	 */
	@Override
	public void afterCommit(final IMultiVersionDatastoreSchema datastoreSchema) {
		final String name = getFieldName();
		final int priority = 1000;
		final ICondition condition = BaseConditions.TRUE;
		// Adapt the selection to a procedure that does the UpdateWhere.
		final UpdateWhereProcedureAdapter updateWhereProcedure =
				new UpdateWhereProcedureAdapter(storeMetadata.get().getFieldIndex(getFieldName()), procedure);
		try {
			// Selections reaching fields through references are run at commit time; all others run
			// at insertion time.
			if (needJoinedFields()) {
				// Selections reading joined fields are registered as commit time triggers
				datastoreSchema.registerCommitTimeUpdateWhereTrigger(
						name, priority, selection, condition, updateWhereProcedure);
			} else {
				datastoreSchema.registerInsertionTimeUpdateWhereTrigger(
						name, priority, selection, condition, updateWhereProcedure);
			}
		} catch (final DatastoreTransactionException e) {
			// A failed registration surfaces as an unchecked exception that names this action.
			throw new IxdaRoRuntimeException("Cannot register updateWhere procedure for " + this);
		}
	}

	@Override
	public boolean needJoinedFields() {
		// A non-empty path means the field is reached through a reference; one such field is
		// enough. An empty selection returns false.
		for (final AliasedField field : selection.getFields()) {
			if (!field.getFieldPath().getPath().isEmpty()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Adapts the initialization procedure to an update-where procedure. Only the selection format
	 * is forwarded to init, and the record format is ignored.
	 */
	@RequiredArgsConstructor
	private static class UpdateWhereProcedureAdapter
			implements ITransactionManager.IUpdateWhereProcedure {

		/** The position of the field to write the result of the procedure on. */
		private final int fieldIndex;
		/** The procedure that does the work of initialization. */
		private final IDatastoreSchemaUpdater.IInitializeFieldProcedure underlying;

		@Override
		public void init(final IRecordFormat selectionFormat, final IRecordFormat recordFormat) {
			underlying.init(selectionFormat);
		}

		@Override
		public void execute(final IArrayReader selectedRecord, final IArrayWriter recordWriter) {
			// Every value the procedure writes lands on the single initialized field.
			underlying.execute(selectedRecord, new ArrayCellWriter(fieldIndex, recordWriter));
		}
	}

	/**
	 * Writes every value at one fixed position of the record; writeNull goes through the generic
	 * write with null.
	 */
	@RequiredArgsConstructor
	private static class ArrayCellWriter implements ICellWriter {

		/** The position to write on in the underlying, targeted {@link IArrayWriter}. */
		private final int positionToWrite;
		/** The actual {@link IArrayWriter} being written to. */
		private final IArrayWriter underlying;

		@Override
		public void write(final Object object) {
			this.underlying.write(this.positionToWrite, object);
		}

		@Override
		public void writeNull() {
			this.underlying.write(this.positionToWrite, null);
		}

		@Override
		public void writeBoolean(final boolean value) {
			this.underlying.writeBoolean(this.positionToWrite, value);
		}

		@Override
		public void writeInt(final int value) {
			this.underlying.writeInt(this.positionToWrite, value);
		}

		@Override
		public void writeLong(final long value) {
			this.underlying.writeLong(this.positionToWrite, value);
		}

		@Override
		public void writeFloat(final float value) {
			this.underlying.writeFloat(this.positionToWrite, value);
		}

		@Override
		public void writeDouble(final double value) {
			this.underlying.writeDouble(this.positionToWrite, value);
		}

		@Override
		public void writeFromCell(final IReadableCell sourceCell) {
			// The value is read boxed and written through the generic write, not through a typed
			// write.
			this.write(sourceCell.read());
		}
	}
}
