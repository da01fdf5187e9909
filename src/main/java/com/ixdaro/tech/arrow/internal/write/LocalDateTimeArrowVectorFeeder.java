/*
 * Writes LocalDateTime values into an Arrow TimeStampSecVector as whole seconds since the epoch.
 * The local date-time is read as if it were UTC, and a null value marks the slot as null.
 */
package com.ixdaro.tech.arrow.internal.write;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.TimeStampSecVector;

public class LocalDateTimeArrowVectorFeeder implements IArrowVectorFeeder {

	/**
	 * The key is built from the LocalDateTime class, so it differs from the ZonedDateTime feeder's
	 * key even though both use the same vector type.
	 */
	public static final String PLUGIN_KEY = ArrowVectorsUtil.getPluginKeyFrom(LocalDateTime.class);

	private static final long serialVersionUID = 51004L;

	final private TimeStampSecVector vector;

	public LocalDateTimeArrowVectorFeeder(RootAllocator rootAllocator, String name) {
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
			// Treating the value as UTC means a value 1 minute 5 seconds after the epoch becomes
			// 65. getEpochSecond drops any fraction of a second.
			this.vector.setSafe(position, ((LocalDateTime) value).toInstant(ZoneOffset.UTC).getEpochSecond());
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
