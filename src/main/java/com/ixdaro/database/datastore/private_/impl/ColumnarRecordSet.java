/*
 * Stores records column by column in fixed-size chunks, next to a version column holding one long
 * per row: a non-negative value is the creation epoch (0 until commit), a negative one is the
 * complement of the deletion epoch, and -1 marks a freed row. Rows enter through append and get
 * epochs from commit. Scans, searches and readers filter them by epoch, visible size, transaction
 * deletions or row bitmaps, and the free methods reclaim rows no epoch can see. Row r sits in
 * chunk r >>> chunkOrder at slot r & chunkMask, so data and version chunk arrays must keep the
 * same length.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.private_.IInternalRecordSetVersion;
import com.ixdaro.database.datastore.private_.IRecordSet;
import com.ixdaro.database.datastore.private_.IRecordSetBase;
import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStorePartitionVersion;
import com.ixdaro.database.datastore.private_.plan.IStorePartitionUpdate;
import com.ixdaro.database.datastore.private_.record.IRecordProcedure;
import com.ixdaro.database.datastore.private_.record.IVersionedRecordProcedure;
import com.ixdaro.database.datastore.private_.record.IWritableRecordSet;
import com.ixdaro.database.datastore.private_.record.impl.VersionedChunkRecordReader;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IBitmapIterator;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.AColumnChunkSet;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;
import com.ixdaro.tech.chunks.internal.cursor.impl.ReadableFixedArrayCursor;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IDiscardChunkProcedure;
import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.memory.DiscardedDataException;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.internal.cell.impl.IntegerCell;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.SquashUtil;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.tech.observability.api.memory.IMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.attributes.BooleanStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.IntegerStatisticAttribute;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.IRecordSetReader;
import com.ixdaro.tech.records.internal.impl.ChunkRecordReader;
import com.ixdaro.tech.records.internal.impl.Records;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

/**
 * Overrides the base chunk hooks (unsafeSetChunkCount, allocateChunkSet, onDestroyCallback,
 * freeRowPredicate) so the version column grows, shrinks and dies together with the data chunks.
 */
public class ColumnarRecordSet extends AColumnChunkSet implements IRecordSetBase, IInternalMemoryMonitored {
	protected static final Logger logger = Logger.getLogger(ColumnarRecordSet.class.getName());

	/**
	 * Equals ~0, so markDeleted(-1) is 0 and exists(-1, e) is false for every epoch e >= 0; rows
	 * holding it are free slots, and freeRowPredicate treats exactly this value as free.
	 */
	protected static final long EXIST_IN_NO_VERSION = -1;

	/**
	 * Drawn from ID_GENERATOR in both constructors, so a set built by spawnToNewFormat or
	 * rewriteVersionColumn gets a new id even though it shares chunks or versions; the id is
	 * reported as the recordSetId memory attribute.
	 */
	protected final long recordSetId;

	/**
	 * Tags sent with every "table.lines.freed" metric; every set derived from this one receives
	 * the same map.
	 */
	protected final Map<String, String> metricsTags;

	/**
	 * Format of the stored records
	 */
	protected final IRecordFormat recordFormat;

	/**
	 * Version stamp as a long per record; std size as Chunks
	 */
	protected IChunkLong[] version;

	/**
	 * Indexes of the fields whose type Types.isOffHeapVector accepts, filled once by the
	 * constructors and returned to the base class through getOffHeapVectorFields.
	 */
	protected final TIntList offHeapVectorFields = new TIntArrayList();

	/**
	 * Number of used records
	 */
	protected int size;

	/**
	 * Writer transforming the fed records into this RecordSet internal storage
	 * It is shared by all the versions of this record set.
	 */
	protected final ChunkRecordWriter writer;

	/**
	 * Identity array 0..fieldCount-1, handed to ChunkSet.createChunk and returned by getAllFields.
	 */
	protected final int[] allFields;

	/**
	 * Maps a field index to one int value for the whole set; the single-value writer reads and
	 * writes these fields in the map instead of the chunks, and the map is passed to
	 * ChunkSet.createChunk.
	 */
	protected final TIntIntMap singleValueByField;

	/**
	 * Optional listener whose cleaner onDestroyCallback merges with the version chunk's own
	 * cleaner when a chunk is destroyed; null means only the version chunk is cleaned.
	 */
	protected IDiscardChunkProcedure discardProcedure;

	/**
	 * Per-column settings indexed like the record format; may be null, in which case every column
	 * factory gets null settings.
	 */
	protected final IAllocationSettings[] allocationSettings;

	/**
	 * Public entry point: builds the metric tags from the store name and partition id, then
	 * delegates to the private constructor.
	 */
	public ColumnarRecordSet(
			IRecordFormat format,
			int chunkSize,
			IAllocationSettings[] allocationSettings,
			TIntIntMap singleValuesByField,
			String storeName,
			int partitionId) {
		this(format, chunkSize, allocationSettings, singleValuesByField, Map.of("table.name", storeName, "partition.id", String.valueOf(partitionId)));
	}
	/**
	 * Starts an empty set with no chunks; chunks and their version chunks appear only when
	 * capacity grows through unsafeSetChunkCount.
	 */
	private ColumnarRecordSet(
			IRecordFormat format,
			int chunkSize,
			IAllocationSettings[] allocationSettings,
			TIntIntMap singleValuesByField,
			Map<String, String> metricsTags
	) {
		super(chunkSize);
		this.recordSetId = ID_GENERATOR.getAsLong();
		this.recordFormat = format;
		this.allocationSettings = allocationSettings;
		this.writer = new ChunkRecordWriter();
		this.metricsTags = metricsTags;

		// Records the identity field list and, in the same pass, which fields are off-heap
		// vectors.
		allFields = new int[format.getFieldCount()];
		for (int i = 0; i < allFields.length; i += 1) {
			allFields[i] = i;
			if (Types.isOffHeapVector(format.getType(i))) {
				offHeapVectorFields.add(i);
			}
		}
		// Zero length keeps the version array in step with the base class, which starts with no
		// chunks.
		this.version = new IChunkLong[0];

		this.singleValueByField = singleValuesByField;
	}

	/**
	 * Wraps existing chunks and versions, used by spawnToNewFormat and rewriteVersionColumn; the
	 * arrays and writer are taken as given, so the new set shares them with the set that built it.
	 */
	private ColumnarRecordSet(
			int chunkOrder,
			int chunkMask,
			ChunkSet[] chunks,
			IRecordFormat format,
			IChunkLong[] version,
			int size,
			ChunkRecordWriter writer,
			TIntIntMap singleValueByField,
			IDiscardChunkProcedure discardProcedure,
			IAllocationSettings[] allocationSettings,
			Map<String, String> metricsTags) {
		super(chunkOrder, chunkMask, chunks);
		this.recordSetId = ID_GENERATOR.getAsLong();
		this.recordFormat = format;
		this.version = version;
		this.size = size;
		this.metricsTags = metricsTags;
		this.writer = writer;
		allFields = new int[format.getFieldCount()];
		for (int i = 0; i < allFields.length; i += 1) {
			allFields[i] = i;
			if (Types.isOffHeapVector(format.getType(i))) {
				offHeapVectorFields.add(i);
			}
		}
		this.singleValueByField = singleValueByField;
		this.discardProcedure = discardProcedure;
		this.allocationSettings = allocationSettings;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int[] getAllFields() {
		return this.allFields;
	}

	@Override
	protected TIntList getOffHeapVectorFields() {
		return this.offHeapVectorFields;
	}

	@Override
	protected long compressChunk(int chunkId, boolean computeBytesSaved) {
		// The difference between the physical sizes before and after compression is the number of
		// rows given back, and that count is what gets reported.
		final long nbRowsBeforeCompression = chunks[chunkId].getPhysicalChunkSize();
		final long result = super.compressChunk(chunkId, computeBytesSaved);
		final long nbRowsAfterCompression = chunks[chunkId].getPhysicalChunkSize();
		MetricsUtil.sendSum("table.lines.freed", this.metricsTags, nbRowsBeforeCompression - nbRowsAfterCompression);
		return result;
	}

	@Override
	public long destroyChunk(int chunkId, boolean computeBytesSaved) {
		// The physical size is read before super.destroyChunk runs so the metric counts every row
		// the chunk held.
		final int numFreedRows = chunks[chunkId].getPhysicalChunkSize();
		final long bytesSaved = super.destroyChunk(chunkId, computeBytesSaved);
		MetricsUtil.sendSum("table.lines.freed", this.metricsTags, numFreedRows);
		return bytesSaved;
	}

	@Override
	protected int getNumChunks(int nbrRecords) {
		return super.getNumChunks(nbrRecords);
	}

	/**
	 * Rows at or past visibleSize are hidden whatever their stamp; below it, a row counts if it
	 * was never deleted or was deleted after epoch, since visibleSize already bounds creation.
	 */
	public boolean exists(final int row, final long epoch, long visibleSize) {
		assert row >= 0 : "Negative row value: " + row;
		return row < visibleSize && existsInScope(readVersion(row), epoch);
	}

	/**
	 * Full visibility check for a row without a size bound; see the static overload for the rule.
	 */
	public boolean exists(int row, long epoch) {
		assert row >= 0 : "Negative row value: " + row;
		return exists(readVersion(row), epoch);
	}

	/**
	 * A row is visible when it was created at or before epoch, or when its stored complement
	 * decodes to a deletion epoch later than epoch. Example: deleted at 8 stores ~8 = -9; at epoch
	 * 7, markDeleted(-9) = 8 > 7, visible; at epoch 8 it is not. A deleted row keeps no creation
	 * epoch, so its lower bound must come from a visible size.
	 */
	public static boolean exists(long rowVersion, long epoch) {
		return rowVersion >= 0 && rowVersion <= epoch || markDeleted(rowVersion) > epoch;
	}

	/**
	 * Drops the creation check: any non-negative stamp, including 0 for uncommitted rows, counts,
	 * so callers must bound rows by visible size or limit themselves to rows that the epoch
	 * covers.
	 */
	public static boolean existsInScope(long rowVersion, long epoch) {
		return rowVersion >= 0 || markDeleted(rowVersion) > epoch;
	}

	/**
	 * Walks forward from row and returns the first row visible at epoch below visibleSize, or -1.
	 * A dead version chunk is skipped whole by rounding r up to the next chunk start; that first
	 * row is then tested and reads as absent if its chunk is dead too.
	 */
	public int getNextValidRow(int row, long epoch, int visibleSize) {
		assert row >= 0 : "Negative row value: " + row + " visibleSize " + visibleSize + " at epoch " + epoch;
		final int chunkOrder = this.chunkOrder;
		final int capacity = 1 << chunkOrder;
		int prevCId = -1;
		for (int r = row; r < visibleSize; r++) {
			final int cId = r >>> chunkOrder;
			if (cId != prevCId) {
				final IChunkLong versionChunk = version[cId];
				if (versionChunk.isDead()) {
					assert capacity == versionChunk.capacity() : "Unexpected capacity for the version chunk: " + capacity + " " + versionChunk.capacity();
					// Example with capacity 256: r = 300 in dead chunk 1 becomes 556, then (556 /
					// 256) * 256 = 512, the first row of chunk 2.
					r += capacity;
					r = (r / capacity) * capacity;
				}
				prevCId = cId;
			}
			if (exists(r, epoch, visibleSize)) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * Walks backward from row (which must be below visibleSize) and returns the first visible row,
	 * or -1 if none down to 0.
	 */
	public int getPreviousValidRow(int row, long epoch, int visibleSize) {
		assert row < visibleSize : "Row was above visible size: " + row + " visibleSize " + visibleSize + " at epoch " + epoch;
		final int chunkOrder = this.chunkOrder;
		final int capacity = 1 << chunkOrder;
		int prevCId = -1;
		for (int r = row; r >= 0; r--) {
			final int cId = r >>> chunkOrder;
			if (cId != prevCId) {
				final IChunkLong versionChunk = version[cId];
				if (versionChunk.isDead()) {
					assert capacity == versionChunk.capacity() : "Unexpected capacity for the version chunk: " + capacity + " " + versionChunk.capacity();
					// Jumps to the first row of the dead chunk; after its test fails, r-- lands on
					// the last row of the previous chunk. Example: capacity 256, r = 300 becomes
					// 256, then 255.
					r = (r / capacity) * capacity;
				}
				prevCId = cId;
			}
			if (exists(r, epoch, visibleSize)) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * Flags the active collector for fencing before reading chunk memory, then reads the stamp at
	 * slot row & chunkMask of chunk row >>> chunkOrder; a tombstone version chunk answers -1 here.
	 */
	protected long readVersion(final int row) {
		ActiveCollector.needsFencing(true);
		final int chunkOrder = this.chunkOrder;
		final IChunkLong versionChunk = version[row >>> chunkOrder];
		return versionChunk.readLong(row & chunkMask);
	}

	protected void markCreated(final int row, long epoch) {
		writeVersion(row, epoch);
	}

	protected void markDeleted(final int row, long epoch) {
		writeVersion(row, markDeleted(epoch));
	}

	/**
	 * Bitwise complement maps epoch e >= 0 to -(e + 1), for example 7 to -8, and is its own
	 * inverse, so the same method also decodes a stored deletion stamp back into the deletion
	 * epoch.
	 */
	public static long markDeleted(long epoch) {
		return ~epoch;
	}

	/**
	 * Writes without fencing; writing into a destroyed chunk's tombstone throws
	 * DiscardedDataException.
	 */
	protected void writeVersion(final int row, long value) {
		final int chunkId = row >>> chunkOrder;
		final int chunkRow = row & chunkMask;
		version[chunkId].writeLong(chunkRow, value);
	}

	/**
	 * Each call builds a new reader positioned on the absolute row, so callers may hold several
	 * readers at once.
	 */
	@Override
	public IRecordReader read(final int row) {
		final IRecordSetReader rsr = createRecordSetReader();
		rsr.setRow(row);
		return rsr;
	}

	@Override
	public int[] readDictionarizedFields(final int row, final int[] selectedFields) {
		ActiveCollector.needsFencing(true);
		final int chunkId = row >>> chunkOrder;
		final int chunkRow = row & chunkMask;
		return chunks[chunkId].readDictionarizedFields(chunkRow, selectedFields);
	}

	/**
	 * Appends at position size and returns that row index. The version stamp is not touched: a
	 * fresh version chunk holds 0, and commit later stamps the rows between the transaction's
	 * initial size and size.
	 */
	@Override
	public int append(final IRecordReader recordReader) {
		final int currentSize = this.size;
		// Grows chunks (and, through unsafeSetChunkCount, version chunks) so the chunk computed
		// below exists.
		ensureCapacity(currentSize + 1);

		final int chunkId = currentSize >>> chunkOrder;
		final int chunkRow = currentSize & chunkMask;
		final ChunkSet chunk = chunks[chunkId];

		final ChunkRecordWriter writer = this.writer;
		// The single writer is shared by every append and retargeted here to the destination chunk
		// and slot before the record is copied into it.
		writer.setWriteRow(chunkRow, chunk);

		recordReader.transfer(writer);
		// Size advances only after the transfer finishes, so scans bounded by size never reach a
		// half-written row.
		this.size = currentSize + 1;

		return currentSize;
	}

	/**
	 * Like append but stamps the row immediately, for rows that arrive with an epoch already
	 * known.
	 */
	public int appendWithVersion(final IRecordReader recordReader, final long version) {
		final int row = append(recordReader);
		writeVersion(row, version);
		return row;
	}

	@Override
	protected void unsafeSetChunkCount(final int numChunks) {
		super.unsafeSetChunkCount(numChunks);
		unsafeSetVersionCount(numChunks);

	}

	/**
	 * Shrinking truncates the array; growing keeps the existing version chunks and adds fresh ones
	 * at the new indexes only.
	 */
	protected void unsafeSetVersionCount(final int numChunks) {
		final int numOldChunk = this.version.length;
		final IChunkLong[] version = Arrays.copyOf(
				this.version,
				numChunks);
		if (numOldChunk < numChunks) {
			for (int c = numOldChunk; c < numChunks; ++c) {
				version[c] = createVersionChunk();
			}
		}
		this.version = version;
	}

	/**
	 * Filled with 0, the stamp that existsInScope and scanInTransaction treat as present but
	 * exists and isVersionPresent treat as not yet committed.
	 */
	protected IChunkLong createVersionChunk() {
		return Chunks.allocator().allocateChunkLong(
				getChunkSize(),
				0L);
	}

	@Override
	protected ChunkSet allocateChunkSet() {
		return new ChunkSet(
				createChunkFactories(),
				getChunkSize(),
				recordFormat.getFieldCount()
		) ;
	}

	@Override
	protected IChunkFactory<?>[] createChunkFactories() {
		final IChunkFactory<?>[] factories = new IChunkFactory[allFields.length];
		for (int i = 0; i < factories.length; i++) {
			// The value in the loop must be final
			final int column = i;
			factories[i] = new ChunkFactory<>(
				false,
				allocationSettings == null ? null : allocationSettings[column],
				(allocator, allocationSettings, chunkSize) -> ChunkSet.createChunk(
						column,
						recordFormat.getType(column),
						chunkSize,
						this.allFields,
						this.singleValueByField,
						this.allocationSettings,
						false,
						true
				)
			);
		}

		return factories;
	}

	/**
	 * Stamps a transaction: rows appended since initialSize get the epoch id and every row in
	 * deletions gets its complement. Example epoch 7: new rows store 7, deleted rows store ~7 =
	 * -8.
	 */
	@Override
	public void commit(final int initialSize, IEpoch epoch, ChunkedBitmap deletions) {
		// Epoch 0 is the stamp of uncommitted rows and negative values encode deletions, so only a
		// positive id can be stored as a creation epoch.
		if (epoch.getId() <= 0) {
			throw new IllegalArgumentException("Negative or null epoch " + epoch);
		}

		final long epochId = epoch.getId();
		final int currentSize = this.size;

		// Add new rows
		for (int row = initialSize; row < currentSize; ++row) {
			markCreated(row, epochId);
		}

		// delete some rows
		if(deletions != null) {
			deletions.forEachBit(deletedRow -> {
				markDeleted(deletedRow, epochId);
				return true;
			});
		}
	}

	@Override
	public void truncate(int size) {
		final int prevSize = this.size;
		this.size = Math.min(prevSize, size);
		reduceCapacity(this.size);
	}

	/**
	 * Copies the selected fields of fromRows into toRecords at positions 0..numRows-1, batching
	 * consecutive rows of the same chunk into one chunk-level transfer. Integer.MAX_VALUE in
	 * fromRows marks a position to leave untouched; it is neither started, written nor completed.
	 */
	@Override
	public void transfer(
			final int[] fromRows,
			final int[] fromFields,
			final IWritableRecordBlock<?> toRecords,
			final int[] toFields,
			final int numRows) {

		final int chunkOrder = this.chunkOrder;
		final int chunkMask = this.chunkMask;
		final ChunkSet[] chunks = this.chunks;

		assert fromFields.length == toFields.length;
		assert fromRows.length >= numRows;

		// Every destination slot that will be written is started before any data moves and
		// completed only after every chunk has written its columns.
		toRecords.ensureCapacity(numRows);
		for (int i = 0; i < numRows; i += 1) {
			if (fromRows[i] != Integer.MAX_VALUE) {
				toRecords.writeStarted(i);
			}
		}

		// Holds pairs (slot inside the chunk, destination index), hence twice numRows ints; it is
		// reused for each batch.
		final int[] chunkRowsMapping = new int[numRows << 1];
		int chunkNumRows = 0;
		int currentChunkId = -1;

		ActiveCollector.needsFencing(true);
		for (int i = 0; i < numRows; i += 1) {
			final int fromRow = fromRows[i];
			if (fromRow != Integer.MAX_VALUE) {
				final int chunkId = fromRow >>> chunkOrder;
				// A change of chunk flushes the pending batch to the previous chunk. Example with
				// chunkOrder 8: fromRows [5, 300, 6] gives batches {chunk 0: (5,0)}, {chunk 1:
				// (44,1)}, {chunk 0: (6,2)}, so unsorted rows still work, only in more batches.
				if (chunkId != currentChunkId) {
					if (chunkNumRows > 0) {
						chunks[currentChunkId].transfer(fromFields, toRecords, toFields, chunkRowsMapping, chunkNumRows);
						chunkNumRows = 0;
					}
					currentChunkId = chunkId;
				}
				final int mappingIdx = chunkNumRows << 1;
				chunkRowsMapping[mappingIdx] = (fromRow & chunkMask);
				chunkRowsMapping[mappingIdx + 1] = i;

				chunkNumRows += 1;
			}
		}

		// Flushes the last batch, which the loop leaves pending.
		if (chunkNumRows > 0) {
			chunks[currentChunkId].transfer(fromFields, toRecords, toFields, chunkRowsMapping, chunkNumRows);
		}

		for (int i = 0; i < numRows; i++) {
			if (fromRows[i] != Integer.MAX_VALUE) {
				toRecords.writeComplete(i);
			}
		}
	}

	/**
	 * Visits every row in scope at epoch below visibleSize, with no null filter.
	 */
	public void scan(long epoch, int visibleSize, final IRecordProcedure procedure) {
		scan(epoch, visibleSize, procedure, -1);
	}

	/**
	 * Visits rows below visibleSize chunk by chunk, skipping chunks whose data or version chunk is
	 * dead. A negative nonNullField selects the existsInScope test; otherwise the stricter
	 * created-at-or-before-epoch test applies and rows null in that field are skipped. complete()
	 * is called exactly once, either after the last chunk or when process returns false.
	 */
	public void scan(long epoch, int visibleSize, final IRecordProcedure procedure, final int nonNullField) {
		final int chunkSize = 1 << chunkOrder;
		final ChunkSet[] chunks = this.chunks;
		final IChunkLong[] versions = this.version;
		final boolean allowNull = nonNullField < 0;
		// left counts the rows still to visit, so the last chunk stops at left rather than at
		// chunkSize. Example: chunkSize 256, visibleSize 600 gives limits 256, 256 and 88.
		for (int chunkId = 0, left = visibleSize; chunkId < chunks.length && left > 0; left -= chunkSize, chunkId++) {
			final ChunkSet chunk = chunks[chunkId];
			final IChunkLong version = versions[chunkId];
			int row = 0;
			assert chunk != null : "Chunk cannot be null " + chunkId + " - row " + row;
			if (!chunk.isDead() && !version.isDead()) {
				final IRecordSetReader reader = createReader(chunk);
				final IChunk<?> uniqueField = allowNull ? null : chunk.getColumn(nonNullField);
				final int chunkBase = chunkId << chunkOrder;
				final int chunkLimit = Math.min(left, chunkSize);
				// One fence for the whole chunk
				ActiveCollector.needsFencing(true);
				if (allowNull) {
					for (; row < chunkLimit; row++) {
						final long rowVersion = version.readLong(row);
						if (existsInScope(rowVersion, epoch)) {
							reader.setRow(row);
							if (!procedure.process(chunkBase + row, reader)) {
								procedure.complete();
								return;
							}
						}
					}
				} else {
					for (; row < chunkLimit; row++) {
						final long rowVersion = version.readLong(row);
						// Unlike the allow-null branch, this test requires a positive creation
						// epoch at or before epoch, so uncommitted rows with stamp 0 are skipped.
						if (rowVersion > 0 && rowVersion <= epoch || markDeleted(rowVersion) > epoch) {
							if (!uniqueField.isNull(row)) {
								reader.setRow(row);
								if (!procedure.process(chunkBase + row, reader)) {
									procedure.complete();
									return;
								}
							}
						}
					}
				}
			}
		}
		procedure.complete();
	}

	/**
	 * Without a bitmap the epoch scan runs; with one, the rows come from the bitmap alone and
	 * neither epoch nor visibleSize is checked.
	 */
	public void scan(long epoch, int visibleSize, final IRecordProcedure procedure, final IBitmap filteredRows, final int nonNullField) {
		if (filteredRows == null) {	// No filtering : deactivate bitmap usage
			scan(epoch, visibleSize, procedure, nonNullField);
		} else {
			scanFilteredRows(procedure, filteredRows, nonNullField);
		}
	}

	/**
	 * Visits every row of the bitmap with a reader that also carries the row's version chunk,
	 * leaving visibility decisions to the procedure. Rows must not fall in dead chunks, as the
	 * assertions state.
	 */
	public void scan(final IVersionedRecordProcedure procedure, final IBitmap filteredRows) {
		assert filteredRows != null;
		final int chunkOrder = this.chunkOrder;
		final ChunkSet[] chunks = this.chunks;
		int currentChunkId = -1;
		int chunkBase = 0;
		int row = 0;
		final IIntIterator filter = filteredRows.getIterator();
		IRecordSet.IVersionedRecordSetReader reader = null;
		while (filter.hasNext()) {
			row = filter.next();
			final int chunkId = row >>> chunkOrder;
			final ChunkSet chunk = chunks[chunkId];
			assert chunk != null : "Chunk cannot be null " + chunkId + " - row " + row;
			assert !chunk.isDead() : "Chunk cannot be dead " + chunkId + " - row " + row;

			if (currentChunkId != chunkId) {
				// When the scan moves to a new chunk, every live chunk from the previous one up
				// to, but excluding, the new one is reported complete. On the first row
				// currentChunkId is -1, so chunks 0 up to the first filtered chunk are reported
				// even if no row of them was visited.
				IntStream.range(Math.max(currentChunkId, 0), chunkId)
						.filter(id -> !chunks[id].isDead())
						.forEachOrdered(procedure::onChunkCompletion);
				reader = createVersionedReader(chunk, version[chunkId]);
				chunkBase = chunkId << chunkOrder;
				currentChunkId = chunkId;
			}
			reader.setRow(row - chunkBase);
			procedure.process(row, reader);
		}
		// The final chunk is reported only when the last visited row is its last slot. Example:
		// chunkMask 255 and last row 511 completes chunk 1; last row 500 completes nothing.
		if ((row & chunkMask) == chunkMask) {
			procedure.onChunkCompletion(currentChunkId);
		}
	}

	/**
	 * Visits rows in scope at epoch from firstRow inclusive to lastRow exclusive, skipping dead
	 * chunks, with the same early stop and single complete() as scan.
	 */
	public void rangeScan(long epoch, int firstRow, int lastRow, final IRecordProcedure procedure) {

		final int chunkOrder = this.chunkOrder;
		final int chunkSize = 1 << chunkOrder;
		final ChunkSet[] chunks = this.chunks;
		final IChunkLong[] versions = this.version;

		final int firstChunkId = (firstRow) >>> chunkOrder;
		int firstChunkRow;
		// After each chunk, left drops by the rows that chunk covered from its starting slot.
		// Example chunkSize 256, firstRow 300, lastRow 700: chunk 1 covers slots 44..255 (212
		// rows), leaving 188, so chunk 2 covers slots 0..187, that is rows 512..699.
		for (int chunkId = firstChunkId, left = lastRow - firstRow; chunkId < chunks.length && left > 0; left -= chunkSize - firstChunkRow, chunkId++) {
			final ChunkSet chunk = chunks[chunkId];
			final IChunkLong version = versions[chunkId];
			assert chunk != null : "Chunk cannot be null " + chunkId;
			firstChunkRow = chunkId != firstChunkId ? 0 : (firstRow) & chunkMask;
			if (!chunk.isDead() && !version.isDead()) {
				final IRecordSetReader reader = createReader(chunk);
				final int chunkBase = chunkId << chunkOrder;
				int row = firstChunkRow;
				final int chunkLimit = Math.min(row + left, chunkSize);
				for (; row < chunkLimit; row++) {
					final long rowVersion = version.readLong(row);
					if (existsInScope(rowVersion, epoch)) {
						reader.setRow(row);
						if (!procedure.process(chunkBase + row, reader)) {
							procedure.complete();
							return;
						}
					}
				}
			}
		}
		procedure.complete();
	}

	/**
	 * Walks the bitmap row by row, skipping rows in dead chunks; a new reader and null-check
	 * column are built only when the chunk changes. No version is read, so the bitmap alone
	 * decides which rows are visible.
	 */
	protected void scanFilteredRows(final IRecordProcedure procedure, final IBitmap filteredRows, final int nonNullField) {
		assert filteredRows != null;
		final int chunkOrder = this.chunkOrder;
		final ChunkSet[] chunks = this.chunks;
		final boolean allowNulls = nonNullField < 0;
		ChunkSet currentChunk = null;
		IChunk<?> nullCheckChunk = null;
		final IIntIterator filter = filteredRows.getIterator();
		IRecordSetReader reader = null;
		while (filter.hasNext()) {
			final int row = filter.next();
			final int chunkId = row >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunk = chunks[chunkId];
			assert chunk != null : "Chunk cannot be null " + chunkId + " - row " + row;
			if (!chunk.isDead()) {
				ActiveCollector.needsFencing(true);
				// currentChunk is updated only for live chunks, so a row in a dead chunk never
				// replaces the reader of the last live one.
				if (currentChunk != chunk) {
					reader = createReader(chunk);
					nullCheckChunk = allowNulls ? null : chunk.getColumn(nonNullField);
				}
				if (allowNulls) {
					reader.setRow(row - chunkBase);
					if (!procedure.process(row, reader)) {
						procedure.complete();
						return;
					}
				} else {
					if (!nullCheckChunk.isNull(row - chunkBase)) {
						reader.setRow(row - chunkBase);
						if (!procedure.process(row, reader)) {
							procedure.complete();
							return;
						}
					}
				}
				currentChunk = chunk;
			}
		}
		procedure.complete();
	}

	/**
	 * Transaction view of the rows: every row below size whose stamp is non-negative, which covers
	 * committed live rows and the uncommitted rows (stamp 0) appended by the transaction, while
	 * any deleted or freed row is left out.
	 */
	public void scanInTransaction(final IRecordProcedure procedure, final int nonNullField) {
		int left = size;
		final int chunkSize = 1 << chunkOrder;
		final ChunkSet[] chunks = this.chunks;
		final IChunkLong[] versions = this.version;
		final boolean allowNull = nonNullField < 0;
		for (int chunkId = 0; chunkId < chunks.length && left > 0; left -= chunkSize, chunkId++) {
			final ChunkSet chunk = chunks[chunkId];
			final IChunkLong version = versions[chunkId];
			int row = 0;
			assert chunk != null : "Chunk cannot be null " + chunkId + " - row " + row;
			if (!chunk.isDead() && !version.isDead()) {
				ActiveCollector.needsFencing(true);
				final IRecordSetReader reader = createReader(chunk);
				final int chunkBase = chunkId << chunkOrder;
				final int chunkLimit = Math.min(left, chunkSize);
				final IChunk<?> uniqueField = allowNull ? null : chunk.getColumn(nonNullField);
				if (allowNull) {
					for (; row < chunkLimit; row++) {
						final long rowVersion = version.readLong(row);
						if (rowVersion >= 0) {
							reader.setRow(row);
							if (!procedure.process(chunkBase + row, reader)) {
								procedure.complete();
								return;
							}
						}
					}
				} else {
					for (; row < chunkLimit; row++) {
						final long rowVersion = version.readLong(row);
						if (rowVersion >= 0) {
							if (!uniqueField.isNull(row)) {
								reader.setRow(row);
								if (!procedure.process(chunkBase + row, reader)) {
									procedure.complete();
									return;
								}
							}
						}
					}
				}
			}
		}
		procedure.complete();
	}

	/**
	 * Same walk as the two-argument overload, additionally hiding rows that the running
	 * transaction has put in deletions but not yet committed.
	 */
	public void scanInTransaction(final IRecordProcedure procedure, final int nonNullField, final ChunkedBitmap deletions) {
		if (deletions == null) {
			// Nothing to remove
			scanInTransaction(procedure, nonNullField);
		} else {
			int left = size;
			final int chunkSize = 1 << chunkOrder;
			final ChunkSet[] chunks = this.chunks;
			final IChunkLong[] versions = this.version;
			final boolean allowNull = nonNullField < 0;
			for (int chunkId = 0; chunkId < chunks.length && left > 0; left -= chunkSize, chunkId++) {
				final ChunkSet chunk = chunks[chunkId];
				final IChunkLong version = versions[chunkId];
				int row = 0;
				assert chunk != null : "Chunk cannot be null " + chunkId + " - row " + row;
				if (!chunk.isDead() && !version.isDead()) {
					ActiveCollector.needsFencing(true);
					final IRecordSetReader reader = createReader(chunk);
					final int chunkBase = chunkId << chunkOrder;
					final int chunkLimit = Math.min(left, chunkSize);
					final IChunk<?> uniqueField = allowNull ? null : chunk.getColumn(nonNullField);

					if (allowNull) {
						for (; row < chunkLimit; row++) {
							final long rowVersion = version.readLong(row);
							// Deletions is indexed by absolute row, hence chunkBase + row.
							if (rowVersion >= 0 && !deletions.get(chunkBase + row)) {
								reader.setRow(row);
								if (!procedure.process(chunkBase + row, reader)) {
									procedure.complete();
									return;
								}
							}
						}
					} else {
						for (; row < chunkLimit; row++) {
							final long rowVersion = version.readLong(row);
							if (rowVersion >= 0 && !deletions.get(chunkBase + row)) {
								if (!uniqueField.isNull(row)) {
									reader.setRow(row);
									if (!procedure.process(chunkBase + row, reader)) {
										procedure.complete();
										return;
									}
								}
							}
						}
					}
				}
			}
			procedure.complete();
		}
	}

	/**
	 * Picks among three paths: no bitmap uses the deletion-aware full scan, a bitmap without
	 * deletions uses scanFilteredRows, and both together walk the bitmap while hiding deleted
	 * rows. The bitmap paths read no version stamps.
	 */
	protected void scanInTransaction(final IRecordProcedure procedure, final IBitmap filteredRows, final int nonNullField, final ChunkedBitmap deletions) {
		if (filteredRows == null) {
			// No filtering at all
			scanInTransaction(procedure, nonNullField, deletions);
		}  else if(deletions == null){
			// Only filtering
			scanFilteredRows(procedure, filteredRows, nonNullField);
		}  else {
			final int chunkOrder = this.chunkOrder;
			final ChunkSet[] chunks = this.chunks;
			final boolean allowNulls = nonNullField < 0;
			ChunkSet currentChunk = null;
			IChunk<?> nullCheckChunk = null;
			final IIntIterator filter = filteredRows.getIterator();
			IRecordSetReader reader = null;
			while (filter.hasNext()) {
				final int row = filter.next();
				final int chunkId = row >>> chunkOrder;
				final int chunkBase = chunkId << chunkOrder;
				final ChunkSet chunk = chunks[chunkId];
				assert chunk != null : "Chunk cannot be null " + chunkId + " - row " + row;
				if (!chunk.isDead()) {
					ActiveCollector.needsFencing(true);
					if (currentChunk != chunk) {
						reader = createReader(chunk);
						nullCheckChunk = allowNulls ? null : chunk.getColumn(nonNullField);
					}
					if (allowNulls) {
						if (!deletions.get(row)) {
							reader.setRow(row - chunkBase);
							if (!procedure.process(row, reader)) {
								procedure.complete();
								return;
							}
						}
					} else {
						if (!nullCheckChunk.isNull(row - chunkBase)
								&& !deletions.get(row)) {
							reader.setRow(row - chunkBase);
							if (!procedure.process(row, reader)) {
								procedure.complete();
								return;
							}
						}
					}
					currentChunk = chunk;
				}
			}
			procedure.complete();
		}
	}

	/**
	 * Scans the diff between the current state of the record set and another state in reverse order with regards to order of creation.
	 * The current state of the record set has to be a version more recent than the reference version.
	 *
	 * @param referenceVersion the reference version to use for the diff
	 * @param referenceVersionVisibleSize the explicitly visible size of the reference version, as from {@link IRecordSetBase#size()}
	 * @param procedure the procedure receiving the different matching rows
	 */
	protected void scanDiffReverseOrder(
			long referenceVersion,
			int referenceVersionVisibleSize,
			final IRecordDiffProcedure procedure) {
		// Walks chunks from the last to the first and rows from high to low, so the procedure sees
		// rows in reverse order of creation; live chunks only.
		final int chunkSize = 1 << chunkOrder;
		final ChunkSet[] chunks = this.chunks;
		final IChunkLong[] versionChunks = this.version;
		// Only the last chunk is partly filled: it starts at slot (size - 1) & chunkMask, and
		// every earlier chunk starts at chunkSize - 1 after the reset below. Example: chunkSize
		// 256, size 600 starts chunk 2 at slot 87.
		int lastChunkRow = (size - 1) & chunkMask;
		for (int chunkSetIndex = chunks.length - 1; chunkSetIndex >= 0; chunkSetIndex--) {
			final IChunkLong versionChunk = versionChunks[chunkSetIndex];
			final ChunkSet chunk = chunks[chunkSetIndex];
			if (!versionChunk.isDead() && !chunk.isDead()) {
				ActiveCollector.needsFencing(true);
				final IRecordSetReader reader = createReader(chunk);
				final int chunkBase = chunkSetIndex << chunkOrder;
				for (int chunkRow = lastChunkRow; chunkRow >= 0; chunkRow--) {
					final long version = versionChunk.readLong(chunkRow);
					final int row = chunkBase + chunkRow;
					// A positive stamp above the reference epoch means the row was created after
					// it.
					final boolean addedAfter = (version > referenceVersion);
					// A row in the reference version deleted later stores ~d with d > reference,
					// which means ~d < ~reference. Example reference 5: ~5 = -6; deleted at 7
					// stores -8 < -6, reported; deleted at 3 stores -4, not reported. Positive
					// stamps and -1 never pass, so the two flags are never both true.
					final boolean deletedAfter = (row < referenceVersionVisibleSize) && (markDeleted(referenceVersion) > version);
					if (addedAfter || deletedAfter) {
						reader.setRow(chunkRow);
						procedure.process(reader, row, addedAfter, deletedAfter);
					}
				}
			}
			lastChunkRow = chunkSize - 1;
		}
	}

	/**
	 * Without a filter, rows below visibleSize are matched against the version column at epoch;
	 * with a filter, matching uses only the filter rows and takes no epoch. A limit of 0 means no
	 * limit.
	 */
	@SuppressWarnings("unused")
	protected IBitmap findRowsEqualTo(
			final int fieldIndex,
			final Object value,
			final int limit,
			final int visibleSize,
			final IBitmap filter,
			final long epoch) {
		if (filter == null) {
			return findRowsEqualToWithoutFilter(fieldIndex, value, limit, visibleSize, epoch);
		} else {
			return findRowsEqualToWithFilter(fieldIndex, value, limit, filter, visibleSize);
		}
	}

	/**
	 * Adds matches among the filter rows to the caller's result bitmap, with no limit and no
	 * version check.
	 */
	@SuppressWarnings("unused")
	protected void findRowsEqualTo(
			final int fieldIndex,
			final Object value,
			final IBitmap filter,
			final IBitmap result) {
		assert filter != null : "Filter cannot be null";
		final IBitmapIterator iterator = filter.getIterator();

		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsEqualTo(fieldIndex, value, iterator, chunkBase, 0, result);
			}
			// Moves the iterator to the first row of the next chunk whatever the chunk call
			// consumed, so each chunk is searched once and rows of dead chunks are skipped.
			iterator.jumpTo(((chunkId + 1) << chunkOrder));
		}

	}

	/**
	 * Chunk by chunk up to visibleSize, letting each live chunk match the value against its
	 * version stamps at epoch; result rows use absolute positions.
	 */
	protected IBitmap findRowsEqualToWithoutFilter(
			final int fieldIndex,
			final Object value,
			final int limit,
			final int visibleSize,
			final long epoch) {

		final IBitmap result = ResultMerger.createEmptyBitmap(visibleSize);
		final int chunkSize = 1 << chunkOrder;
		final boolean noLimitSize = limit == 0;
		for (int chunkId = 0, left = visibleSize; chunkId < chunks.length && 0 < left; left -= chunkSize, chunkId++) {
			final ChunkSet chunkSet = chunks[chunkId];
			final IChunkLong version = this.version[chunkId];
			final int chunkLimit = Math.min(left, chunkSize);
			// Rows are put in the bitmap using their absolute position, not the chunk position
			final int chunkBase = chunkId << chunkOrder;
			assert chunkSet != null : "ChunkSet cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead() && !version.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsEqualTo(fieldIndex, value, epoch, version, chunkBase, chunkLimit, limit, result);
				// The limit is checked only between chunks, stopping the search once the result
				// holds at least limit rows.
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Searches only the chunks holding filter rows, one chunk per pass, stopping between chunks
	 * once limit rows are found; no version stamps are read.
	 */
	protected IBitmap findRowsEqualToWithFilter(
			final int fieldIndex,
			final Object value,
			final int limit,
			final IBitmap filter,
			final int visibleSize) {
		assert filter != null;
		final IBitmap result = ResultMerger.createEmptyBitmap(visibleSize);
		final boolean noLimitSize = limit == 0;
		final IBitmapIterator iterator = filter.getIterator();

		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsEqualTo(fieldIndex, value, iterator, chunkBase, limit, result);
				// FIXME replace result.cardinality by a counter ? fewer iter
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
			// Skips whatever filter rows remain in this chunk so the next pass starts on the next
			// chunk that has any.
			iterator.jumpTo((chunkId + 1) << chunkOrder);
		}
		return result;
	}

	/**
	 * Same dispatch as findRowsEqualTo, matching against a set of values instead of a single one.
	 */
	@SuppressWarnings("unchecked")
	protected IBitmap findRowsInSet(
			final int fieldIndex,
			final Set<Object> values,
			final int limit,
			final int visibleSize,
			final IBitmap filter,
			final long epoch) {
		if (filter == null) {
			return findRowsInSetWithoutFilter(fieldIndex, values, limit, visibleSize, epoch);
		} else {
			return findRowsInSetWithFilter(fieldIndex, values, limit, filter, visibleSize);
		}
	}

	/**
	 * Set-membership counterpart of findRowsEqualToWithoutFilter: live chunks up to visibleSize,
	 * checked against version stamps at epoch.
	 */
	protected IBitmap findRowsInSetWithoutFilter(
			final int fieldIndex,
			final Set<Object> values,
			final int limit,
			final int visibleSize,
			final long epoch) {
		final int chunkSize = 1 << chunkOrder;

		final IBitmap result = ResultMerger.createEmptyBitmap(visibleSize);
		final boolean noLimitSize = limit == 0;

		for (int chunkId = 0, left = visibleSize; chunkId < chunks.length && 0 < left; left -= chunkSize, chunkId++) {
			final ChunkSet chunkSet = chunks[chunkId];
			final IChunkLong version = this.version[chunkId];
			final int chunkLimit = Math.min(left, chunkSize);
			// Rows are put in the bitmap using their absolute position, not the chunk position
			final int chunkBase = chunkId << chunkOrder;
			assert chunkSet != null : "ChunkSet cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead() && !version.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInSet(fieldIndex, values, epoch, version, chunkBase, chunkLimit, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
		}

		return result;
	}

	/**
	 * Set-membership counterpart of findRowsEqualToWithFilter; only filter rows are tested and no
	 * version is read.
	 */
	protected IBitmap findRowsInSetWithFilter(
			final int fieldIndex,
			final Set<Object> values,
			final int limit,
			final IBitmap filter,
			final int visibleSize) {
		assert filter != null;
		final boolean noLimitSize = limit == 0;
		final IBitmap result = ResultMerger.createEmptyBitmap(visibleSize);
		final IBitmapIterator iterator = filter.getIterator();

		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInSet(fieldIndex, values, iterator, chunkBase, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
			iterator.jumpTo((chunkId + 1) << chunkOrder);
		}
		return result;
	}

	/**
	 * Transaction searches bound by size. An empty filter is returned itself as the result, so the
	 * caller receives the same bitmap object; otherwise the filter and deletions choose among four
	 * specialised searches.
	 */
	protected IBitmap findRowsInTransactionEqualTo(
			final int fieldIndex,
			final Object value,
			final int limit,
			final IBitmap filter,
			final IBitmap deletions) {
		if (filter == null) {
			if (deletions == null) {
				return findRowsInTransactionEqualTo(fieldIndex, value, limit);
			} else {
				return findRowsInTransactionEqualTo(fieldIndex, value, limit, deletions);
			}
		} else if (filter.isEmpty()) {
			return filter;
		} else {
			if (deletions == null) {
				return findRowsInTransactionEqualToWithFilter(fieldIndex, value, limit, filter);
			} else {
				return findRowsInTransactionEqualToWithFilter(fieldIndex, value, limit, filter, deletions);
			}
		}
	}

	/**
	 * Visits live chunks up to size and lets each chunk test its version stamps in transaction
	 * mode together with the value.
	 */
	protected IBitmap findRowsInTransactionEqualTo(
			final int fieldIndex,
			final Object value,
			final int limit) {
		int left = size;
		final int chunkSize = 1 << chunkOrder;

		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final boolean noLimitSize = limit == 0;
		for (int chunkId = 0; chunkId < chunks.length && 0 < left; left -= chunkSize, chunkId++) {
			final ChunkSet chunkSet = chunks[chunkId];
			final IChunkLong version = this.version[chunkId];
			final int chunkLimit = Math.min(left, chunkSize);
			// Rows are put in the bitmap using their absolute position, not the chunk position
			final int chunkBase = chunkId << chunkOrder;
			assert chunkSet != null : "ChunkSet cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead() && !version.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInTransactionEqualTo(fieldIndex, value, version, chunkBase, chunkLimit, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
		}

		return result;
	}

	/**
	 * As the previous overload, also passing deletions so rows the transaction removed are
	 * excluded inside the chunk search.
	 */
	protected IBitmap findRowsInTransactionEqualTo(
			final int fieldIndex,
			final Object value,
			final int limit,
			final IBitmap deletions) {
		int left = size;
		final int chunkSize = 1 << chunkOrder;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final boolean noLimitSize = limit == 0;

		for (int chunkId = 0; chunkId < chunks.length && 0 < left; left -= chunkSize, chunkId++) {
			final ChunkSet chunkSet = chunks[chunkId];
			final IChunkLong version = this.version[chunkId];
			final int chunkLimit = Math.min(left, chunkSize);
			// Rows are put in the bitmap using their absolute position, not the chunk position
			final int chunkBase = chunkId << chunkOrder;
			assert chunkSet != null : "ChunkSet cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead() && !version.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInTransactionEqualTo(fieldIndex, value, version, deletions, chunkBase, chunkLimit, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Uses the chunk's non-transaction filtered search, so only the filter rows and the value
	 * decide; no version stamp or deletion is consulted.
	 */
	protected IBitmap findRowsInTransactionEqualToWithFilter(
			final int fieldIndex,
			final Object value,
			final int limit,
			final IBitmap filter) {
		assert filter != null;
		final boolean noLimitSize = limit == 0;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final IIntIterator iterator = filter.getIterator();
		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsEqualTo(fieldIndex, value, iterator, chunkBase, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
			// This iterator is driven through peek and next only, so the rows left in this chunk
			// are drained one by one; the next pass starts on the next chunk with filter rows, and
			// rows of dead chunks are dropped the same way.
			while (iterator.hasNext() && chunkId == (iterator.peek() >>> chunkOrder)) {
				iterator.next();
			}
		}
		return result;
	}

	/**
	 * Filtered transaction search that also hands deletions to the chunk so removed rows are
	 * excluded.
	 */
	protected IBitmap findRowsInTransactionEqualToWithFilter(
			final int fieldIndex,
			final Object value,
			final int limit,
			final IBitmap filter,
			final IBitmap deletions) {
		assert filter != null;
		final boolean noLimitSize = limit == 0;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final IIntIterator iterator = filter.getIterator();
		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInTransactionEqualTo(fieldIndex, value, iterator, deletions, chunkBase, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
			while (iterator.hasNext() && chunkId == (iterator.peek() >>> chunkOrder)) {
				iterator.next();
			}
		}
		return result;
	}

	/**
	 * Same four-way dispatch as findRowsInTransactionEqualTo, for set membership; an empty filter
	 * is again returned as the result itself.
	 */
	@SuppressWarnings("unchecked")
	protected IBitmap findRowsInTransactionInSet(
			final int fieldIndex,
			final Set<Object> values,
			final int limit,
			final IBitmap filter,
			final IBitmap deletions) {
		if (filter == null) {
			if (deletions == null) {
				return findRowsInTransactionInSet(fieldIndex, values, limit);
			} else {
				return findRowsInTransactionInSet(fieldIndex, values, limit, deletions);
			}
		} else if (filter.isEmpty()) {
			return filter;
		} else {
			if (deletions == null) {
				return findRowsInTransactionInSetWithFilter(fieldIndex, values, limit, filter);
			} else {
				return findRowsInTransactionInSetWithFilter(fieldIndex, values, limit, filter, deletions);
			}
		}

	}

	/**
	 * Set-membership counterpart of the size-bounded transaction search without deletions.
	 */
	protected IBitmap findRowsInTransactionInSet(
			final int fieldIndex,
			final Set<Object> values,
			final int limit) {
		int left = size;
		final int chunkSize = 1 << chunkOrder;

		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final boolean noLimitSize = limit == 0;

		for (int chunkId = 0; chunkId < chunks.length && 0 < left; left -= chunkSize, chunkId++) {
			final ChunkSet chunkSet = chunks[chunkId];
			final IChunkLong version = this.version[chunkId];
			final int chunkLimit = Math.min(left, chunkSize);
			// Rows are put in the bitmap using their absolute position, not the chunk position
			final int chunkBase = chunkId << chunkOrder;
			assert chunkSet != null : "ChunkSet cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead() && !version.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInTransactionInSet(fieldIndex, values, version, chunkBase, chunkLimit, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Set-membership counterpart of the size-bounded transaction search with deletions.
	 */
	protected IBitmap findRowsInTransactionInSet(
			final int fieldIndex,
			final Set<Object> values,
			final int limit,
			final IBitmap deletions) {
		int left = size;
		final int chunkSize = 1 << chunkOrder;

		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final boolean noLimitSize = limit == 0;

		for (int chunkId = 0; chunkId < chunks.length && 0 < left; left -= chunkSize, chunkId++) {
			final ChunkSet chunkSet = chunks[chunkId];
			final IChunkLong version = this.version[chunkId];
			final int chunkLimit = Math.min(left, chunkSize);
			// Rows are put in the bitmap using their absolute position, not the chunk position
			final int chunkBase = chunkId << chunkOrder;
			assert chunkSet != null : "ChunkSet cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead() && !version.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInTransactionInSet(fieldIndex, values, version, deletions, chunkBase, chunkLimit, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Filtered set search through the chunk's non-transaction variant; only the filter rows and
	 * the value set decide.
	 */
	protected IBitmap findRowsInTransactionInSetWithFilter(
			final int fieldIndex,
			final Set<Object> values,
			final int limit,
			final IBitmap filter) {
		assert filter != null;
		final boolean noLimitSize = limit == 0;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final IIntIterator iterator = filter.getIterator();
		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInSet(fieldIndex, values, iterator, chunkBase, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}

			}
			while (iterator.hasNext() && chunkId == (iterator.peek() >>> chunkOrder)) {
				iterator.next();
			}
		}
		return result;
	}

	/**
	 * Filtered set search that passes deletions to each chunk.
	 */
	protected IBitmap findRowsInTransactionInSetWithFilter(
			final int fieldIndex,
			final Set<Object> values,
			final int limit,
			final IBitmap filter,
			final IBitmap deletions) {
		assert filter != null;
		final boolean noLimitSize = limit == 0;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final IIntIterator iterator = filter.getIterator();
		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInTransactionInSet(fieldIndex, values, iterator, deletions, chunkBase, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}

			}
			while (iterator.hasNext() && chunkId == (iterator.peek() >>> chunkOrder)) {
				iterator.next();
			}
		}
		return result;
	}


	/**
	 * The returned reader works on slots inside the given chunk, so callers set chunk-local rows
	 * on it, unlike the reader from read(row), which takes absolute rows.
	 */
	public IRecordSetReader createReader(ChunkSet chunk) {
		return new ChunkRecordReader(recordFormat, chunk.createCursor());
	}

	/**
	 * Chunk-local reader that also exposes the row stamps from the given version chunk.
	 */
	protected IRecordSet.IVersionedRecordSetReader createVersionedReader(ChunkSet chunk, IChunkLong version) {
		return new VersionedChunkRecordReader(recordFormat, chunk.createCursor(), version);
	}

	/**
	 * Frees slots fromRow..toRow-1 of one chunk whose rows were deleted at or before toEpoch: each
	 * is stamped -1, its storage released and onFreeingRow called.
	 */
	protected void freeRowsInRange(
			final int chunkId,
			final long fromEpoch,
			final long toEpoch,
			final int fromRow,
			final int toRow) {
		final IChunkLong version = this.version[chunkId];
		final ChunkSet chunk = this.chunks[chunkId];
		assert 0 <= fromRow & toRow <= version.capacity();
		for (int row = fromRow; row < toRow; row++) {
			final long rowVersion = version.readLong(row);
			// Stamps below -1 encode a real deletion epoch d >= 1, while -1 is already free.
			// Example toEpoch 10: a row deleted at 9 stores -10, decodes to 9 <= 10 and is freed;
			// one deleted at 11 stays.
			if ((rowVersion < EXIST_IN_NO_VERSION) && toEpoch >= markDeleted(rowVersion)) {
				version.writeLong(row, EXIST_IN_NO_VERSION);
				chunk.freeRow(row);
				onFreeingRow(chunkId, row);
			}
		}
	}

	/**
	 * Empty hook called after each row is freed by this class; subclasses may override it to track
	 * freed rows.
	 */
	protected void onFreeingRow(int chunkId, int rowInChunk) {
	}

	@Override
	public void freeRow(int row) {
		final int chunkId = row >>> chunkOrder;
		final int rowInChunk = row & chunkMask;
		chunks[chunkId].freeRow(rowInChunk);
		onFreeingRow(chunkId, rowInChunk);
	}

	@Override
	protected Runnable onDestroyCallback(final int chunkId) {
		// Ensure the version chunk doesn't leak
		final IChunkLong versionChunk = this.version[chunkId];
		this.version[chunkId] = new TombStoneVersionChunk(versionChunk.capacity());
		final IDiscardChunkProcedure proc = this.discardProcedure;
		return ActiveCollector.merge(
				versionChunk.destroy(),
				proc != null ? proc.onChunkDiscarded(chunkId) : ActiveCollector.EMPTY_CLEANER);
	}

	/**
	 * @param row
	 * @param column
	 * @return the double at the row and column.
	 */
	public double readDouble(int row, int column) {
		// Reads directly from the owning chunk without fencing.
		final int chunkId = row >>> chunkOrder;
		final int chunkRow = row & chunkMask;
		final ChunkSet chunk = chunks[chunkId];
		return chunk.readDouble(chunkRow, column);
	}

	public long readLong(int row, int column) {
		final int chunkId = row >>> chunkOrder;
		final int chunkRow = row & chunkMask;
		final ChunkSet chunk = chunks[chunkId];
		return chunk.readLong(chunkRow, column);
	}

	/**
	 * Replaces the listener used by onDestroyCallback; spawned sets copy whichever listener is set
	 * when they are built.
	 */
	public void setDiscardProcedure(final IDiscardChunkProcedure discardProcedure) {
		this.discardProcedure = discardProcedure;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.recordFormat;
	}

	/**
	 * Sums the physical sizes of live chunks, so freed rows that a compression gave back are not
	 * counted.
	 */
	public int getUsedRows() {
		int usedRows = 0;
		for (int i = 0; i < this.chunks.length; i++) {
			final ChunkSet chunk = this.chunks[i];
			if (chunk != null && !chunk.isDead()) {
				usedRows += chunk.getPhysicalChunkSize();
			}
		}
		return usedRows;
	}

	@Override
	protected IntPredicate freeRowPredicate(int chunkId) {
		final IChunkLong version = this.version[chunkId];
		return row -> version.readLong(row) == ColumnarRecordSet.EXIST_IN_NO_VERSION;
	}

	/**
	 * Frees rows appended between the two versions (from versionBefore's size, or 0 when it is
	 * null, up to versionAfter's size) whose deletion epoch is at most versionAfter's epoch.
	 */
	protected void freeUnreachableRows(
			IInternalRecordSetVersion versionBefore,
			IInternalRecordSetVersion versionAfter) {
		final long epochBefore = SquashUtil.getEpoch(versionBefore);
		final long epochAfter = versionAfter.getEpochId();
		final int fromRow = versionBefore == null ? 0 : versionBefore.size();
		final int toRow = versionAfter.size();
		freeUnreachableRows(epochBefore + 1, epochAfter, fromRow, toRow);
	}

	/**
	 * Walks each chunk touched by [fromRow, toRow) and frees its slice of rows; toRow 0 gives
	 * toChunkId -1 and nothing happens.
	 */
	protected void freeUnreachableRows(final long fromEpoch, final long toEpoch, int fromRow, int toRow) {
		final int chunkSize = 1 << chunkOrder;
		final int fromChunkId = fromRow >>> chunkOrder;
		final int toChunkId = 0 == toRow ? -1 : ((toRow - 1) >>> chunkOrder);
		for (int chunkId = fromChunkId; chunkId <= toChunkId; chunkId++) {
			assert chunkId < chunks.length : chunkId + " " + Arrays.toString(chunks) + " " + toRow + " " + toChunkId + " " + chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];

			// If the whole chunk will be destroyed, do not bother freeing any row
			final IChunkLong version = this.version[chunkId];
			// Chunks already dead or whose version chunk is a tombstone hold nothing to free.
			if (!chunkSet.isDead() && !(version instanceof TombStoneVersionChunk)) {
				final int chunkMinRow = chunkId * chunkSize;
				final int chunkMaxRow = (chunkId + 1) * chunkSize - 1;
				assert fromRow <= chunkMaxRow;
				assert toRow >= chunkMinRow;
				// Turns the global range into slot bounds per chunk. Example chunkSize 256,
				// fromRow 300, toRow 600: chunk 1 gets 44..256, chunk 2 gets 0..88.
				final int frRowInChunk = fromRow <= chunkMinRow ? 0 : (fromRow & chunkMask);
				final int toRowInChunk = toRow > chunkMaxRow ? chunkSize : (toRow & chunkMask);
				freeRowsInRange(chunkId, fromEpoch, toEpoch, frRowInChunk, toRowInChunk);
			}
		}
	}

	protected void freeAllRowsCreatedAfter(IInternalRecordSetVersion versionBefore) {
		freeAllRowsCreatedAfter(versionBefore.size());
	}

	/**
	 * Removes every row at or after sizeBefore: whole chunks starting at or past sizeBefore are
	 * destroyed, and the partly kept chunk has its tail rows freed one by one.
	 */
	protected void freeAllRowsCreatedAfter(int sizeBefore) {
		final int chunkSize = getChunkSize();
		// Example chunkSize 256, sizeBefore 300, size 900: chunks ceil(300/256) = 2 to
		// floor(899/256) = 3 are destroyed; with size 400 the range 2..1 is empty.
		final int firstChunkToDestroy = (int) Math.ceil(1.0 * sizeBefore / chunkSize);
		final int lastChunkToDestroy = (int) Math.floor(1.0 * (size - 1) / chunkSize);
		for (int chunkId = firstChunkToDestroy; chunkId <= lastChunkToDestroy; chunkId++) {
			if (!chunks[chunkId].isDead()) {
				destroyChunk(chunkId, false);
			}
		}

		// sizeBefore 0 already destroyed every chunk above, and a multiple of the chunk size
		// leaves no chunk shared by kept and removed rows.
		if (firstChunkToDestroy == 0 || sizeBefore % chunkSize == 0) { // If the first chunk is full, nothing to do
			return;
		}
		final ChunkSet chunk = chunks[firstChunkToDestroy - 1];
		final IChunkLong version = this.version[firstChunkToDestroy - 1];
		if (!chunk.isDead() && !version.isDead()) {
			// The shared chunk ends at size when size falls inside it, else at chunkSize. Example
			// sizeBefore 300 and size 400: rows 44..143 of chunk 1 are freed; with size 900 rows
			// 44..255.
			final boolean isLastChunk = size < firstChunkToDestroy * chunkSize;
			final int sizeInChunk = isLastChunk ? (1 + (size - 1)) & chunkMask : chunkSize;
			final int sizeBeforeInChunk = sizeBefore % chunkSize;
			for (int row = sizeBeforeInChunk; row < sizeInChunk; row++) {
				final long rowVersion = version.readLong(row);
				if (rowVersion != ColumnarRecordSet.EXIST_IN_NO_VERSION) {
					chunk.freeRow(row);
					version.writeLong(row, ColumnarRecordSet.EXIST_IN_NO_VERSION);
					onFreeingRow(firstChunkToDestroy - 1, row);
				}
			}
		}
	}

	/**
	 * Callback for scanDiffReverseOrder; at most one of the two flags is true for a row.
	 */
	protected interface IRecordDiffProcedure {
		void process(IRecordReader recordReader, int row, boolean addedAfter, boolean deletedAfter);
	}

	/**
	 * Writer bound to one absolute row at a time that reads and overwrites field values in place
	 * in the chunks; version stamps are never changed by it.
	 */
	public class InPlaceRecordWriter implements IWritableRecordSet {

		/**
		 * Each writer holds one fence, acquired at construction and swapped for a new one on every
		 * setRow.
		 */
		protected Object fence = ActiveCollector.INSTANCE.acquireFence();

		protected int row;

		@Override
		public void setRow(int row) {
			this.row = row;
			ActiveCollector.INSTANCE.releaseFence(this.fence);
			this.fence = ActiveCollector.INSTANCE.acquireFence();
		}

		@Override
		public void writeLong(final int position, final long value) {
			final int chunkId = row >>> chunkOrder;
			chunks[chunkId].writeLong(row & chunkMask, position, value);
		}

		@Override
		public void writeInt(final int position, final int value) {
			final int chunkId = row >>> chunkOrder;
			chunks[chunkId].writeInt(row & chunkMask, position, value);
		}

		@Override
		public void writeFloat(final int position, final float value) {
			final int chunkId = row >>> chunkOrder;
			chunks[chunkId].writeFloat(row & chunkMask, position, value);
		}

		@Override
		public void writeDouble(final int position, final double value) {
			final int chunkId = row >>> chunkOrder;
			chunks[chunkId].writeDouble(row & chunkMask, position, value);
		}

		@Override
		public void writeBoolean(final int position, final boolean value) {
			final int chunkId = row >>> chunkOrder;
			chunks[chunkId].writeBoolean(row & chunkMask, position, value);
		}

		@Override
		public void write(final int position, final Object value) {
			final int chunkId = row >>> chunkOrder;
			chunks[chunkId].write(row & chunkMask, position, value);
		}

		/**
		 * Read-then-write on the same slot, so concurrent writers to that slot can overwrite each
		 * other's additions.
		 */
		@Override
		public void addLong(final int position, final long addedValue) {
			writeLong(position, readLong(position) + addedValue);
		}

		@Override
		public void addInt(final int position, final int addedValue) {
			writeInt(position, readInt(position) + addedValue);
		}

		@Override
		public void addFloat(final int position, final float addedValue) {
			writeFloat(position, readFloat(position) + addedValue);

		}
		@Override
		public void addDouble(final int position, final double addedValue) {
			writeDouble(position, readDouble(position) + addedValue);
		}

		@Override
		public long readLong(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> chunkOrder;
			return chunks[chunkId].readLong(row & chunkMask, position);
		}

		@Override
		public int readInt(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> chunkOrder;
			return chunks[chunkId].readInt(row & chunkMask, position);
		}

		@Override
		public float readFloat(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> chunkOrder;
			return chunks[chunkId].readFloat(row & chunkMask, position);
		}

		@Override
		public double readDouble(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> chunkOrder;
			return chunks[chunkId].readDouble(row & chunkMask, position);
		}

		@Override
		public boolean readBoolean(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> chunkOrder;
			return chunks[chunkId].readBoolean(row & chunkMask, position);
		}

		@Override
		public Object read(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> chunkOrder;
			return chunks[chunkId].read(row & chunkMask, position);
		}

		@Override
		public Object read(String fieldName) {
			ActiveCollector.needsFencing(true);
			return read(recordFormat.getFieldIndex(fieldName));
		}

		@Override
		public boolean isNull(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> chunkOrder;
			return chunks[chunkId].isNull(row & chunkMask, position);
		}

		@Override
		public IRecordFormat getFormat() {
			return recordFormat;
		}

		@Override
		public void transfer(Object[] tuple) {
			ActiveCollector.needsFencing(true);
			IWritableRecordSet.super.transfer(tuple);
		}

		@Override
		public void transfer(IRecordAcceptor acceptor) {
			ActiveCollector.needsFencing(true);
			Records.transfer(this, acceptor);
		}

		@Override
		public int readHashCode(int fieldIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IRecordReader cloneInPlace() {
			ActiveCollector.needsFencing(true);
			return ColumnarRecordSet.this.read(this.row);
		}
	}

	/**
	 * In-place writer for sets with single-value fields: int reads and writes on those fields go
	 * to a map instead of the chunks, and the shared map is copied into this writer before its
	 * first change so other users keep the original values.
	 */
	public class InPlaceRecordWriterWithSingleValueField extends InPlaceRecordWriter implements IWritableRecordSet {

		/**
		 * Points at the shared singleValueByField until the first write, then at valueStorage.
		 */
		protected TIntIntMap fieldValues;
		/**
		 * Private copy reused across rows; every putAll overwrites the same keys, so values from
		 * an earlier row do not leak.
		 */
		protected final TIntIntMap valueStorage = new TIntIntHashMap();
		protected boolean cloned;

		@Override
		public void setRow(int row) {
			super.setRow(row);
			this.fieldValues = singleValueByField;
			this.cloned = false;
		}

		protected boolean partitionByValue(int position) {
			return singleValueByField.containsKey(position);
		}

		protected void cloneIfNotYet() {
			if (!this.cloned) {
				this.cloned = true;
				this.fieldValues = this.valueStorage;
				this.valueStorage.putAll(singleValueByField);
			}
		}

		/**
		 * Only writeInt and write(Object) are redirected; other typed writes on a single-value
		 * field still go to the chunk.
		 */
		@Override
		public void writeInt(final int position, final int value) {

			if (partitionByValue(position)) {
				cloneIfNotYet();
				this.fieldValues.put(position, value);
			} else {
				super.writeInt(position, value);
			}
		}

		@Override
		public void write(final int position, final Object value) {
			if (partitionByValue(position)) {
				cloneIfNotYet();
				// The value must be a non-null Integer, since the cast and unboxing fail on
				// anything else.
				this.fieldValues.put(position, (Integer) value);
			} else {
				super.write(position, value);
			}
		}

		@Override
		public int readInt(final int position) {
			ActiveCollector.needsFencing(true);
			if (partitionByValue(position)) {
				return this.fieldValues.get(position);
			} else {
				return super.readInt(position);
			}
		}

		@Override
		public Object read(final int position) {
			ActiveCollector.needsFencing(true);
			if (partitionByValue(position)) {
				return this.fieldValues.get(position);
			} else {
				return super.read(position);
			}
		}

		@Override
		public boolean isNull(final int position) {
			ActiveCollector.needsFencing(true);
			if (partitionByValue(position)) {
				return false;
			} else {
				return super.isNull(position);
			}
		}

		@Override
		public IRecordReader cloneInPlace() {
			ActiveCollector.needsFencing(true);
			final InPlaceRecordWriterWithSingleValueField clone = new InPlaceRecordWriterWithSingleValueField();
			clone.setRow(this.row);
			if (this.cloned) {
				clone.fieldValues = new TIntIntHashMap(this.fieldValues);
				clone.cloned = true;
			}
			return clone;
		}
	}

	public IWritableRecordSet getInPlaceUpdatableRecordSet() {
		// The plain writer suffices when no field is held as a single value.
		if (this.singleValueByField.isEmpty()) {
			return new InPlaceRecordWriter();
		} else {
			return new InPlaceRecordWriterWithSingleValueField();
		}
	}

	@Override
	public IRecordSetReader createRecordSetReader() {
		return new ColumnarRecordSetReader(this);
	}

	@Override
	public int getFreeRows() {
		int[] freeRows = getNumFreedRows();
		int s = 0;
		for (int a : freeRows) {
			s += a;
		}
		return s;
	}

	/**
	 * Reader over an absolute row of the given set: each read maps the row to its chunk and slot
	 * at call time, so one reader can be moved across chunks with setRow.
	 */
	static class ColumnarRecordSetReader implements IRecordSetReader {

		/**
		 * Acquired once when the reader is built; setRow does not renew it.
		 */
		protected final Object fence = ActiveCollector.INSTANCE.acquireFence();

		protected int row;

		protected final ColumnarRecordSet crs;

		public ColumnarRecordSetReader(ColumnarRecordSet underlying) {
			this.crs = underlying;
		}

		@Override
		public long readLong(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].readLong(row & crs.chunkMask, position);
		}

		@Override
		public int readInt(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].readInt(row & crs.chunkMask, position);
		}

		@Override
		public float readFloat(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].readFloat(row & crs.chunkMask, position);
		}

		@Override
		public double readDouble(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].readDouble(row & crs.chunkMask, position);
		}

		@Override
		public boolean readBoolean(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].readBoolean(row & crs.chunkMask, position);
		}

		@Override
		public Object read(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].read(row & crs.chunkMask, position);
		}

		@Override
		public Object read(String fieldName) {
			ActiveCollector.needsFencing(true);
			return read(crs.recordFormat.getFieldIndex(fieldName));
		}

		@Override
		public boolean isNull(final int position) {
			ActiveCollector.needsFencing(true);
			final int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].isNull(row & crs.chunkMask, position);
		}

		@Override
		public IRecordFormat getFormat() {
			return crs.recordFormat;
		}

		@Override
		public void transfer(Object[] tuple) {
			ActiveCollector.needsFencing(true);
			IRecordSetReader.super.transfer(tuple);
		}

		@Override
		public void transfer(IRecordAcceptor acceptor) {
			ActiveCollector.needsFencing(true);
			Records.transfer(this, acceptor);
		}

		@Override
		public int readHashCode(int fieldIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setRow(int row) {
			this.row = row;
		}

		@Override
		public String toString() {
			final Object[] tuple = new Object[getFormat().getFieldCount()];
			this.transfer(tuple);
			return this.getClass().getSimpleName() + Arrays.toString(tuple);
		}
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return getMemoryStatistic(version.length, (i, versionChunk) -> true, blockIdsCollector);
	}

	/**
	 * Reports memory as seen by one exported version: only chunks up to the one holding its last
	 * row are counted, and each is flagged by whether any of its rows is visible at the version's
	 * epoch.
	 */
	protected AMemoryStatistic getMemoryStatistic(
			ColumnarRecordSetVersion columnarRecordSetVersion,
			IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {

		final int versionSize = columnarRecordSetVersion.size;
		if (versionSize == 0) {
			return getEmptyMemoryStatistic(blockIdsCollector);
		}

		final int chunkSize = getChunkSize();
		final long exportedEpochId = columnarRecordSetVersion.getEpoch().getId();
		// Example chunkSize 256, version size 600: last chunk (599 >>> 8) = 2, three chunks; chunk
		// 2 checks only its first min(600 - 512, 256) = 88 rows.
		final int lastVersionChunkId = (versionSize - 1) >>> chunkOrder;
		final int countOfRelevantChunks = lastVersionChunkId + 1;

		return getMemoryStatistic(
				countOfRelevantChunks,
				(i, versionChunk) -> {
					final int chunkBaseRow = i << chunkOrder;
					final int maxRow = Math.min(versionSize - chunkBaseRow, chunkSize);
					return isVersionPresent(versionChunk, maxRow, exportedEpochId);
				},
				blockIdsCollector
		);
	}

	/**
	 * Builds a "VersionColumn" statistic from the version chunks and a chunk statistic limited to
	 * chunk indexes below chunkCount, then joins both under "RecordSet" with the set id.
	 */
	protected AMemoryStatistic getMemoryStatistic(
			int chunkCount,
			BiPredicate<Integer,IChunkLong> isUsedByVersion,
			IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		final AMemoryStatisticBuilder<DefaultMemoryStatistic> versionBuilder =
				new DefaultMemoryStatistic.Builder().withName("VersionColumn");

		final boolean[] usedByVersionFlags = new boolean[chunkCount];
		for (int i = 0; i < chunkCount; i++) {
			// the version chunks should never be null
			final IChunkLong versionChunk = this.version[i];
			if (versionChunk != null) {
				usedByVersionFlags[i] = isUsedByVersion.test(i, versionChunk);

				final AMemoryStatistic versionChunkStat = versionChunk.getMemoryStatistic(blockIdsCollector);
				// putIfAbsent keeps any usedByVersion attribute the chunk statistic already
				// carries.
				versionChunkStat
						.getAttributes()
						.putIfAbsent("usedByVersion", new BooleanStatisticAttribute(usedByVersionFlags[i]));
				versionBuilder.withChild(versionChunkStat);
			}
		}

		final AMemoryStatistic versionStat =
				versionBuilder.withCreatorClasses(getClass()).build();
		enrichVersionChunkStatistic(versionStat);

		// Chunk statistics reuse the flags computed above for the version chunk of the same index.
		final AMemoryStatistic chunkStats =computeMemoryStatistics(
				(stat, chunkIndex) -> enrichChunksetStatistic(stat, chunkIndex, usedByVersionFlags[chunkIndex]),
				chunkIndex -> chunkIndex < chunkCount,
				blockIdsCollector
		);

		return new DefaultMemoryStatistic.Builder()
				.withName("RecordSet")
				.withCreatorClasses(getClass())
				.withChild(chunkStats)
				.withChild(versionStat)
				.withAttribute("recordSetId", this.recordSetId)
				.build();
	}

	protected AMemoryStatistic getEmptyMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return getMemoryStatistic(0, (i, versionChunk) -> true, blockIdsCollector);
	}

	/**
	 * notWrittenRows is 0 for chunks before the one holding position size, and chunkSize - (size &
	 * chunkMask) for that one. Example chunkSize 256, size 600: chunk 2 reports 256 - 88 = 168.
	 */
	protected void enrichChunksetStatistic(IMemoryStatistic statistic, int index, boolean usedByVersion) {
		enrichChunkStatistic(statistic, index);

		final int currentSize = this.size;
		final int lastChunkId = currentSize >>> chunkOrder;
		final int chunkSize = getChunkSize();

		if (index < lastChunkId) {
			// all rows of this chunk have been written
			statistic.getAttributes().put("notWrittenRows", new IntegerStatisticAttribute(0));
		} else {
			assert index == lastChunkId;
			// only some rows of this chunk have been written
			final int chunkRow = currentSize & chunkMask;
			final int nonWrittenRows = chunkSize - chunkRow;
			statistic.getAttributes().put("notWrittenRows", new IntegerStatisticAttribute(nonWrittenRows));
		}

		statistic.getAttributes().put("usedByVersion", new BooleanStatisticAttribute(usedByVersion));
	}

	/**
	 * Applies the same notWrittenRows rule to the version chunk statistics, taking each child's
	 * index from its position in the children list.
	 */
	protected void enrichVersionChunkStatistic(IMemoryStatistic statistic) {
		final int currentSize = this.size;
		final int chunkSize = getChunkSize();
		final int lastChunkIdx = currentSize >>> chunkOrder;

		// A one-element array is used because the lambda can only capture effectively final
		// locals.
		final int[] i = {0};
		statistic.getChildren().forEach(stat -> {
			if (i[0] != lastChunkIdx) {
				// all rows of this chunk have been written
				stat.getAttributes().put("notWrittenRows", new IntegerStatisticAttribute(0));
			} else {
				// only some rows of this chunk have been written
				final int chunkRow = currentSize & chunkMask;
				final int nonWrittenRows = chunkSize - chunkRow;
				stat.getAttributes().put("notWrittenRows", new IntegerStatisticAttribute(nonWrittenRows));
			}
			i[0]++;
		});
	}

	/**
	 * Returns true at the first of the first max rows that is visible at epoch under the strict
	 * rule (positive creation epoch at or before it, or deletion after it).
	 */
	protected boolean isVersionPresent(IChunkLong versionChunk, int max, long epoch) {
		for (int i = 0; i < max; i++) {
			final long rowVersion = versionChunk.readLong(i);
			if (rowVersion > 0 && rowVersion <= epoch || markDeleted(rowVersion) > epoch) {
				// this version chunk is referenced by the given epoch, return
				return true;
			}
		}
		return false;
	}

	@Override
	protected String getColumnName(int index) {
		return this.recordFormat.getFieldName(index);
	}

	/**
	 * Returns false as soon as a row survives: a new row since previousSize absent from deletions,
	 * or an older row with a positive stamp absent from deletions. It returns true only when every
	 * such row is in deletions.
	 */
	protected boolean hasAliveRecords(int previousSize, IBitmap deletions) {
		// Check new rows
		for (int newRow = previousSize; newRow < this.size; newRow++) {
			if (!deletions.get(newRow)) {
				return false;
			}
		}

		// Check if some old row was not deleted yet
		final int chunkSize = getChunkSize();
		final int chunkOrder = this.chunkOrder;
		final IChunkLong[] versions = this.version;
		for (int chunkId = 0, remaining = previousSize; chunkId < versions.length && remaining > 0; remaining -= chunkSize, chunkId++) {
			final IChunkLong versionChunk = versions[chunkId];
			int chunkRow = 0;
			assert versionChunk != null : "Version chunk cannot be null " + chunkId;
			if (!versionChunk.isDead()) {
				// Only look at the rows that are not already set to be deleted
				final int chunkLimit = Math.min(remaining, chunkSize);
				ActiveCollector.needsFencing(true);
				for (; chunkRow < chunkLimit; chunkRow++) {
					final long rowVersion = versionChunk.readLong(chunkRow);
					// Rows already deleted (negative stamp) or not committed (0) are ignored among
					// the older rows.
					if (rowVersion > 0) {
						final int row = chunkRow + (chunkId << chunkOrder);
						if (!deletions.get(row)) {
							return false;
						}

					}
				}
			}

		}
		return true;

	}

	/**
	 * Stands in for a destroyed version chunk: reports dead, answers -1 for every position, holds
	 * no off-heap memory, and throws DiscardedDataException on every write, null check and search.
	 */
	protected static class TombStoneVersionChunk extends AChunk<Long> implements IChunkLong {

		final int capacity;

		public TombStoneVersionChunk(int capacity) {
			this.capacity = capacity;
		}

		@Override
		public int capacity() {
			return this.capacity;
		}

		@Override
		public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
			for(int i = 0, j = 0; i < numRows; i++) {
				final int from = rowsMapping[j++];
				final int to = rowsMapping[j++];
				destination.writeLong(to, destinationColumn, readLong(from));
			}
		}

		@Override
		public void reset() {
			// Nothing to do
		}

		@Override
		public Runnable destroy() {
			return ActiveCollector.EMPTY_CLEANER;
		}

		@Override
		public boolean equals(final int position, final long value) {
			return false;
		}

		@Override
		public boolean isDead() {
			return true;
		}

		@Override
		public boolean isNull(int position) {
			throw new DiscardedDataException();
		}

		@Override
		public long readLong(int position) {
			assert position < this.capacity: "Position was " + position + " while capacity is " + this.capacity;
			return -1;
		}

		@Override
		public Long read(int position) {
			return readLong(position);
		}

		@Override
		public float readFloat(int position) {
			return readLong(position);
		}

		@Override
		public double readDouble(int position) {
			return readLong(position);
		}

		@Override
		public void write(int position, Object value) {
			throw new DiscardedDataException();
		}

		@Override
		public void writeInt(int position, int value) {
			throw new DiscardedDataException();
		}

		@Override
		public void writeLong(int position, long value) {
			throw new DiscardedDataException();
		}

		@Override
		public void addLong(int position, long addedValue) {
			throw new DiscardedDataException();
		}

		@Override
		public void fill(long value) {
			throw new DiscardedDataException();
		}

		@Override
		protected long getOffHeapMemoryUsed() {
			return 0;
		}

		@Override
		protected long getOnHeapMemoryUsed() {
			// Only the shallow on-heap size is reported, a fixed 24 bytes.
			return /* shallow size */ 24;
		}

		@Override
		public void findRowsEqualTo(
				Object value,
				long epoch,
				IChunkLong version,
				int chunkBase,
				int chunkLimit,
				IRowMapping mapping,
				int limit,
				IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsEqualTo(
				Object value,
				int chunkBase,
				int chunkLimit,
				IRowMapping mapping,
				int limit,
				IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsEqualTo(
				Object value,
				IIntIterator filter,
				int chunkBase,
				IRowMapping mapping,
				int limit,
				IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInSet(
				Set<Object> values,
				long epoch,
				IChunkLong version,
				int chunkBase,
				int chunkLimit,
				IRowMapping mapping,
				int limit,
				IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInTransactionEqualTo(
				Object value,
				IChunkLong version,
				int chunkBase,
				int chunkLimit,
				IRowMapping mapping,
				int limit,
				IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInTransactionEqualTo(
				Object value,
				IChunkLong version,
				IBitmap deletions,
				int chunkBase,
				int chunkLimit,
				IRowMapping mapping,
				int limit,
				IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInTransactionEqualTo(
				Object value,
				IIntIterator filter,
				IBitmap deletions,
				int chunkBase,
				IRowMapping mapping,
				int limit,
				IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInTransactionInSet(
				Set<Object> values,
				IChunkLong version,
				int chunkBase,
				int chunkLimit,
				IRowMapping mapping,
				int limit,
				IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInTransactionInSet(
				Set<Object> values,
				IChunkLong version,
				IBitmap deletions,
				int chunkBase,
				int chunkLimit,
				IRowMapping mapping,
				int limit,
				IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInTransactionInSet(
				Set<Object> values,
				IIntIterator filter,
				IBitmap deletions,
				int chunkBase,
				IRowMapping mapping,
				int limit,
				IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public IChunk<Long> compress(
				IRowMapping mapping,
				int[] arrayMapping,
				int newChunkSize,
				IChunkFactory<Long> defaultChunkCreator) {
			// Return the same empty chunk, it's already discarded
			return this;
		}

		@Override
		public IArrayCursor createArrayCursor() {
			return new ReadableFixedArrayCursor(this);
		}
	}

	public ColumnarRecordSet spawnEmpty() {
		// Same format, chunk size, settings, single values and tags, with a new id and no rows.
		return new ColumnarRecordSet(this.recordFormat, getChunkSize(), this.allocationSettings, this.singleValueByField, this.metricsTags);
	}

	@Override
	public ColumnarRecordSet spawnToNewFormat(
			IRecordFormat newRecordFormat,
			IAllocationSettings[] newAllocationSettings,
			Map<Integer, ICellFunction> chunkTransformations,
			IntPredicate initializedColumnPredicate) {

		// The shell is made first so createChunkFactories below uses the new format and settings.
		final ColumnarRecordSet newRecordSet = createRecordSetWithNewFormat(newRecordFormat, newAllocationSettings, chunkTransformations);

		final List<Integer> removedColumnsIndexes = extractRemovedColumnsIndexes(recordFormat, newRecordFormat);
		final List<ChunkSet.NewColumnParameters> newColumnsParameters = buildNewColumnsParameters(newRecordFormat, removedColumnsIndexes, initializedColumnPredicate);
		final List<ChunkSet.TransformedColumnParameters> transformedColumnsParameters = buildTransformedColumnsParameters(newRecordFormat, chunkTransformations);

		spawnChunkSets(newRecordSet.chunks, newRecordSet.createChunkFactories(), removedColumnsIndexes, newColumnsParameters, transformedColumnsParameters);
		return newRecordSet;
	}

	/** Create a new {@link ColumnarRecordSet} instance with the same configuration as this instance but with the given
	 * {@link IRecordFormat}, {@link IAllocationSettings} and {@link IChunkFactory}(s).
	 * The ChunkSets are given as a skeleton layer that will be populated by calling {@link ChunkSet#spawnNewCompleteChunkSet(IChunkFactory[], List, List, List, int[])}
	 * or {@link ChunkSet#spawnNewIncompleteChunkSet(IChunkFactory[], List, List, List, int[])}.*/
	private ColumnarRecordSet createRecordSetWithNewFormat(
			IRecordFormat newRecordFormat,
			IAllocationSettings[] newAllocationSettings,
			Map<Integer, ICellFunction> chunkTransformations
	) {
		assert(newRecordFormat.getFieldCount() == newAllocationSettings.length);
		// Same length as the old chunk array, left empty here and filled by spawnChunkSets.
		final ChunkSet[] newChunkSets = new ChunkSet[chunks.length];
		final TIntIntMap newSingleValueByField = createNewSingleValueByField(newRecordFormat, chunkTransformations);

		// The version array, size, writer and discard listener are passed on unchanged, so both
		// sets use the same version chunk objects.
		return new ColumnarRecordSet(
				chunkOrder,
				chunkMask,
				newChunkSets,
				newRecordFormat,
				version,
				size,
				writer,
				newSingleValueByField,
				discardProcedure,
				newAllocationSettings,
				this.metricsTags
		);
	}

	/**
	 * Re-keys each single-value entry by field name into the new format's index and, when that
	 * field has a transformation, passes the value through it in an IntegerCell.
	 */
	private TIntIntMap createNewSingleValueByField(IRecordFormat newRecordFormat, Map<Integer, ICellFunction> chunkTransformations) {
		final TIntIntMap newSingleValueByField = new QIntIntHashMap();
		singleValueByField.forEachEntry((previousFieldIndex, previousSingleValue) -> {
			final String fieldName = getColumnName(previousFieldIndex);
			final int newFieldIndex = newRecordFormat.getFieldIndex(fieldName);
			final ICellFunction chunkTransformation = chunkTransformations.get(newFieldIndex);
			final int newSingleValue;
			if (null != chunkTransformation) {
				final IWritableCell destination = IntegerCell.empty();
				chunkTransformation.transform(IntegerCell.of(previousSingleValue), destination);
				newSingleValue = destination.readInt();
			} else {
				newSingleValue = previousSingleValue;
			}
			newSingleValueByField.put(newFieldIndex, newSingleValue);
			return true;
		});
		return newSingleValueByField;
	}

	/** @return the list of indexes of columns' being removed in the new format*/
	private static List<Integer> extractRemovedColumnsIndexes(IRecordFormat previousRecordFormat, IRecordFormat newRecordFormat) {
		final List<Integer> removedColumnsIndexes = new ArrayList<>();
		for (int previousFieldIndex = 0; previousFieldIndex < previousRecordFormat.getFieldCount(); previousFieldIndex++) {
			final String fieldName = previousRecordFormat.getFieldName(previousFieldIndex);
			final int newFieldIndex = newRecordFormat.getFieldIndex(fieldName);
			// A negative index means the name is absent from the new format; indexes are collected
			// in ascending order.
			if (newFieldIndex < 0) {
				removedColumnsIndexes.add(previousFieldIndex);
			}
		}
		return removedColumnsIndexes;
	}

	/** @return the list of {@link ChunkSet.NewColumnParameters} to use when creating each new column from the given new format*/
	private List<ChunkSet.NewColumnParameters> buildNewColumnsParameters(IRecordFormat newRecordFormat, Collection<Integer> removedColumnsIndexes, IntPredicate initializedColumnPredicate) {
		// Added columns are taken to follow the kept ones. Example: 5 old fields with 1 removed
		// and 6 new fields gives new columns at positions 4 and 5.
		final int numKeptColumns = recordFormat.getFieldCount() - removedColumnsIndexes.size();
		return IntStream.range(numKeptColumns, newRecordFormat.getFieldCount())
				.mapToObj(position ->
						new ChunkSet.NewColumnParameters(
								newRecordFormat.getType(position),
								newRecordFormat.getDefault(position),
								initializedColumnPredicate.test(position)
						)
				)
				.toList();
	}

	/** @return the list of {@link ChunkSet.TransformedColumnParameters} to use when transforming some columns from the given new format*/
	private List<ChunkSet.TransformedColumnParameters> buildTransformedColumnsParameters(IRecordFormat newRecordFormat, Map<Integer, ICellFunction> chunkTransformations) {
		// Each transformation is keyed by its new index and paired with the old index of the same
		// field name.
		return chunkTransformations.entrySet().stream().map(entry -> {
			final int newFormatIndex = entry.getKey();
			final String fieldName = newRecordFormat.getFieldName(newFormatIndex);
			final int previousFormatIndex = recordFormat.getFieldIndex(fieldName);
			return new ChunkSet.TransformedColumnParameters(previousFormatIndex, newFormatIndex, entry.getValue());
		}).toList();
	}

	/** Tinker the newly created ColumnSets list populating them with the desired changes from the spawn operation
	 * Tinkering is needed on ChunkSets, even if they were already allocated because their IChunk(s) may have changed*/
	private void spawnChunkSets(
			ChunkSet[] newChunkSets,
			IChunkFactory<?>[] factories,
			List<Integer> removedColumnsIndexes,
			List<ChunkSet.NewColumnParameters> newColumnsParameters,
			List<ChunkSet.TransformedColumnParameters> transformedColumnsParameters
	) {
		// Every chunk but the last is full by construction; the last may be partly written and is
		// handled apart.
		for (int chunkSetPosition = 0; chunkSetPosition < chunks.length - 1; chunkSetPosition++) {
			newChunkSets[chunkSetPosition] = spawnCompleteChunkSet(chunkSetPosition, factories, removedColumnsIndexes, newColumnsParameters, transformedColumnsParameters);
		}
		newChunkSets[chunks.length - 1] = spawnLastChunkSet(factories, removedColumnsIndexes, newColumnsParameters, transformedColumnsParameters);
	}

	private ChunkSet spawnCompleteChunkSet(
			int chunkSetPosition,
			IChunkFactory<?>[] factories,
			List<Integer> removedColumnsIndexes,
			List<ChunkSet.NewColumnParameters> newColumnsParameters,
			List<ChunkSet.TransformedColumnParameters> transformedColumnsParameters
	) {
		final ChunkSet currentChunkSet = chunks[chunkSetPosition];
		// Null or dead chunk sets are reused as they are instead of being rebuilt.
		if (currentChunkSet == null || currentChunkSet.isDead()) {
			return currentChunkSet;
		}
		return currentChunkSet
				.spawnNewCompleteChunkSet(
						factories,
						removedColumnsIndexes,
						newColumnsParameters,
						transformedColumnsParameters,
						// the current ChunkSet contains non-null columns up to its very last row
						getFilteredRows(getChunkSize(), freeRowPredicate(chunkSetPosition).negate())
				);
	}

	/**
	 * The last chunk set is rebuilt as complete when size fills it exactly; otherwise only its
	 * rows below size & chunkMask are carried, minus free slots. Example size 600, chunkSize 256:
	 * slots 0..87 are considered.
	 */
	private ChunkSet spawnLastChunkSet(IChunkFactory<?>[] factories, List<Integer> removedColumnsIndexes, List<ChunkSet.NewColumnParameters> newColumnsParameters, List<ChunkSet.TransformedColumnParameters> transformedColumnsParameters) {
		final int lastChunkSetPosition = chunks.length - 1;
		if (isLastChunkSetComplete()) {
			return spawnCompleteChunkSet(lastChunkSetPosition, factories, removedColumnsIndexes, newColumnsParameters, transformedColumnsParameters);
		}
		return chunks[lastChunkSetPosition]
				.spawnNewIncompleteChunkSet(
						factories,
						removedColumnsIndexes,
						newColumnsParameters,
						transformedColumnsParameters,
						// the current ChunkSet contains non-null columns up to the final row of this column set
						getFilteredRows(size & chunkMask, freeRowPredicate(lastChunkSetPosition).negate())
				);
	}

	private boolean isLastChunkSetComplete() {
		return this.size % getChunkSize() == 0;
	}

	/**
	 * Lists the rows in [0, lastRow) accepted by filter, in ascending order.
	 */
	protected static int[] getFilteredRows(int lastRow, IntPredicate filter){
		return IntStream.range(0, lastRow).filter(filter).toArray();
	}

	/**
	 * Feeds each selected record to the procedure with a writer moved to that row's slot in the
	 * column's chunk. Rows must come in ascending order, since the current chunk only moves
	 * forward.
	 */
	@Override
	public void initializeColumn(
			final int columnIndex,
			ICursor selectedRecords,
			IDatastoreSchemaUpdater.IInitializeFieldProcedure procedure,
			Function<IChunk<?>, IArrayCursor> chunkWriterFactory
	) {
		final int chunkSize = getChunkSize();
		final int chunkMask = this.chunkMask;
		final ChunkSet[] chunks = this.chunks;
		int currentChunkId = -1;
		int currentMaxSize = 0;
		IArrayCursor chunkWriter = null;

		while (selectedRecords.next()) {
			final int currentRow = selectedRecords.getCurrentRow();
			// Advances chunk by chunk until the row fits. Example chunkSize 256, first row 600:
			// chunks 0 and 1 are passed and chunk 2 gets a writer, moved to slot 88.
			if (currentRow >= currentMaxSize) {
				do {
					currentChunkId++;
					currentMaxSize += chunkSize;
				} while (currentRow >= currentMaxSize);
				chunkWriter = chunkWriterFactory.apply(chunks[currentChunkId].getColumn(columnIndex));
			}
			chunkWriter.moveToPosition(currentRow & chunkMask);
			procedure.execute(selectedRecords.getRecord(), chunkWriter);
		}
	}

	/**
	 * Returns a set that shares data chunks, writer and settings but holds a new version column in
	 * which every stamp of a live chunk, deleted stamps included, has gone through the mapper.
	 */
	@Override
	public ColumnarRecordSet rewriteVersionColumn(IEpochMapper mapper) {
		final int chunkSize = getChunkSize();
		final IChunkLong[] newVersionColumn = new IChunkLong[this.chunks.length];
		int row = 0;
		for (int chunkId = 0; chunkId < newVersionColumn.length; chunkId++) {
			final IChunkLong oldChunk = this.version[chunkId];
			if (oldChunk != null && !oldChunk.isDead()) {
				final IChunkLong newChunk = createVersionChunk();
				// Only rows below size are rewritten; later slots of the new chunk keep 0 from
				// createVersionChunk.
				for (int chunkRow = 0; chunkRow < chunkSize && row < size; chunkRow++, row++) {
					final long value = oldChunk.readLong(chunkRow);
					assert value != 0 : "Epoch 0 must be empty";
					newChunk.writeLong(chunkRow, mapper.rewriteEpoch(value));
				}
				newVersionColumn[chunkId] = newChunk;
			} else {
				// Dead or null version chunks are reused, and row still moves by a full chunk to
				// stay aligned with chunkId.
				newVersionColumn[chunkId] = oldChunk;
				row += chunkSize;
			}
		}

		return new ColumnarRecordSet(
				this.chunkOrder,
				this.chunkMask,
				this.chunks,
				this.recordFormat,
				newVersionColumn,
				this.size,
				this.writer,
				this.singleValueByField,
				this.discardProcedure,
				this.allocationSettings,
				this.metricsTags
		);
	}

	/**
	 * A view for a size limited to the structural modifications (ignoring updates).
	 *
	 * Note: Only the size is dynamic. Its internal size is unaffected. This view is only valid for structural modifications.
	 */
	@RequiredArgsConstructor
	public static class ColumnarRecordSetStructuralTransactionView implements IRecordSetView {

		/**
		 * Lombok generates the constructor that takes this set; size is read from it on every
		 * call, so the view follows later appends.
		 */
		private final ColumnarRecordSet currentRecordSetBase;


		@Override
		public int size() {
			return currentRecordSetBase.size();
		}

		@Override
		public IRecordReader read(int row) {
			// Freed rows read as null; every other row, deleted or not, is returned.
			return exists(row) ? currentRecordSetBase.read(row) : null;
		}

		@Override
		public int[] readDictionarizedFields(int row, int[] selectedFields) {
			return exists(row) ? currentRecordSetBase.readDictionarizedFields(row, selectedFields) : null;
		}

		@Override
		public void transfer(
				int[] fromRows,
				int[] fromFields,
				IWritableRecordBlock<?> toRecords,
				int[] toFields,
				int numRows) {
			currentRecordSetBase.transfer(fromRows, fromFields, toRecords, toFields, numRows);
		}

		@Override
		public IRecordFormat getRecordFormat() {
			return currentRecordSetBase.getRecordFormat();
		}

		@Override
		public boolean exists(int row) {
			return currentRecordSetBase.readVersion(row) != ColumnarRecordSet.EXIST_IN_NO_VERSION;
		}

		protected boolean exists(final int chunkRow, final IChunkLong versionChunk) {
			return versionChunk.readLong(chunkRow) != ColumnarRecordSet.EXIST_IN_NO_VERSION;
		}

		/**
		 * Walks forward chunk by chunk up to size and returns the first row whose stamp is not -1,
		 * or -1; dead version chunks are skipped whole.
		 */
		@Override
		public int getNextValidRow(int row) {
			assert row >= 0 : "Negative row value: " + row;
			final int chunkOrder = currentRecordSetBase.chunkOrder;
			final int chunkMask = currentRecordSetBase.chunkMask;
			final IChunkLong[] versions = currentRecordSetBase.version;
			final int size = size();
			int currentStartRow = row;
			while (currentStartRow < size) {
				final int currentChunkId = currentStartRow >>> chunkOrder;
				// Each pass ends at the end of the chunk or at size, whichever comes first.
				final int currentMaxSize = Math.min((currentChunkId + 1) << chunkOrder, size);
				final IChunkLong currentVersionChunk = versions[currentChunkId];
				if (!currentVersionChunk.isDead()) {
					for (int currentRow = currentStartRow; currentRow < currentMaxSize; currentRow++) {
						if (exists(currentRow & chunkMask, currentVersionChunk)) {
							return currentRow;
						}
					}
				}
				currentStartRow = currentMaxSize;
			}
			return -1;
		}

		/**
		 * This view supports only size, reads, transfer and forward row search; every scan, search
		 * or backward query throws UnsupportedOperationException.
		 */
		@Override
		public int getPreviousValidRow(int row) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void scan(IRecordProcedure procedure) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void scan(IRecordProcedure procedure, IBitmap filteredRows) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void scanNonNull(IRecordProcedure procedure, int selectedField, IBitmap filteredRows) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void findRowsFromVersion(
				long previousEpoch,
				IStorePartitionVersion previousVersion,
				IStorePartitionUpdate storePartitionUpdate) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IBitmap findRowsEqualTo(int fieldIndex, Object value, IBitmap filter, int limit) {
			throw new UnsupportedOperationException();
		}


		@Override
		public void findRowsEqualTo(int fieldIndex, Object value, IBitmap filter, IBitmap result) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IBitmap findRowsInSet(int fieldIndex, Set<Object> values, IBitmap filter, int limit) {
			throw new UnsupportedOperationException();
		}
	}

}
