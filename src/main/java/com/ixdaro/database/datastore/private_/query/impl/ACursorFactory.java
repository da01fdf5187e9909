package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.query.ICursorFactory;
import com.ixdaro.database.datastore.private_.query.IRowsIterator;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.cursor.EmptyResultCursor;

/**
 * Common abstract class for the ICursorFactory interface.
 *
 * @see ICursorFactory
 */
public abstract class ACursorFactory implements ICursorFactory {

	/** @see IRecordFormat */
	protected final IRecordFormat format;

	/**
	 * @see #format The format of the records from the cursor has no dictionaries, but this field keeps track when
	 *      they are only for the selected fields as well as the independent dictionaries.
	 */
	protected final IDictionaryProvider selectedFieldDictionaries;

	/** {@code true} if the cursor should return dictionarized field values, {@code false} otherwise */
	protected final boolean dictionarized;

	/** Instructions to follow to retrieve flattened entries of a store hierarchy */
	protected final int[] flatteningInstructions;

	/**
	 * Constructor.
	 *
	 * @param flatteningInstructions Instructions to follow to retrieve flattened entries of a store hierarchy.
	 * @param format The format of the records from the cursor.
	 * @param selectedFieldDictionaries Dictionaries for the selected fields.
	 * @param dictionarized {@code true} if the field values in produced cursors are dictionarized,
	 *     {@code false} if they are field values.
	 */
	protected ACursorFactory(
			final int[] flatteningInstructions,
			final IRecordFormat format,
			final IDictionaryProvider selectedFieldDictionaries,
			final boolean dictionarized) {
		this.flatteningInstructions = flatteningInstructions;
		this.format = format;
		this.selectedFieldDictionaries = selectedFieldDictionaries;
		this.dictionarized = dictionarized;
	}

	@Override
	public ICursor createCursor(
			final IDatastoreView previousView,
			final String storeName,
			final int partitionId,
			final IBitmap rows) {
		// Rows must be non-null. This is only enforced when assertions are enabled.
		assert rows != null;
		// Wrapping the bitmap as a row iterator lets both entry points share the same abstract
		// createCursor.
		final IRowsIterator iterator = new RowListIterator(rows);
		return createCursor(previousView, storeName, partitionId, iterator);
	}

	/**
	 * Creates a new cursor using the given rows iterator.
	 *
	 * @param previousView datastore view that references are pointing to
	 * @param storeName The store name
	 * @param partitionId The partition identifier
	 * @param iterator An iterator over the rows that should be returned by the result
	 * @return A new instance of ICursor
	 */
	protected abstract ICursor createCursor(
			IDatastoreView previousView,
			String storeName,
			int partitionId,
			IRowsIterator iterator);

	@Override
	public ICursor createAllRowsCursor(final IDatastoreView previousView, final String storeName, final int partitionId) {
		final IStorePartitionView partition = previousView.getPartition(storeName, partitionId);
		// Iterates every record of the partition, with no row filter.
		final IRowsIterator iterator = new RecordSetRowsIterator(partition.getRecords());
		return createCursor(previousView, storeName, partitionId, iterator);
	}

	@Override
	public ICursor createEmptyCursor() {
		// An empty cursor still carries a format. Dictionarized output keeps the stored format as
		// is; otherwise the format is converted with the selected-field dictionaries.
		final IRecordFormat selectedFormat = this.dictionarized
				? this.format
				: IRecordFormat.undictionarize(this.format, this.selectedFieldDictionaries);
		return new EmptyResultCursor(selectedFormat);
	}
}
