package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.DictionarizedToPlainRecordBlock;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * A {@link DelegateCompositeSelectionListener} that will convert the internal dictionarized format
 * of the {@link IRecordReader} passed to its {@link IAsyncCompositeSelectionListener} methods to
 * plain format. The purpose of the listener is to transparently post-process the internal
 * {@link IRecordBlock} passed to the delegate into plain records.
 *
 * @see DictionarizedToPlainRecordBlock
 * @see DelegateCompositeSelectionListener
 * @see IAsyncCompositeSelectionListener
 */
public class DictionarizedToPlainCompositeSelectionListener
		extends DelegateCompositeSelectionListener {

	/**
	 * The {@link IDictionaryProvider} of each selection, indexed by selection id, used to convert
	 * {@link IRecordReader}s.
	 */
	private final List<IDictionaryProvider> dictionariesBySelectionId;

	/**
	 * Constructor.
	 *
	 * @param delegate    The {@link IAsyncCompositeSelectionListener} to delegate to
	 * @param dictionariesBySelectionId The {@link IDictionaryProvider} of each selection, used to
	 *                                  convert the {@link IRecordReader}
	 */
	public DictionarizedToPlainCompositeSelectionListener(
			final IAsyncCompositeSelectionListener delegate,
			final List<IDictionaryProvider> dictionariesBySelectionId) {
		// The delegate receives every callback this class does not override.
		super(delegate);
		// The list is indexed by selection id, so it must hold an entry for every id passed to the
		// callbacks. List.get throws IndexOutOfBoundsException for any other id.
		this.dictionariesBySelectionId = dictionariesBySelectionId;
	}

	@Override
	public void recordsAddedAsync(
			final int selectionId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent) {
		// Each call wraps the block in a new DictionarizedToPlainRecordBlock built with this
		// selection's provider, so the delegate only sees plain records.
		final IDictionaryProvider dictionaries = this.dictionariesBySelectionId.get(selectionId);
		this.delegate.recordsAddedAsync(selectionId,
				partitionId,
				new DictionarizedToPlainRecordBlock<>(records, dictionaries),
				parent);
	}

	@Override
	public void recordsDeletedAsync(
			final int selectionId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent) {
		final IDictionaryProvider dictionaries = this.dictionariesBySelectionId.get(selectionId);
		this.delegate.recordsDeletedAsync(selectionId,
				partitionId,
				new DictionarizedToPlainRecordBlock<>(records, dictionaries),
				parent);
	}

	@Override
	public void partitionDroppedAsync(
			final int selectionId,
			final int partitionId,
			final List<int[]> dropConditionsFields,
			final IRecordBlock<? extends IRecordReader> records,
			final CountedCompleter<?> parent) {
		final IDictionaryProvider dictionaries = this.dictionariesBySelectionId.get(selectionId);
		this.delegate.partitionDroppedAsync(selectionId,
				partitionId,
				dropConditionsFields,
				new DictionarizedToPlainRecordBlock<>(records, dictionaries),
				parent);
	}

	@Override
	public void recordsUpdatedAsync(
			final int selectionId,
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> oldValues,
			final IRecordBlock<? extends IRecordReader> newValues,
			final CountedCompleter<?> parent) {
		// Old and new values belong to the same selection, so both blocks are converted with the
		// same provider.
		final IDictionaryProvider dictionaries = this.dictionariesBySelectionId.get(selectionId);
		this.delegate.recordsUpdatedAsync(selectionId,
				partitionId,
				new DictionarizedToPlainRecordBlock<>(oldValues, dictionaries),
				new DictionarizedToPlainRecordBlock<>(newValues, dictionaries),
				parent);
	}

}
