/*
 * Writes long[] values into an Arrow ListVector whose data vector holds BIGINT elements. The
 * inherited template drives the work: it sizes a reusable long buffer, copies each source IVector
 * into it, and then has the elements appended to the data vector starting at the shared position
 * field.
 */
package com.ixdaro.tech.arrow.internal.write;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * {@link IArrowVectorFeeder Feeder} to write <code>long[]</code> data into an arrow {@link ListVector}.
 */
public class LongArrayArrowVectorFeeder extends AArrayArrowVectorFeeder {

	/**
	 * The key comes from the long-array type, while getExpectedType reports the element type
	 * TYPE_LONG.
	 */
	public static final String PLUGIN_KEY =
			ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_LONG_ARRAY);

	private static final long serialVersionUID = 51004L;
	
	/**
	 * Nullable BIGINT element type, handed to the superclass for the list's data vector.
	 */
	private static final FieldType underlyingType =
			FieldType.nullable(org.apache.arrow.vector.types.Types.MinorType.BIGINT.getType());
	
	/** The data vector of the list vector, cast to its concrete type. */
	final private BigIntVector underlyingDataVector;
	
	private long[] buffer;

	public LongArrayArrowVectorFeeder(RootAllocator allocator, String name) {
		super(ListVector.empty(name, allocator), underlyingType);
		// The cast assumes the list's data vector was created as BIGINT from underlyingType.
		this.underlyingDataVector = (BigIntVector) this.listVector.getDataVector();
	}
	
	@Override
	protected int getExpectedType() {
		return Types.TYPE_LONG;
	}

	@Override
	protected void initBufferSize(int size) {
		// The buffer only grows and never shrinks, so it can be longer than the current array.
		// Only the first writeLength entries are meaningful.
		if (this.buffer == null || size > this.buffer.length) {
			this.buffer = new long[size];
		}
	}

	@Override
	protected void transferToBuffer(IVector vector) {
		vector.copyTo(this.buffer);
	}

	@Override
	protected int writeInUnderlyingVector(int writeLength) {
		// Starts at the inherited position and returns the position after the last element. For
		// example, position 10 with writeLength 3 fills slots 10, 11 and 12 and returns 13.
		int underlyingPosition = this.position;

		for (int i = 0; i < writeLength; i++) {
			this.underlyingDataVector.setSafe(underlyingPosition, this.buffer[i]);
			underlyingPosition++;
		}
		return underlyingPosition;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}
}
