package com.ixdaro.tech.chunks.internal.vectors.direct.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.concurrent.atomic.AtomicInteger;

/** A block of int, long, float or double components in native memory. */
public class DirectBlock implements IBlock {

	private static final AtomicInteger IDS = new AtomicInteger();

	private static final int BINDING_ID = VectorBindings.addVectorClass(DirectFixedBlockVector.class);

	protected final int id = IDS.incrementAndGet();

	protected final int componentType;

	protected final int size;

	protected final long bytes;

	protected final long address;

	protected final MemorySegment segment;

	protected final INativeMemoryAllocator allocator;

	public DirectBlock(final int componentType, final int size, final INativeMemoryAllocator allocator) {
		this.componentType = componentType;
		this.size = size;
		this.allocator = allocator;
		this.bytes = (long) size * Types.getLength(componentType);
		this.address = allocator.allocateMemory(this.bytes);
		this.segment = MemorySegment.ofAddress(this.address).reinterpret(this.bytes);
		this.segment.fill((byte) 0);
	}

	/** Gives the memory back to the allocator. */
	public void free() {
		this.allocator.freeMemory(this.address, this.bytes);
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public int getComponentType() {
		return this.componentType;
	}

	@Override
	public int getBlockBindingId() {
		return BINDING_ID;
	}

	private int content() {
		return Types.getContentType(this.componentType);
	}

	@Override
	public Object read(final int position) {
		return switch (content()) {
		case Types.CONTENT_INT -> readInt(position);
		case Types.CONTENT_LONG -> readLong(position);
		case Types.CONTENT_FLOAT -> readFloat(position);
		default -> readDouble(position);
		};
	}

	@Override
	public int readInt(final int position) {
		return switch (content()) {
		case Types.CONTENT_INT -> this.segment.getAtIndex(ValueLayout.JAVA_INT_UNALIGNED, position);
		default -> (int) readDouble(position);
		};
	}

	@Override
	public long readLong(final int position) {
		return switch (content()) {
		case Types.CONTENT_LONG -> this.segment.getAtIndex(ValueLayout.JAVA_LONG_UNALIGNED, position);
		case Types.CONTENT_INT -> readInt(position);
		default -> (long) readDouble(position);
		};
	}

	@Override
	public float readFloat(final int position) {
		return switch (content()) {
		case Types.CONTENT_FLOAT -> this.segment.getAtIndex(ValueLayout.JAVA_FLOAT_UNALIGNED, position);
		default -> (float) readDouble(position);
		};
	}

	@Override
	public double readDouble(final int position) {
		return switch (content()) {
		case Types.CONTENT_INT -> readInt(position);
		case Types.CONTENT_LONG -> readLong(position);
		case Types.CONTENT_FLOAT -> readFloat(position);
		default -> this.segment.getAtIndex(ValueLayout.JAVA_DOUBLE_UNALIGNED, position);
		};
	}

	@Override
	public void write(final int position, final Object value) {
		writeDouble(position, ((Number) value).doubleValue());
	}

	@Override
	public void writeInt(final int position, final int value) {
		if (content() == Types.CONTENT_INT) {
			this.segment.setAtIndex(ValueLayout.JAVA_INT_UNALIGNED, position, value);
		} else if (content() == Types.CONTENT_LONG) {
			writeLong(position, value);
		} else {
			writeDouble(position, value);
		}
	}

	@Override
	public void writeLong(final int position, final long value) {
		if (content() == Types.CONTENT_LONG) {
			this.segment.setAtIndex(ValueLayout.JAVA_LONG_UNALIGNED, position, value);
		} else if (content() == Types.CONTENT_INT) {
			writeInt(position, (int) value);
		} else {
			writeDouble(position, value);
		}
	}

	@Override
	public void writeFloat(final int position, final float value) {
		if (content() == Types.CONTENT_FLOAT) {
			this.segment.setAtIndex(ValueLayout.JAVA_FLOAT_UNALIGNED, position, value);
		} else {
			writeDouble(position, value);
		}
	}

	@Override
	public void writeDouble(final int position, final double value) {
		switch (content()) {
		case Types.CONTENT_INT -> this.segment.setAtIndex(ValueLayout.JAVA_INT_UNALIGNED, position, (int) value);
		case Types.CONTENT_LONG -> this.segment.setAtIndex(ValueLayout.JAVA_LONG_UNALIGNED, position, (long) value);
		case Types.CONTENT_FLOAT -> this.segment.setAtIndex(ValueLayout.JAVA_FLOAT_UNALIGNED, position, (float) value);
		default -> this.segment.setAtIndex(ValueLayout.JAVA_DOUBLE_UNALIGNED, position, value);
		}
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		writeInt(position, readInt(position) + addedValue);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		writeLong(position, readLong(position) + addedValue);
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
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector collector) {
		return new DefaultMemoryStatistic.Builder().withMemoryFootPrint(this.bytes, 64L)
				.withCreatorClasses(getClass())
				.build();
	}
}
