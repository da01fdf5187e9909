/*
 * Checks that each Arrow vector feeder, created from a plugin key, writes one Java value into its
 * Arrow vector and reads it back in the expected Arrow form. The registry is filled once, before
 * every test, with the Arrow contribution, and the feeder factory relies on it. The helper feedOne
 * creates the feeder, writes at row 0, fixes the value count and reads row 0 back.
 */
package com.ixdaro.tech.arrow.internal.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.tech.arrow.private_.contributions.ArrowRegistryContributor;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.core.api.registry.Registry;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.apache.arrow.vector.FieldVector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArrowVectorFeederTest {

	@BeforeAll
	static void fillRegistry() {
		Registry.initialize(List.of(new ArrowRegistryContributor()));
	}

	private static Object feedOne(final String type, final Object value) {
		final IArrowVectorFeeder feeder = IArrowVectorFeeder.create(type, "column");
		assertEquals(type, feeder.getType());
		// The value goes into row 0, the only row the vector is later told it holds.
		feeder.write(0, value);
		final FieldVector vector = feeder.getVector();
		// Arrow only counts slots below the value count as part of the vector, so the count is set
		// to 1 before getObject reads row 0.
		vector.setValueCount(1);
		return vector.getObject(0);
	}

	/**
	 * Turns a numeric type code into the plugin key the feeders are registered under.
	 */
	private static String key(final int type) {
		return ArrowVectorsUtil.getPluginKeyFrom(type);
	}

	@Test
	void eachRegisteredTypeIsFed() {
		assertEquals(true, feedOne(key(Types.TYPE_BOOLEAN), true));
		assertEquals(5, feedOne(key(Types.TYPE_INT), 5));
		assertEquals(6L, feedOne(key(Types.TYPE_LONG), 6L));
		assertEquals(1.5f, feedOne(key(Types.TYPE_FLOAT), 1.5f));
		assertEquals(2.5, feedOne(key(Types.TYPE_DOUBLE), 2.5));
		// A string column reads back as an Arrow text object rather than a String, so it is
		// compared through toString.
		assertEquals("abc", feedOne(key(Types.TYPE_STRING), "abc").toString());
		assertEquals(List.of(1, 2), feedOne(key(Types.TYPE_INT_ARRAY), ArrayVectorUtils.intVector(new int[] {1, 2})));
		assertEquals(List.of(3L), feedOne(key(Types.TYPE_LONG_ARRAY), ArrayVectorUtils.longVector(new long[] {3L})));
		assertEquals(List.of(1f), feedOne(key(Types.TYPE_FLOAT_ARRAY), ArrayVectorUtils.floatVector(new float[] {1f})));
		assertEquals(List.of(4.0), feedOne(key(Types.TYPE_DOUBLE_ARRAY), ArrayVectorUtils.doubleVector(new double[] {4.0})));
		// A local date is stored as a day count since the epoch, so the value read back is
		// compared as a number against toEpochDay.
		assertEquals(LocalDate.of(2020, 1, 2).toEpochDay(),
				((Number) feedOne(LocalDateArrowVectorFeeder.PLUGIN_KEY, LocalDate.of(2020, 1, 2))).longValue());
		assertInstanceOf(LocalDateTime.class,
				feedOne(LocalDateTimeArrowVectorFeeder.PLUGIN_KEY, LocalDateTime.of(2020, 1, 2, 3, 4)));
		// A zoned date-time is read back as a LocalDateTime, not as a ZonedDateTime.
		assertInstanceOf(LocalDateTime.class, feedOne(ZonedDateTimeArrowVectorFeeder.PLUGIN_KEY,
				ZonedDateTime.of(2020, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC)));
	}

	@Test
	void nullIsWrittenAsNull() {
		final IArrowVectorFeeder feeder = IArrowVectorFeeder.create(key(Types.TYPE_DOUBLE), "column");
		feeder.write(0, 1.0);
		// Writing null at row 1 must leave that slot marked null in the vector.
		feeder.write(1, null);
		feeder.getVector().setValueCount(2);
		assertTrue(feeder.getVector().isNull(1));
	}

	@Test
	void unknownTypeFallsBackToStrings() {
		// A key with no registered feeder falls back to the string feeder instead of failing.
		final IArrowVectorFeeder feeder = IArrowVectorFeeder.create("no-such-type", "column");
		assertInstanceOf(StringArrowVectorFeeder.class, feeder);
	}
}
