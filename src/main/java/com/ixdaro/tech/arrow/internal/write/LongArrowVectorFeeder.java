/*
 * Writes long values one slot at a time into an Arrow BigIntVector. A null value marks the slot as
 * null, and reset clears the vector so the feeder can be reused.
 */
package com.ixdaro.tech.arrow.internal.write;

import com.ixdaro.tech.chunks.api.types.Types;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.FieldVector;

/** {@link IArrowVectorFeeder Feeder} to write dense data of <code>long</code> into an arrow vector. */
public class LongArrowVectorFeeder implements IArrowVectorFeeder {
	
	/**
	 * The key is derived from TYPE_LONG and returned unchanged by getType.
	 */
	public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_LONG);

	private static final long serialVersionUID = 51004L;
	
	final private BigIntVector vector;
	
	public LongArrowVectorFeeder(RootAllocator allocator, String name) {
		this.vector = new BigIntVector(name, allocator);
	}

	@Override
	public FieldVector getVector() {
		return this.vector;
	}

	@Override
	public void write(int position, Object value) {
		if (value == null) {
			this.vector.setNull(position);
		}
		else {
			// Casting Object to long unboxes a Long. Any other boxed type, such as an Integer,
			// throws ClassCastException here.
			this.vector.setSafe(position, (long) value);
		}
	}

	@Override
	public void reset()  {
		this.vector.reset();
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}
}
