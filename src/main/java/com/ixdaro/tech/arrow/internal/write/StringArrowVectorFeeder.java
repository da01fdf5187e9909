/*
 * Writes values as text into an Arrow VarCharVector, one slot at a time. A null value marks the
 * slot as null, and any other object is stored through its toString form.
 */
package com.ixdaro.tech.arrow.internal.write;

import com.ixdaro.tech.chunks.api.types.Types;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.util.Text;

/**
 * {@link IArrowVectorFeeder Feeder} to write dense data of <code>String</code> into an arrow
 * vector.
 */
public class StringArrowVectorFeeder implements IArrowVectorFeeder {

	public static final String PLUGIN_KEY =
			ArrowVectorsUtil.getPluginKeyFrom(Types.TYPE_STRING);

	private static final long serialVersionUID = 51004L;

	final private VarCharVector vector;

	public StringArrowVectorFeeder(RootAllocator allocator, String name) {
		this.vector = new VarCharVector(name, allocator);
	}

	@Override
	public FieldVector getVector() {
		return vector;
	}

	@Override
	public void write(int position, Object value) {
		if (value == null) {
			this.vector.setNull(position);
		} else {
			// Any non-null object is accepted, not only String, because toString is called on it.
			// Text holds the string's UTF-8 bytes, and setSafe grows the data buffer as needed.
			this.vector.setSafe(position, new Text(value.toString()));
		}
	}

	@Override
	public void reset() {
		this.vector.reset();
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}
}
