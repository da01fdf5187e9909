/*
 * Stores a composite value per row, spread across one column chunk per entry of types, all held in
 * a ChunkSet. Reads return a table cursor positioned on the row. Writes spread a positional reader
 * over the columns. Memory figures, reset, row freeing and destruction are delegated to the
 * ChunkSet. compress compresses each column and rebuilds a composite, wrapping it in
 * ChunkCompositeSparse when a column came back sparse. Serialization goes through a private
 * Externalizable proxy.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.ICanCollectVectors;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkComposite;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;
import com.ixdaro.tech.chunks.internal.column.IInternalCompositeColumnCursor;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.chunks.internal.factory.ChunkFactories;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.EnvTest;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class ChunkComposite extends AChunk<IArrayReader> implements IChunkComposite, Serializable {

	/**
	 * Kept so that compression and deserialization can recreate column factories with the same
	 * transience.
	 */
	private final boolean isTransient;

	/**
	 * Holds one type code per column; its length fixes the ChunkSet's column count.
	 */
	protected final int[] types;

	protected final int chunkSize;

	protected final ChunkSet chunkSet;

	/**
	 * Chunk positions of the vectors.
	 */
	protected final int[] vectorChunkPositions;

	/**
	 * allocateChunkSet reads types and chunkSize, so those fields must be assigned before it runs;
	 * it throws if any type is dictionarized.
	 */
	public ChunkComposite(final int[] inputDataTypes, final int chunkSize, final boolean isTransient) {
		this.isTransient = isTransient;
		this.types = inputDataTypes;
		this.chunkSize = chunkSize;
		// Allocate internal ChunkSet
		this.chunkSet = this.allocateChunkSet(isTransient);
		this.vectorChunkPositions = findVectorIndexes(inputDataTypes);
	}

	/**
	 * Adopts an existing ChunkSet without allocating; compression and deserialization use it.
	 */
	private ChunkComposite(final int[] inputDataTypes,
			final int chunkSize,
			final ChunkSet underlying,
			final boolean isTransient) {
		this.isTransient = isTransient;
		this.types = inputDataTypes;
		this.chunkSize = chunkSize;
		this.chunkSet = underlying;
		this.vectorChunkPositions = findVectorIndexes(inputDataTypes);
	}

	/**
	 * For four columns where only columns 1 and 3 are array types, returns {1, 3}.
	 */
	private static int[] findVectorIndexes(final int[] inputDataTypes) {
		return IntStream.range(0, inputDataTypes.length)
				.filter(index -> Types.isArray(inputDataTypes[index]))
				.toArray();
	}

	@Override
	public int getBindingType() {
		// 128 matches none of the codes handled in ChunkBindingCompiler.getBindingType, so a
		// binding that targets this chunk gets plain read and write calls.
		return 128;
	}

	@Override
	public IArrayReader read(int row) {
		// Each call creates a cursor and moves it to the row; the cursor itself is the returned
		// reader.
		final ITableCursor cursor = this.chunkSet.createCursor();
		cursor.moveToRow(row);
		return cursor;
	}

	@Override
	public void copyInto(int row, ICellWriter cell) {
		cell.write(this.read(row));
	}

	@Override
	public void writeFromCell(int row, IReadableCell cell) {
		this.write(row, cell.read());
	}

	@Override
	public void moveCursor(IInternalCompositeColumnCursor cursor, int row) {
		cursor.move(this.chunkSet, row);
	}

	/**
	 * Position i of value goes to column i, so value needs at least as many positions as there are
	 * columns. Afterwards, false is written through writeBoolean at every array column.
	 */
	@Override
	public void copy(int row, IPositionalReader value) {
		for (int i = 0, columnCount = this.chunkSet.getColumnCount(); i < columnCount; i++) {
			this.chunkSet.write(row, i, value.read(i));
		}
		for (int i = 0; i < this.vectorChunkPositions.length; i++) {
			this.chunkSet.writeBoolean(row, this.vectorChunkPositions[i], false);
		}
	}

	@Override
	public int getColumnCount() {
		return this.chunkSet.getColumnCount();
	}

	protected ChunkSet allocateChunkSet(boolean isTransient) {
		// The ChunkSet has chunkSize rows and one column per type.
		return new ChunkSet(this.createChunkFactories(isTransient), this.chunkSize, this.types.length);
	}

	protected IChunkFactory<?>[] createChunkFactories(boolean isTransient) {
		final IChunkFactory<?>[] result = new IChunkFactory[this.types.length];

		for (int i = 0; i < result.length; i++) {
			result[i] = createChunkFactory(isTransient, this.types[i]);
		}

		return result;
	}

	/**
	 * Array types get the default allocation settings for their content type, other types pass
	 * null; dictionarized types are rejected with IxdaRoRuntimeException.
	 */
	protected static IChunkFactory<?> createChunkFactory(final boolean isTransient, final int type) {
		if (Types.isDictionarized(type)) {
			throw new IxdaRoRuntimeException(
					"Composite Chunks do not support the following data type: " + Types.toString(type));
		}

		final IAllocationSettings allocationSettings =
				Types.isArray(type) ? Vectors.getDefaultAllocationSettings(Types.getContentType(type)) : null;
		return ChunkFactories.createChunkFactory(type, isTransient, allocationSettings, false);
	}

	protected IxdaRoRuntimeException unsupportedInputDataType(int type) {
		return new IxdaRoRuntimeException(
				this + " does not support the following data type: " + Types.toString(type));
	}

	/**
	 * A row counts as null only when every column is null there, so a composite with zero columns
	 * reports every row as null.
	 */
	@Override
	public boolean isNull(final int row) {
		for (int i = 0; i < this.chunkSet.getColumnCount(); i++) {
			if (!this.chunkSet.isNull(row, i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Object[] readRow(int position) {
		// Restricted by EnvTest to calls made within tests.
		EnvTest.ensureCalledWithinTests();

		final int width = this.chunkSet.getColumnCount();
		final Object[] result = new Object[width];
		for (int i = 0; i < width; i++) {
			result[i] = this.chunkSet.read(position, i);
		}
		return result;
	}

	@Override
	public int capacity() {
		return this.chunkSize;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return this.chunkSet.getMemoryStatistic().getRetainedOnHeap();
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return this.chunkSet.getMemoryStatistic().getRetainedOffHeap();
	}

	@Override
	public IChunk<IArrayReader> compress(IRowMapping chunkRowMapping,
			int[] sortedExistingRows,
			int newChunkSize,
			IChunkFactory<IArrayReader> defaultChunkCreator) {
		return compressCompositeChunk(chunkRowMapping, sortedExistingRows, newChunkSize, this);
	}

	/**
	 * Compresses each column with a factory rebuilt from its type. If no column returns a new
	 * object, the original composite is returned as is and no ChunkSet is rebuilt.
	 */
	protected static IChunk<IArrayReader> compressCompositeChunk(IRowMapping chunkRowMapping,
			int[] sortedExistingRows,
			int newChunkSize,
			ChunkComposite chunkToCompress) {
		final IChunkFactory<?>[] factories = chunkToCompress.createChunkFactories(chunkToCompress.isTransient);
		final IChunk<?>[] underlyings = chunkToCompress.chunkSet.getChunks();
		final int nbChunks = underlyings.length;
		final IChunk<?>[] compressedUnderlyings = new IChunk[nbChunks];

		// Compress the underlyings and check whether any of them changed
		boolean hasChanged = false;
		boolean compressContainsSparse = false;
		for (int i = 0; i < nbChunks; i++) {
			compressedUnderlyings[i] =
					underlyings[i].compress(chunkRowMapping, sortedExistingRows, newChunkSize, (IChunkFactory) factories[i]);
			// Identity comparison: a column whose compress returns itself counts as unchanged.
			hasChanged |= compressedUnderlyings[i] != underlyings[i];
		}
		if (!hasChanged) {
			return chunkToCompress;
		}

		// Unwrap sparse underlyings; the composite is then wrapped as a whole in a sparse chunk.
		for (int i = 0; i < compressedUnderlyings.length; i++) {
			if (compressedUnderlyings[i] instanceof SparseChunk) {
				compressContainsSparse = true;
				compressedUnderlyings[i] = ((SparseChunk<?, ?>) compressedUnderlyings[i]).getUnderlying();
			}
		}

		// Keeps the types and transience of the original but is sized to newChunkSize.
		final ChunkComposite compressedCompositeChunk = new ChunkComposite(
				chunkToCompress.types,
				newChunkSize,
				new ChunkSet(factories, compressedUnderlyings, newChunkSize),
				chunkToCompress.isTransient);
		if (compressContainsSparse) {
			return new ChunkCompositeSparse(compressedCompositeChunk, chunkRowMapping);
		} else {
			return compressedCompositeChunk;
		}
	}

	@Override
	public void transfer(IWritableTable to,
			int atTableColumn,
			int[] chunkRowsToTransferMapping,
			int nbRowsToTransfer) {
		// Always throws; writes must go through the ChunkSet or the composite column instead.
		throw new IllegalStateException(
				"Write operations on a CompositeChunk are not allowed, fetch the underlying Chunkset or use the Decorated CompositeColumn");
	}

	@Override
	public void reset() {
		for (IChunk<?> chunk : this.chunkSet.getChunks()) {
			chunk.reset();
		}
	}

	@Override
	public void freeRow(int row) {
		this.chunkSet.freeRow(row);
	}

	@Override
	public Runnable destroy() {
		return destroyer(this);
	}

	protected static Runnable destroyer(ChunkComposite chunkComposite) {
		// The ChunkSet is captured now, but destroy runs only when the caller invokes the returned
		// Runnable.
		return chunkComposite.chunkSet::destroy;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public boolean isDead() {
		return this.chunkSet.isDead();
	}

	@Override
	public boolean canCollectVectors() {
		return true;
	}

	@Override
	public void collectVectors(final IntPredicate isFree,
			final IRowMapping rowToVectorRow,
			final int chunkRowCount) {
		if (!this.canCollectVectors()) {
			throw new UnsupportedOperationException("This chunk cannot collect vectors: " + this.getClass().getName());
		}

		// Visits every row that is not free, translated through rowToVectorRow when one is given.
		final IntStream rows = getRowsToCollect(isFree, rowToVectorRow, chunkRowCount);

		doCollectVectors(this.chunkSet, rows);
	}

	/**
	 * For example, chunkRowCount 4 with row 2 free yields rows 0, 1 and 3; with a mapping, each
	 * row r is replaced by its value at r.
	 */
	protected static IntStream getRowsToCollect(IntPredicate isFree, IRowMapping rowToVectorRow, int chunkRowCount) {
		final IntStream rows = IntStream.range(0, chunkRowCount).filter(isFree.negate());
		if (null == rowToVectorRow) {
			return rows;
		} else {
			return rows.map(rowToVectorRow::get);
		}
	}

	protected static void doCollectVectors(final ChunkSet chunkset, final IntStream rows) {

		final ICanCollectVectors<?>[] collectableChunks = Stream.of(chunkset.getChunks())
				.filter(ICanCollectVectors.class::isInstance)
				.map(ICanCollectVectors.class::cast)
				.toArray(ICanCollectVectors<?>[]::new);

		// Returns before consuming the row stream when no column implements ICanCollectVectors.
		if (collectableChunks.length == 0) {
			return;
		}

		rows.forEach(row -> {
			for (int i = 0; i < collectableChunks.length; i++) {

				// A column is checked on every row; only columns still reporting canCollectVectors
				// are read, and null vectors are skipped.
				if (collectableChunks[i].canCollectVectors()) {
					final IInternalVector v = (IInternalVector) collectableChunks[i].read(row);
					if (v != null) {
						v.collect();
					}
				}
			}
		});
	}

	// Serialization support

	Object writeReplace() throws ObjectStreamException {
		// Java serialization calls writeReplace and writes this proxy in place of the chunk.
		return new Serializer(this);
	}

	/**
	 * The serialized form is the transience flag, chunk size, type count, each type and then the
	 * ChunkSet; readExternal must read them back in exactly that order.
	 */
	private static class Serializer implements Externalizable {
		ChunkComposite chunk;

		// Needed for deserialization
		public Serializer() {
		}

		Serializer(final ChunkComposite chunk) {
			this.chunk = chunk;
		}

		/**
		 * After readExternal, Java serialization substitutes the rebuilt chunk for the proxy.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final ChunkComposite chunkComposite = this.chunk;

			out.writeBoolean(chunkComposite.isTransient);
			out.writeInt(chunkComposite.chunkSize);
			out.writeInt(chunkComposite.types.length);
			for (int i = 0; i < chunkComposite.types.length; i++) {
				out.writeInt(chunkComposite.types[i]);
			}
			out.writeObject(chunkComposite.chunkSet);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final boolean isTransient = in.readBoolean();
			final int size = in.readInt();
			final int nbTypes = in.readInt();
			final int[] types = new int[nbTypes];
			for (int i = 0; i < nbTypes; i++) {
				types[i] = in.readInt();
			}
			final ChunkSet underlying = (ChunkSet) in.readObject();
			// The wrapping constructor adopts the deserialized ChunkSet instead of allocating new
			// columns.
			this.chunk = new ChunkComposite(types, size, underlying, isTransient);
		}
	}
}
