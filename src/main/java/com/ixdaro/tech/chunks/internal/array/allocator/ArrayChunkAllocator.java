/*
 * Creates on-heap array chunks for the value types of Types codes and returns a single native
 * memory allocator held in a static field. The static allocateChunk maps a type code to one of the
 * typed factory methods of whichever IChunkAllocator it is given, so other allocators can reuse
 * the same mapping; the instance method passes itself. The nullable flag selects the Nullable
 * variant of each primitive chunk class. The initial-value, concurrent and positive-integer
 * requests produce the plain int or long array chunk, and getTransientAllocator returns this
 * allocator itself.
 */
package com.ixdaro.tech.chunks.internal.array.allocator;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkLong;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkBoolean;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkBooleanNullable;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkDouble;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkDoubleNullable;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkFloat;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkFloatNullable;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkInteger;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkIntegerNullable;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkLong;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkLongNullable;
import com.ixdaro.tech.chunks.internal.impl.ChunkObject;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.memory.impl.MmapNativeMemoryAllocator;

/** Allocates chunks on the Java heap; it is its own transient allocator. */
public class ArrayChunkAllocator implements IChunkAllocator {

	/** The native memory allocator, shared by all the allocators. */
	private static final INativeMemoryAllocator NATIVE_MEMORY_ALLOCATOR = new MmapNativeMemoryAllocator();

	@Override
	public IChunk<?> allocateChunk(final int type, final int chunkSize) {
		// Routes through the static mapping, with this allocator as the target.
		return allocateChunk(this, type, chunkSize);
	}

	/** The chunk a given allocator offers for a {@link Types} code. */
	public static IChunk<?> allocateChunk(final IChunkAllocator allocator, final int type, final int chunkSize) {
		// Dictionarized types are checked first and always get a non-nullable int chunk, whatever
		// their content or nullable flags.
		if (Types.isDictionarized(type)) {
			return allocator.allocateChunkInteger(chunkSize, false);
		}
		// Array types are checked next and are stored as object chunks, whatever their element
		// type.
		if (Types.isArray(type)) {
			return allocator.allocateChunkObject(chunkSize);
		}
		// The nullable flag matters only for the primitive content types below; object chunks take
		// no such flag.
		final boolean nullable = Types.isNullable(type);
		return switch (Types.getContentType(type)) {
		case Types.CONTENT_BOOLEAN -> allocator.allocateChunkBoolean(chunkSize, nullable);
		case Types.CONTENT_INT -> allocator.allocateChunkInteger(chunkSize, nullable);
		case Types.CONTENT_LONG -> allocator.allocateChunkLong(chunkSize, nullable);
		case Types.CONTENT_FLOAT -> allocator.allocateChunkFloat(chunkSize, nullable);
		case Types.CONTENT_DOUBLE -> allocator.allocateChunkDouble(chunkSize, nullable);
		// Any other content code falls back to an object chunk.
		default -> allocator.allocateChunkObject(chunkSize);
		};
	}

	@Override
	public <K> IChunk<K> allocateChunkObject(final int chunkSize) {
		return new ChunkObject<>(chunkSize);
	}

	@Override
	public IChunkBoolean allocateChunkBoolean(final int chunkSize, final boolean nullable) {
		return nullable ? new ArrayChunkBooleanNullable(chunkSize) : new ArrayChunkBoolean(chunkSize);
	}

	@Override
	public IChunkDouble allocateChunkDouble(final int chunkSize, final boolean nullable) {
		return nullable ? new ArrayChunkDoubleNullable(chunkSize) : new ArrayChunkDouble(chunkSize);
	}

	@Override
	public IChunkFloat allocateChunkFloat(final int chunkSize, final boolean nullable) {
		return nullable ? new ArrayChunkFloatNullable(chunkSize) : new ArrayChunkFloat(chunkSize);
	}

	@Override
	public IChunkInteger allocateChunkInteger(final int chunkSize, final boolean nullable) {
		return nullable ? new ArrayChunkIntegerNullable(chunkSize) : new ArrayChunkInteger(chunkSize);
	}

	@Override
	public IChunkInteger allocateChunkInteger(final int chunkSize, final int initialValue) {
		return new ArrayChunkInteger(chunkSize, initialValue);
	}

	@Override
	public IConcurrentChunkInteger allocateConcurrentChunkInteger(final int chunkSize, final int initialValue) {
		// The concurrent request returns the same ArrayChunkInteger as the initial-value overload
		// above; the long methods below follow the same pattern.
		return new ArrayChunkInteger(chunkSize, initialValue);
	}

	@Override
	public IChunkLong allocateChunkLong(final int chunkSize, final boolean nullable) {
		return nullable ? new ArrayChunkLongNullable(chunkSize) : new ArrayChunkLong(chunkSize);
	}

	@Override
	public IChunkLong allocateChunkLong(final int chunkSize, final long initialValue) {
		return new ArrayChunkLong(chunkSize, initialValue);
	}

	@Override
	public IConcurrentChunkLong allocateConcurrentChunkLong(final int chunkSize, final long initialValue) {
		return new ArrayChunkLong(chunkSize, initialValue);
	}

	@Override
	public IChunkPositiveInteger allocateChunkPositiveInteger(final int chunkSize, final int order) {
		// order is not used: the result is the same plain ArrayChunkInteger that
		// allocateChunkInteger(chunkSize, false) creates.
		return new ArrayChunkInteger(chunkSize);
	}

	@Override
	public IChunkAllocator getTransientAllocator() {
		// The heap allocator is its own transient allocator, so transient chunks are ordinary
		// array chunks.
		return this;
	}

	@Override
	public INativeMemoryAllocator getNativeMemoryAllocator() {
		// One static MmapNativeMemoryAllocator, created when the class loads, is returned by every
		// instance.
		return NATIVE_MEMORY_ALLOCATOR;
	}
}
