/*
 * Stores one double per row in a direct byte buffer from the given allocator, at byte offset row
 * times 8. Nulls are not tracked: a null write stores 0, and reset rewrites every row to 0. Memory
 * is reported as a fixed on-heap cost plus the buffer's size off heap.
 */
package com.ixdaro.tech.chunks.internal.buffer.impl;

import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferAllocator;
import com.ixdaro.tech.chunks.internal.impl.AChunk;

import java.nio.ByteBuffer;

/** Chunk of doubles held in a direct byte buffer. */
public class BufferChunkDouble extends AChunk<Double> implements IChunkDouble {

	protected final ByteBuffer buffer;

	protected final int capacity;

	public BufferChunkDouble(final int chunkSize, final DirectBufferAllocator allocator) {
		this.capacity = chunkSize;
		// Eight bytes per row; DirectBufferAllocator returns a zeroed buffer in native byte order.
		this.buffer = allocator.allocate(chunkSize * Double.BYTES);
	}

	@Override
	public int capacity() {
		return this.capacity;
	}

	@Override
	public int getBindingType() {
		return 96;
	}

	@Override
	public Double read(final int row) {
		return readDouble(row);
	}

	@Override
	public boolean isNull(final int row) {
		return false;
	}

	@Override
	public double readDouble(final int row) {
		// An absolute get at row times 8, e.g. row 3 spans bytes 24 to 31; absolute access leaves
		// the buffer position unchanged.
		return this.buffer.getDouble(row * Double.BYTES);
	}

	@Override
	public void write(final int row, final Object value) {
		writeDouble(row, value == null ? 0d : ((Number) value).doubleValue());
	}

	@Override
	public void writeDouble(final int row, final double value) {
		this.buffer.putDouble(row * Double.BYTES, value);
	}

	@Override
	public void reset() {
		for (int i = 0; i < this.capacity; i++) {
			writeDouble(i, 0d);
		}
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 64L;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// The cast to long comes before the multiply, so the product is computed in long, e.g.
		// 1024 rows give 8192 bytes.
		return (long) this.capacity * Double.BYTES;
	}
}
