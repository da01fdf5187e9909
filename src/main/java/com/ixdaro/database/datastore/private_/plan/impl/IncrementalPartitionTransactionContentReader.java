package com.ixdaro.database.datastore.private_.plan.impl;

import com.ixdaro.database.datastore.private_.IRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IDroppedRecordStream;
import com.ixdaro.database.datastore.private_.plan.IRecordStream;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.record.flatten.impl.RecordFlattener;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.trove.impl.QIntArrayList;
import com.ixdaro.tech.core.internal.trove.impl.QIntLinkedList;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reader over one partition's incremental change. It splits the change into added, deleted,
 * updated and dropped rows and builds one stream per non-empty set. A stream over an empty set
 * stays null, so every getter may return null.
 */
public class IncrementalPartitionTransactionContentReader
		extends APartitionTransactionContentReader {

	/**
	 * Default block size for this reader. The initial reader uses 4096.
	 */
	public static final int BLOCK_SIZE = 1024;

	// The transaction impact
	protected final IStorePartitionUpdate partitionUpdate;
	// The impact of the partition drop
	protected final IPair<List<int[]>, IStorePartitionVersion> droppedPartition;

	// The underlying records
	protected final TIntCollection addedRows;
	protected final TIntCollection deletedRows;
	protected final TIntCollection updatedNewRows;
	protected final TIntCollection updatedOldRows;
	protected final TIntList droppedRows;

	// The transaction records streams
	protected final IRecordStream addedRecordsStream;
	protected final IRecordStream deletedRecordsStream;
	protected final IPair<IRecordStream, IRecordStream> updatedRecordsStream;
	protected final IDroppedRecordStream droppedPartitionContentStream;

	/**
	 * Creates a new {@link IncrementalPartitionTransactionContentReader}. Mainly creates its
	 * streams.
	 *
	 * @param addedRecordsFlattener
	 *            The object used to materialize the records referenced by the new version.
	 * @param removedRecordsFlattener
	 *            The object used to materialize the records referenced by the past version.
	 * @param droppedRecordsFlattener
	 *            The object used to materialize the records resulting from a dropped partition.
	 * @param partition
	 *            The impacted partition.
	 * @param selectionId
	 *            The id of the selection to get updates of.
	 * @param format
	 *            The output format of the stream, for allocation.
	 * @param partitionUpdate
	 *            The update on the partition.
	 */
	public IncrementalPartitionTransactionContentReader(
			RecordFlattener addedRecordsFlattener,
			RecordFlattener removedRecordsFlattener,
			RecordFlattener droppedRecordsFlattener,
			final int partition,
			final int selectionId,
			final IRecordFormat format,
			final IStorePartitionUpdate partitionUpdate,
			final IPair<List<int[]>, IStorePartitionVersion> droppedPartition) {
		super(partition, selectionId, format);
		this.partitionUpdate = partitionUpdate;
		this.droppedPartition = droppedPartition;

		// Find dropped, added, deleted and updated records
		if (this.droppedPartition != null) {
			// The dropped rows come from the right-hand partition version. The left-hand list is
			// handed unchanged to the dropped stream below.
			this.droppedRows = scanDroppedPartition(this.droppedPartition.getRight().getRecords());
		} else {
			// Use an empty list here rather than null. Its isEmpty check then leaves the dropped
			// stream null.
			this.droppedRows = new QIntArrayList();
		}
		if (this.partitionUpdate != null) {
			// A merging update already holds its rows as collections, so they are wrapped in place
			// instead of replaying the update into new lists.
			if (this.partitionUpdate instanceof MergingStorePartitionUpdate) {
				final MergingStorePartitionUpdate update = (MergingStorePartitionUpdate) this.partitionUpdate;
				this.addedRows = update.getAdded();
				this.deletedRows = update.getRemoved();
				// New rows are the keys of the update map, then the rows from getUpdatedByTarget.
				// Old rows are the map's values, then those same rows. A row updated by target
				// therefore shows up on both sides.
				this.updatedNewRows = new TwoCollectionsWrapper(
						update.getUpdate().keySet(),
						update.getUpdatedByTarget());
				this.updatedOldRows = new TwoCollectionsWrapper(
						update.getUpdate().valueCollection(),
						update.getUpdatedByTarget());
			} else {
				this.addedRows = new QIntArrayList();
				this.deletedRows = new QIntArrayList();
				this.updatedNewRows = new QIntArrayList();
				this.updatedOldRows = new QIntArrayList();
				// Any other update is replayed through its procedure to fill the four empty lists.
				scanPartitionUpdate(
						this.partitionUpdate, this.addedRows, this.deletedRows,
						this.updatedNewRows, this.updatedOldRows);
			}
		} else {
			// With no update, all four row sets are empty, so the added, deleted and updated
			// streams all stay null.
			this.addedRows = new QIntArrayList();
			this.deletedRows = new QIntArrayList();
			this.updatedNewRows = new QIntArrayList();
			this.updatedOldRows = new QIntArrayList();
		}

		// Create streams
		this.droppedPartitionContentStream = this.droppedRows.isEmpty() ? null
				: new IncrementalDroppedRecordsStream(
						droppedRecordsFlattener,
						this.droppedRows,
						this.droppedPartition.getLeft());
		// Added rows and updated new rows use addedRecordsFlattener. Deleted rows and updated old
		// rows use removedRecordsFlattener.
		this.addedRecordsStream = this.addedRows.isEmpty() ?
				null :
				new IncrementalRecordsStream(addedRecordsFlattener, this.addedRows);
		this.deletedRecordsStream = this.deletedRows.isEmpty() ?
				null :
				new IncrementalRecordsStream(removedRecordsFlattener, this.deletedRows);
		final IncrementalRecordsStream updatedNewRecordsStream =
				this.updatedNewRows.isEmpty() ?
						null :
						new IncrementalRecordsStream(addedRecordsFlattener, this.updatedNewRows);
		final IncrementalRecordsStream updatedOldRecordsStream =
				this.updatedOldRows.isEmpty() ?
						null :
						new IncrementalRecordsStream(removedRecordsFlattener, this.updatedOldRows);
		// The pair is null only when both sides are empty. If only one side is empty, that side of
		// the pair is null.
		if (updatedNewRecordsStream == null && updatedOldRecordsStream == null) {
			this.updatedRecordsStream = null;
		} else {
			this.updatedRecordsStream =
					new Pair<IRecordStream, IRecordStream>(
							updatedNewRecordsStream,
							updatedOldRecordsStream);
		}
	}

	@Override
	protected int getDefaultBlockSize() {
		return BLOCK_SIZE;
	}

	/**
	 * Extracts the rows from a dropped partition.
	 *
	 * @param droppedViewRecords
	 *            The view of the dropped partition at a previous version.
	 * @return The rows.
	 */
	protected static TIntList scanDroppedPartition(final IRecordSetVersion droppedViewRecords) {
		final TIntList result = new QIntLinkedList(Integer.MIN_VALUE);
		// No need to get the records as we only want the rows
		droppedViewRecords.scan((row, scannedRecord) -> {
			result.add(row);
			// continue
			return true;
		});
		return result;
	}

	/**
	 * Extracts the rows from the partition update.
	 *
	 * @param partitionUpdate      the update to scan
	 * @param addedRows            the added rows, will be filled during the call
	 * @param deletedRows          the deleted rows, will be filled during the call
	 * @param updatedNewRows       the added rows to which some update points, will be filled during the call
	 * @param updatedOldRows       the deleted rows from which some update is coming, will be filled during the call
	 */
	protected void scanPartitionUpdate(
			final IStorePartitionUpdate partitionUpdate,
			final TIntCollection addedRows,
			final TIntCollection deletedRows,
			final TIntCollection updatedNewRows,
			final TIntCollection updatedOldRows) {
		// recordUpdated appends to both update lists in the same call. The new and old row of one
		// update therefore sit at the same index.
		partitionUpdate.execute(new IStorePartitionUpdate.IProcedure() {
			@Override
			public void recordAdded(final int row) {
				addedRows.add(row);
			}

			@Override
			public void recordDeleted(final int row) {
				deletedRows.add(row);
			}

			@Override
			public void recordUpdated(final int deletedRow, final int addedRow) {
				updatedNewRows.add(addedRow);
				updatedOldRows.add(deletedRow);
			}

			@Override
			public void complete() {
				// Nothing to do
			}
		});
	}

	@Override
	public IRecordStream getAddedRecordsStream() {
		return this.addedRecordsStream;
	}

	@Override
	public IRecordStream getDeletedRecordsStream() {
		return this.deletedRecordsStream;
	}

	@Override
	public IPair<IRecordStream, IRecordStream> getUpdatedRecordsStreams() {
		return this.updatedRecordsStream;
	}

	@Override
	public IDroppedRecordStream getDroppedContentStream() {
		return this.droppedPartitionContentStream;
	}

	@Override
	public void close() {
		if (this.addedRecordsStream != null) {
			this.addedRecordsStream.close();
		}
		if (this.deletedRecordsStream != null) {
			this.deletedRecordsStream.close();
		}
		if (this.droppedPartitionContentStream != null) {
			this.droppedPartitionContentStream.close();
		}
		// Each side of the update pair is checked on its own, because one side may be null while
		// the other is open.
		if (this.updatedRecordsStream != null && this.updatedRecordsStream.getLeft() != null) {
			this.updatedRecordsStream.getLeft().close();
		}
		if (this.updatedRecordsStream != null && this.updatedRecordsStream.getRight() != null) {
			this.updatedRecordsStream.getRight().close();
		}
	}

	/** A wrapper over two collections. */
	protected static class TwoCollectionsWrapper extends IteratorReadOnlyCollection {
		/** The first collection. */
		protected final TIntCollection firstCollection;
		/** The second collection. */
		protected final TIntCollection secondCollection;

		/**
		 * Constructor with the two collections to wrap.
		 *
		 * @param firstCollection  the first collection
		 * @param secondCollection the second collection
		 */
		public TwoCollectionsWrapper(
				final TIntCollection firstCollection,
				final TIntCollection secondCollection) {
			super();
			this.firstCollection = firstCollection;
			this.secondCollection = secondCollection;
		}

		/**
		 * Iterates the whole first collection, then the second.
		 */
		@Override
		public TIntIterator iterator() {
			return new TwoIteratorsWrapper(
					this.firstCollection.iterator(),
					this.secondCollection.iterator());
		}

		@Override
		public int size() {
			// Rows present in both collections are counted twice; the two collections are not
			// merged.
			return this.firstCollection.size() + this.secondCollection.size();
		}

		@Override
		public boolean isEmpty() {
			return this.firstCollection.isEmpty() && this.secondCollection.isEmpty();
		}
	}

	/** Read-only iterator wrapper of two other read-only iterators. */
	protected static class TwoIteratorsWrapper implements TIntIterator {
		/** The first iterator. */
		protected final TIntIterator first;
		/** The second iterator. */
		protected final TIntIterator second;

		/**
		 * Constructor with the two iterators.
		 *
		 * @param first  the first iterator to wrap
		 * @param second the second iterator to wrap
		 */
		public TwoIteratorsWrapper(final TIntIterator first, final TIntIterator second) {
			super();
			this.first = first;
			this.second = second;
		}

		@Override
		public boolean hasNext() {
			// The second iterator is consulted only once the first is exhausted.
			return this.first.hasNext() || this.second.hasNext();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int next() {
			// Throws NoSuchElementException only when both iterators are exhausted.
			if (this.first.hasNext()) {
				return this.first.next();
			} else if (this.second.hasNext()) {
				return this.second.next();
			} else {
				throw new NoSuchElementException();
			}
		}
	}

	/**
	 * A basic read-only collection that uses iterator and disable all modification
	 * methods.
	 */
	protected abstract static class IteratorReadOnlyCollection
			implements TIntCollection {

		@Override
		public boolean contains(final int entry) {
			// Every operation other than iterator, size and isEmpty throws
			// UnsupportedOperationException. The return that follows is never reached.
			throwUnsupp();
			return false;
		}

		@Override
		public int[] toArray() {
			throwUnsupp();
			return null;
		}

		@Override
		public int[] toArray(final int[] dest) {
			throwUnsupp();
			return null;
		}

		@Override
		public boolean add(final int entry) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean remove(final int entry) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean containsAll(final Collection<?> collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean containsAll(final TIntCollection collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean containsAll(final int[] array) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean addAll(final Collection<? extends Integer> collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean addAll(final TIntCollection collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean addAll(final int[] array) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean retainAll(final Collection<?> collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean retainAll(final TIntCollection collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean retainAll(final int[] array) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean removeAll(final Collection<?> collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean removeAll(final TIntCollection collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean removeAll(final int[] array) {
			throwUnsupp();
			return false;
		}

		@Override
		public void clear() {
			throwUnsupp();
		}

		@Override
		public boolean forEach(final TIntProcedure procedure) {
			throwUnsupp();
			return false;
		}

		@Override
		public int getNoEntryValue() {
			throwUnsupp();
			return -1;
		}

		/**
		 * Throws the UnsupportedOperationException.
		 */
		protected void throwUnsupp() {
			throw new UnsupportedOperationException();
		}

	}

}
