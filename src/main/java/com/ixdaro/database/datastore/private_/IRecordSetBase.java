package com.ixdaro.database.datastore.private_;

import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IHasDeletableRows;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.IRecordSetReader;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.LongSupplier;

/**
 * Immutable base of a record set storage.
 *
 */
public interface IRecordSetBase extends IRecordSet, IHasDeletableRows {

	/** Used to generate unique ids within the JVM */
	LongSupplier ID_GENERATOR = createIdGenerator();

	/**
	 * @return the id generator, counting up from 1
	 */
	private static LongSupplier createIdGenerator() {
		// One counter is shared by every implementation in the JVM, and AtomicLong keeps
		// concurrent callers from receiving the same id.
		var counter = new AtomicLong();
		// incrementAndGet makes the first id 1, not 0. After Long.MAX_VALUE calls the next value
		// wraps to Long.MIN_VALUE.
		return () -> counter.incrementAndGet();
	}

	/**
	 * @return the indices for all fields.
	 */
	int[] getAllFields();

	/**
	 * Appends a record in this record set.
	 *
	 * @param record the record to append
	 * @return the new id assigned to this record
	 */
	int append(IRecordReader record);

	/**
	 * Commits the given rows using the given epoch.
	 *
	 * @param start          the first row to write
	 * @param epoch          the epoch to associate
	 * @param committedRows  the committed rows
	 */
	void commit(int start, IEpoch epoch, ChunkedBitmap committedRows);

	/**
	 * Truncates the contents of the set to fit the given size.
	 *
	 * @param size the requested size.
	 * @precondition 0 <= size <= size()
	 */
	void truncate(int size);

	/**
	 * Creates a reader on top of this base.
	 *
	 * @return an IRecordSetReader made on the data of this base
	 */
	IRecordSetReader createRecordSetReader();

	/**
	 * @param targetFormat     the target record format
	 * @param allocationConfig the allocation config
	 * @param valueFunctions   the setters for new fields
	 * @param rowSelection     the row used for filtering (returns true if the row is selected)
	 * @return the spawned base
	 */
	IRecordSetBase spawnToNewFormat(
			IRecordFormat targetFormat,
			IAllocationSettings[] allocationConfig,
			Map<Integer, ICellFunction> valueFunctions,
			IntPredicate rowSelection);

	/**
	 * Initializes the given column.
	 *
	 * @param column      the column id
	 * @param size        the cursor used for the initialization
	 * @param function    the procedure initializing the field
	 * @param epochMapper the function giving an array cursor over a chunk
	 */
	void initializeColumn(
			int column,
			ICursor size,
			IDatastoreSchemaUpdater.IInitializeFieldProcedure function,
			Function<IChunk<?>, IArrayCursor> epochMapper);

	/**
	 * Rewrites the version column given a rewriter
	 *
	 * @param epochMapper the epoch rewriter
	 * @return a rewritten record set
	 */
	IRecordSetBase rewriteVersionColumn(IEpochMapper epochMapper);
}
