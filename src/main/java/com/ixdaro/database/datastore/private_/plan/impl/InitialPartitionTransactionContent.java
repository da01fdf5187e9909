package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.plan.IPartitionTransactionContentReader;
import com.ixdaro.database.datastore.private_.plan.IRecordStream;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.impl.RecordSetRowsIterator;
import com.ixdaro.database.datastore.private_.record.flatten.impl.RecordFlattener;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.CompleterChain;
import com.ixdaro.tech.concurrency.internal.impl.ICompleterChain;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CountedCompleter;

/**
 * Content for the first load of a selection: every matching row of the partition is published as
 * an added record.
 */
public class InitialPartitionTransactionContent extends APartitionTransactionContent {

	/** The datastore view as of the new version. */
	protected final IDatastoreView newView;

	/** The query for the selection intention on the partition. */
	protected final ICompiledQuery conditionQuery;

	/** The flattener for the partition records. */
	protected final RecordFlattener flattener;

	/**
	 * Creates a new {@link InitialPartitionTransactionContent}
	 *
	 * @param newView
	 * 			The datastore view as of the new version
	 * @param storeName
	 * 			The name of the store.
	 * @param partitionId
	 * 			The id of the partition.
	 * @param selectionId
	 * 			The id of the selection.
	 * @param conditionQuery
	 * 			The query for the selection intention on the partition.
	 * @param flatteningInstructions
	 * 			The instructions for the flattening of the records.
	 * @param format
	 * 			The format for the records.
	 * @param partitionPool
	 *            The pool to alloc from for the extraction.
	 */
	public InitialPartitionTransactionContent(
			final IDatastoreView newView,
			final String storeName,
			final int partitionId,
			final int selectionId,
			final ICompiledQuery conditionQuery,
			final int[] flatteningInstructions,
			final IRecordFormat format,
			final IMixedWorkloadPool partitionPool) {
		super(storeName, partitionId, selectionId, format, partitionPool);
		this.newView = newView;
		this.conditionQuery = conditionQuery;

		// Built once per content and shared by every reader this content creates.
		this.flattener = RecordFlattener
				.forPartition(newView, storeName, partitionId, flatteningInstructions, format);
	}

	@Override
	public IPartitionTransactionContentReader createReader() {
		final IRecordSetView records = this.newView.getPartition(this.storeName, this.partitionId).getRecords();
		final ICursor rowsCursor;
		// Without a condition, every row of the partition is streamed.
		if (this.conditionQuery != null) {
			rowsCursor = this.conditionQuery.runOnPartition(this.newView, this.partitionId, true);
		} else {
			rowsCursor = new FullPartitionCursor(records);
		}

		return new InitialPartitionTransactionContentReader(
				this.flattener,
				records,
				rowsCursor,
				this.format,
				this.selectionId,
				this.partitionId);
	}

	@Override
	public CountedCompleter<Void> createPublishTask(
			final Collection<? extends IAsyncCompositeSelectionListener> listeners,
			final CountedCompleter<?> parent) {
		// The parent's pending count is raised before this task exists, so the parent cannot
		// complete before it.
		parent.addToPendingCount(1);
		return new CancellableCountedCompleter<Void>(parent) {

			/** Serial version UID. */
			private static final long serialVersionUID = 60001L;

			/** The reader. */
			IPartitionTransactionContentReader reader;

			@Override
			protected void computeSafely() {
				// Create the reader, then stream the added records to the listeners
				this.reader = createReader();

				// An initial reader only has an added stream; the loop is skipped when it is null.
				final IRecordStream addedRecordsStream = this.reader.getAddedRecordsStream();
				if (addedRecordsStream != null) {
					final CountedCompleter<?> chain =
							CompleterChain
									.from(this)
									// While there is something to read, do it
									.doWhile(new ICompleterChain.ICompleterWhileLoop() {
										// The frame
										private IWritableRecordBlock<IRecordReader> recordsBuffer;

										@Override
										public boolean runIteration(final CancellableCountedCompleterWithChildren<?> completer) {

											// Reuses the buffer kept from the previous iteration
											// where possible.
											this.recordsBuffer = reuseOrCreateRecordBuffer(
													reader,
													this.recordsBuffer);
											// The loop stops on the first transfer that returns no
											// rows.
											if (addedRecordsStream.transfer(this.recordsBuffer) > 0) {
												// Launch listeners updates
												for (final IAsyncCompositeSelectionListener listener : listeners) {
													// Every listener gets the same buffer and the loop's
													// completer for its asynchronous work.
													listener.recordsAddedAsync(
															InitialPartitionTransactionContent.this.getSelectionId(),
															InitialPartitionTransactionContent.this.getPartitionId(),
															this.recordsBuffer,
															completer);
												}
												return true;
											}
											return false;
										}

									}).buildChain();
					// Raising the pending count before running the chain keeps this task from
					// completing, and closing the reader, until the chain is done.
					addToPendingCount(1);
					chain.compute();
				}

			}

			@Override
			protected void onRegularCompletion(final CountedCompleter<?> caller)
					throws Throwable {
				// The reader is closed on both the regular and the exceptional completion paths.
				this.reader.close();
				super.onRegularCompletion(caller);
			}

			@Override
			public boolean onExceptionalCompletion(
					final Throwable ex,
					final CountedCompleter<?> caller) {
				if (this.reader != null) {
					this.reader.close();
				}
				return super.onExceptionalCompletion(ex, caller);
			}
		};
	}

	/**
	 * Cursor iterating internally over the full set.
	 */
	protected static class FullPartitionCursor extends RecordSetRowsIterator implements ICursor {

		/** The current row, -1 before the first move. */
		protected int currentRow = -1;

		/**
		 * Constructor.
		 * @param records the underlying set of records to iterate on.
		 */
		public FullPartitionCursor(final IRecordSetView records) {
			super(records);
		}

		@Override
		public boolean hasNext() {
			return super.hasNextRow();
		}

		@Override
		public boolean next() {
			// Once the rows are exhausted, currentRow keeps the last row returned.
			if (super.hasNextRow()) {
				this.currentRow = super.nextRow();
				return true;
			}
			return false;
		}

		@Override
		public int getCurrentRow() {
			return this.currentRow;
		}

		@Override
		public IRecordFormat getRecordFormat() {
			throw new UnsupportedOperationException();
		}

		@Override
		public IRecordReader getRecord() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int transfer(final IWritableRecordBlock<? extends IRecordReader> recordsBuffer, final int[] rowsBuffer, final int maxRows) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			// Nothing to do.
		}

		@Override
		public Iterator<IRecordReader> iterator() {
			throw new UnsupportedOperationException();
		}
	}
}
