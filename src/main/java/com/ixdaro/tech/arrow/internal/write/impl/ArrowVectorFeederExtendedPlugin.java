/*
 * Registers a fixed table of thirteen feeder classes, each under its class's static PLUGIN_KEY
 * together with a short description. For the feeders whose code is shown, PLUGIN_KEY is also what
 * getType returns, so the key a class is registered under matches the type its instances report.
 * Keys derive from element type or Java class, keeping scalar and array feeders of one element
 * type apart.
 */
package com.ixdaro.tech.arrow.internal.write.impl;

import com.ixdaro.tech.arrow.internal.write.BooleanArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.DoubleArrayArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.DoubleArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.FloatArrayArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.FloatArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.IArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.IntegerArrayArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.IntegerArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.LocalDateArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.LocalDateTimeArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.LongArrayArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.LongArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.StringArrowVectorFeeder;
import com.ixdaro.tech.arrow.internal.write.ZonedDateTimeArrowVectorFeeder;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * The extended plugin for {@link IArrowVectorFeeder}.
 *
 */
public class ArrowVectorFeederExtendedPlugin extends ExtendedPlugin<IArrowVectorFeeder> {
	
	/**
	 * All registrations happen in the constructor, so the set of feeders is fixed once the plugin
	 * instance exists.
	 */
	public ArrowVectorFeederExtendedPlugin() {
		super();
		this.add(BooleanArrowVectorFeeder.PLUGIN_KEY, "Feeder for boolean vectors", BooleanArrowVectorFeeder.class);
		this.add(DoubleArrayArrowVectorFeeder.PLUGIN_KEY, "Feeder for double[] vectors", DoubleArrayArrowVectorFeeder.class);
		this.add(DoubleArrowVectorFeeder.PLUGIN_KEY, "Feeder for double vectors", DoubleArrowVectorFeeder.class);
		this.add(FloatArrayArrowVectorFeeder.PLUGIN_KEY, "Feeder for float[] vectors", FloatArrayArrowVectorFeeder.class);
		this.add(FloatArrowVectorFeeder.PLUGIN_KEY, "Feeder for float vectors", FloatArrowVectorFeeder.class);
		this.add(IntegerArrayArrowVectorFeeder.PLUGIN_KEY, "Feeder for int[] vectors", IntegerArrayArrowVectorFeeder.class);
		this.add(IntegerArrowVectorFeeder.PLUGIN_KEY, "Feeder for int vectors", IntegerArrowVectorFeeder.class);
		// The three date and time feeders are keyed by Java class rather than by a Types constant.
		this.add(LocalDateArrowVectorFeeder.PLUGIN_KEY, "Feeder for vectors of local dates", LocalDateArrowVectorFeeder.class);
		this.add(LocalDateTimeArrowVectorFeeder.PLUGIN_KEY, "Feeder for vectors of local datetimes.", LocalDateTimeArrowVectorFeeder.class);
		this.add(LongArrayArrowVectorFeeder.PLUGIN_KEY, "Feeder for long[] vectors.", LongArrayArrowVectorFeeder.class);
		this.add(LongArrowVectorFeeder.PLUGIN_KEY, "Feeder for long vectors.", LongArrowVectorFeeder.class);
		this.add(StringArrowVectorFeeder.PLUGIN_KEY, "Feeder for string vectors.", StringArrowVectorFeeder.class);
		// Shares TimeStampSecVector with the LocalDateTime feeder but is kept apart by its
		// class-based key.
		this.add(ZonedDateTimeArrowVectorFeeder.PLUGIN_KEY, "Feeder for vectors of zoned datetimes.", ZonedDateTimeArrowVectorFeeder.class);
	}

}
