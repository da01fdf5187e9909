package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.datastore.internal.query.impl.ConditionCursor;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.query.IRowsIterator;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.database.datastore.private_.record.flatten.impl.RecordFlattener;
import com.ixdaro.database.internal.query.DictionarizedToPlainCursorAdapter;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * {@link ICursorFactory} to create a {@link ConditionCursor}.
 *
 */
public class ConditionCursorFactory extends ACursorFactory {

	/**
	 * Format of all the fields of the store cursor ({@link #conditionInstructions} and {@link
	 * #flatteningInstructions} combined).
	 */
	protected final IRecordFormat fullFormat;

	/** Condition to apply */
	protected final ICompiledConditionInstance condition;

	/** Original condition */
	protected final ICondition originalCondition;

	/**
	 * Mapping indicating the mapping between {@link #fullFormat} and {@link #format}: if {@link #fieldMapping}[i] ==
	 * j, then if i is an index in {@link #format} and j is the corresponding index in {@link #fullFormat}
	 */
	protected final int[] fieldMapping;

	/** Instructions to generate, for each row, the array of values for the condition to evaluate against */
	protected final int[] conditionInstructions;

	/**
	 * Constructor.
	 *
	 * @param conditionInstructions Instructions for fields to read and use in the condition
	 * @param selectedFieldsInstructions Instructions for fields to read but not use in the condition
	 * @param readFormat Format of the rows to read from the store
	 * @param fullFormat Format of the cursor records to read from rows
	 * @param resultToFullMapping Mapping between #readFormat and #fullFormat
	 * @param originalCondition Original condition to evaluate
	 * @param condition Compiled condition to evaluate
	 * @param selectedFieldDictionaries Dictionaries for the selected fields in the cursor output format
	 * @param dictionarized Indicate if the created cursor should work with dictionarized result format or not
	 */
	public ConditionCursorFactory(
			final int[] conditionInstructions,
			final int[] selectedFieldsInstructions,
			final IRecordFormat readFormat,
			final IRecordFormat fullFormat,
			final int[] resultToFullMapping,
			final ICondition originalCondition,
			final ICompiledConditionInstance condition,
			final IDictionaryProvider selectedFieldDictionaries,
			final boolean dictionarized) {
		super(selectedFieldsInstructions, readFormat, selectedFieldDictionaries, dictionarized);
		this.conditionInstructions = conditionInstructions;
		this.fullFormat = fullFormat;
		this.condition = condition;
		// fieldMapping[i] gives the index in fullFormat of field i of the output format.
		this.fieldMapping = resultToFullMapping;
		this.originalCondition = originalCondition;
	}

	/**
	 * A condition that can never match yields an empty cursor, without building flatteners or
	 * reading any row.
	 */
	@Override
	protected ICursor createCursor(
			final IDatastoreView datastoreView,
			final String storeName,
			final int partitionId,
			final IRowsIterator rows) {
		if (this.condition.willNeverMatch()) {
			return createEmptyCursor();
		}

		// Both flatteners write into fullFormat. One fills the fields the condition reads, the
		// other fills the selected fields. The cursor then projects to the output format through
		// fieldMapping.
		final ConditionCursor baseCursor = new ConditionCursor(
				rows,
				this.format,
				this.fullFormat,
				this.fieldMapping,
				this.condition,
				RecordFlattener.forPartition(
						datastoreView,
						storeName,
						partitionId,
						this.conditionInstructions,
						this.fullFormat),
				RecordFlattener.forPartition(
						datastoreView,
						storeName,
						partitionId,
						this.flatteningInstructions,
						this.fullFormat));

		// Rows carry dictionary codes. When a plain result is requested, the cursor is wrapped so
		// that codes are translated with the selected field dictionaries.
		if (this.dictionarized) {
			return baseCursor;
		} else {
			return new DictionarizedToPlainCursorAdapter(baseCursor, this.selectedFieldDictionaries);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [condition= " + this.originalCondition + "]";
	}
}
