/*
 * Writes ZonedDateTime values into an Arrow TimeStampSecVector as whole seconds since the epoch. A
 * null value marks the slot as null, and the zone itself is not stored.
 */
package com.ixdaro.tech.arrow.internal.write;

import java.time.ZonedDateTime;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.TimeStampSecVector;

public class ZonedDateTimeArrowVectorFeeder implements IArrowVectorFeeder {

	public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(ZonedDateTime.class);

	private static final long serialVersionUID = 51004L;

	final private TimeStampSecVector vector;

	public ZonedDateTimeArrowVectorFeeder(RootAllocator rootAllocator, String name) {
		this.vector = new TimeStampSecVector(name, rootAllocator);
	}

	@Override
	public FieldVector getVector() {
		return this.vector;
	}

	@Override
	public void write(int position, Object value) {
		if (value == null) {
			this.vector.setNull(position);
		} else {
			// toEpochSecond applies the value's own offset, so the same instant in different zones
			// yields the same number.
			this.vector.setSafe(position, ((ZonedDateTime) value).toEpochSecond());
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
