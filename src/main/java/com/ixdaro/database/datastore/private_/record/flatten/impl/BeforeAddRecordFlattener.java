package com.ixdaro.database.datastore.private_.record.flatten.impl;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.record.flatten.IBeforeAddRecordFlattener;
import com.ixdaro.database.datastore.private_.record.impl.SingleRowWritableRecordBlock;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.database.datastore.private_.reference.impl.AConcreteReferenceBase;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * Flattener dedicated to the incremental use case: it flattens a single base
 * store record before its insertion, reading the base store fields directly
 * from that record and writing the flattened tuple into a
 * {@link SingleRowWritableRecordBlock}.
 *
 *
 * @see RecordFlattener
 */
public class BeforeAddRecordFlattener extends RecordFlattener implements IBeforeAddRecordFlattener {

	/** The single row flattened for the base store record. */
	protected final int[] row = new int[] { 0 };

	/** For each stack position, whether it is on the base store. */
	protected final boolean[] isBaseStore;

	/** {@link IRecordReader Record} in which one row is written. */
	protected final SingleRowWritableRecordBlock writeBlock;

	/** Record reader. */
	protected IRecordReader recordReader;

	/**
	 * Constructor used by the static creation method, setting up the
	 * flattener, more precisely the specific instance fields used by
	 * {@link #flatten(int[], int, IWritableRecordBlock)}.
	 *
	 * @param dataFormat format of the flattened records
	 * @param instructions the instructions corresponding to the flattening to perform
	 * @param srcFields the fields to copy, per stack position
	 * @param dstFields the destination fields corresponding to the sources, per stack position
	 * @param referenceValuesToReset the previous positions, per stack position
	 * @param locations the partitions, per stack position
	 * @param isBaseStore keep track of the stack positions which correspond to the base store
	 * @param writeBlock the {@link SingleRowWritableRecordBlock} in which each flattened tuple is stored
	 *            before insertion into the final {@link IWritableRecordBlock record}.
	 */
	public BeforeAddRecordFlattener(
			final IRecordFormat dataFormat,
			final int[] instructions,
			final int[][] srcFields,
			final int[][] dstFields,
			final int[] referenceValuesToReset,
			final IStorePartitionView[] locations,
			final boolean[] isBaseStore,
			final SingleRowWritableRecordBlock writeBlock) {

		super(dataFormat, instructions, srcFields, dstFields, referenceValuesToReset, locations);

		this.isBaseStore = isBaseStore;
		this.writeBlock = writeBlock;
	}

	/**
	 * Creates a {@link BeforeAddRecordFlattener} for the given partition.
	 *
	 * @param datastore parameter required by the flattener instance, its main use consists in enabling the flattener to access its
	 *            {@link IStorePartitionView partition}s.
	 * @param storeName the name of the baseStore
	 * @param partition the id of the partition
	 * @param instructions the instruction set corresponding to the desired flattening,
	 *            these instructions will be read in parallel to the iteration over
	 *            each baseTable row.
	 * @param dataFormat format of the store
	 * @return a new instance constructed based on the given parameters.
	 */
	public static BeforeAddRecordFlattener forPartition(
			IDatastoreView datastore,
			final String storeName,
			final int partition,
			final int[] instructions,
			final IRecordFormat dataFormat) {

		// Every per-position array below is sized to this depth. Stack position i of each array
		// describes the same store location.
		final int stackDepth = computeRequiredStackSize(instructions);

		final int[][] srcFields = new int[stackDepth][];
		final int[][] dstFields = new int[stackDepth][];
		final int[] referenceValuesToReset = new int[stackDepth];
		final IStorePartitionView[] locations = new IStorePartitionView[stackDepth];

		// The arrays are passed in empty and parseInstructions fills them, one entry per stack
		// position.
		parseInstructions(datastore, storeName, partition, instructions, srcFields, dstFields, referenceValuesToReset, locations);

		// Creating the single row writable record
		final SingleRowWritableRecordBlock writeBlock = new SingleRowWritableRecordBlock(dataFormat);

		final boolean[] isBaseStore = new boolean[locations.length];
		for (int i = 0; i < isBaseStore.length; i++) {
			// Position 0 is the base store partition. Any position whose partition is that same
			// instance, compared by identity, also counts as base store, and its fields are read
			// from the record being added.
			isBaseStore[i] = locations[i] == locations[0];
		}

		final BeforeAddRecordFlattener flattener = new BeforeAddRecordFlattener(
				dataFormat,
				instructions,
				srcFields,
				dstFields,
				referenceValuesToReset,
				locations,
				isBaseStore,
				writeBlock);

		return flattener;
	}

	/**
	 * This must be set before flatten runs, because transfer and flushReferenceRows read base
	 * store fields from it.
	 */
	protected void setRecordReader(final IRecordReader recordReader) {
		this.recordReader = recordReader;
	}

	@Override
	protected void transfer(
			final int stackPosition,
			final int[] currentRows,
			final IWritableRecordBlock<?> destination,
			final int numRows) {

		// Positions on other stores read existing stored rows through the parent. Base store
		// positions use the record being added, which has no stored row yet.
		if (!this.isBaseStore[stackPosition]) {
			super.transfer(stackPosition, currentRows, destination, numRows);
		} else {
			// base store fields are read from the record being added
			assert numRows == 1 && currentRows[0] == 0;

			final int[] fromFields = this.srcFields[stackPosition];
			final int[] toFields = this.dstFields[stackPosition];
			destination.copy(this.recordReader, fromFields, 0, toFields);
		}
	}

	@Override
	protected void flushReferenceRows(
			final int stackPosition,
			final IConcreteReference reference,
			final IStorePartitionView targetPartition,
			final int[] currentRows,
			final int[] newRows,
			final int numRows) {

		if (!this.isBaseStore[stackPosition]) {
			super.flushReferenceRows(stackPosition, reference, targetPartition, currentRows, newRows, numRows);
		} else {

			assert numRows == 1 && currentRows[0] == 0;
			// TODO Avoid copying the owner fields here
			final int[] tuple = toIntTuple(this.recordReader, AConcreteReferenceBase.getOwnerFieldsToRead(reference.getMetadata()));
			// The record is not stored yet, so the referenced row is found from the record's own
			// owner field values through the target store's index. The owner fields are read in the
			// order of the sorted target fields, the order of the index.
			newRows[0] = reference.getTargetIndex(targetPartition).getRow(tuple);
		}
	}

	/**
	 * Reads the table source fields and copy them to a new int[].
	 *
	 * @param recordReader the {@link IRecordReader record} to read.
	 * @param fields the fields to read considered Int.
	 * @return an int[] with the serialized read {@link IRecordReader record}
	 */
	protected static int[] toIntTuple(final IRecordReader recordReader, final int[] fields) {
		// Every field is read with readInt, so these fields must hold int values, such as owner
		// fields of a reference.
		final int fieldCount = fields.length;
		final int[] tuple = new int[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			tuple[i] = recordReader.readInt(fields[i]);
		}
		return tuple;
	}

	@Override
	public IRecordReader flatten(final IRecordReader baseStoreRecord) {
		// The reader has to be in place before flatten, which calls back into transfer and
		// flushReferenceRows. The same row array and write block are reused by every call.
		setRecordReader(baseStoreRecord);
		// The row array is {0} and numRows is 1, which matches the asserts in transfer and
		// flushReferenceRows.
		flatten(this.row, 1, this.writeBlock);
		return this.writeBlock.getRecord();
	}
}
