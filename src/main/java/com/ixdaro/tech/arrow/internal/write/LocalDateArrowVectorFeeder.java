/*
 * Writes LocalDate values into an Arrow DateDayVector one slot at a time, storing each date as its
 * epoch day count. A null value marks the slot as null, and reset clears the vector for reuse.
 */
package com.ixdaro.tech.arrow.internal.write;

import java.time.LocalDate;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.FieldVector;

/** {@link IArrowVectorFeeder Feeder} to write dense data of {@link LocalDate} into an arrow vector. */
public class LocalDateArrowVectorFeeder implements IArrowVectorFeeder {
	
	/**
	 * The key is derived from the LocalDate class, and getType returns the same key, so a registry
	 * lookup by key finds this feeder.
	 */
	public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(LocalDate.class);
	
	private static final long serialVersionUID = 51004L;
	
	final private DateDayVector vector;
	
	public LocalDateArrowVectorFeeder(RootAllocator allocator, String name) {
		this.vector = new DateDayVector(name, allocator);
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
			// toEpochDay returns a long, and the int cast narrows it to the 32-bit day field that
			// DateDayVector stores. setSafe grows the buffers when position is past the current
			// capacity.
			this.vector.setSafe(position, (int) ((LocalDate) value).toEpochDay());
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
