/*
 * Checks that dictionaries built by DictionaryFactory give dense positions in first-map order,
 * find values again and read them back. Both single-type dictionaries (strings, ints, objects,
 * nullable strings) and fixed-length int-array point dictionaries in row and columnar layout are
 * covered, along with a wrapper that permutes point coordinates. Other tests check that four
 * threads mapping the same values agree on one position per value, and that compressing an int
 * single dictionary or a point dictionary adds no task to a merged task set.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;

import java.util.List;

import org.junit.jupiter.api.Test;

class DictionaryFactoryTest {

	/**
	 * JUnit Jupiter creates a new test instance for each test method by default, so each test
	 * starts from a fresh factory.
	 */
	private final DictionaryFactory factory = new DictionaryFactory();

	@Test
	@SuppressWarnings("unchecked")
	void singleDictionariesGiveStablePositionsAndGrow() {
		// createSingle returns a wildcard-typed dictionary, as the ints case below shows, so a
		// cast is needed before String values can be passed to map.
		final IWritableDictionary<String> strings =
				(IWritableDictionary<String>) this.factory.createSingle(FieldType.ofString(""), null);
		// A value seen for the first time takes the next free position, so the i-th distinct value
		// "v" + i must land at position i.
		for (int i = 0; i < 1000; i++) {
			assertEquals(i, strings.map("v" + i));
		}
		assertEquals(1000, strings.size());
		// Mapping a value that is already present returns its existing position instead of adding
		// an entry.
		assertEquals(17, strings.map("v17"));
		assertEquals("v999", strings.read(999));
		// getPosition only looks the value up: an absent value gives -1 and nothing is inserted.
		assertEquals(-1, strings.getPosition("absent"));

		final IWritableDictionary<?> ints = this.factory.createSingle(FieldType.ofInt(0), null);
		// 42 is mapped first and gets 0, then -3 gets 1. A negative int is stored and read back
		// unchanged.
		assertEquals(0, ints.mapInt(42));
		assertEquals(1, ints.mapInt(-3));
		assertEquals(-3, ints.readInt(1));
		assertEquals(0, ints.getIntPosition(42));
	}

	/** The datastore merges each dictionary's compression tasks: a Christmas or a bucketed point dictionary has none. */
	@Test
	void compressedDictionariesMergeNoTask() {
		// A one-element array serves as the counter because the lambda below can only capture
		// effectively final variables.
		final int[] tasks = {0};
		for (final IWritableDictionary<?> dictionary : List.of(this.factory.createSingle(FieldType.ofInt(0), null),
				this.factory.createPointDictionary(false, 2))) {
			// Each dictionary's compression result is merged into an empty task set, and the
			// lambda counts one for each task on any node.
			TasksPerNumaNode.empty().merge(dictionary.compress(false)).forEachTask((node, task) -> tasks[0]++);
		}
		assertEquals(0, tasks[0]);
	}

	@Test
	@SuppressWarnings("unchecked")
	void concurrentMappingsAgreeOnPositions() throws InterruptedException {
		// With an object field type, the values mapped below are boxed Longs.
		final IWritableDictionary<Object> objects =
				(IWritableDictionary<Object>) this.factory.createSingle(FieldType.ofObject(0L), null);
		final Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			// Every thread maps the same values 0..4999, so each value is mapped four times
			// concurrently. A size of 5000 rather than 20000 shows that duplicates resolved to one
			// position.
			threads[t] = new Thread(() -> {
				for (long v = 0; v < 5000; v++) {
					objects.map(v);
				}
			});
			threads[t].start();
		}
		// join makes every thread's mappings finish and become visible before size and reads are
		// checked.
		for (final Thread thread : threads) {
			thread.join();
		}
		assertEquals(5000, objects.size());
		for (long v = 0; v < 5000; v++) {
			// Thread interleaving decides which position each value gets, so the test checks only
			// that each value's position reads back that same value.
			assertEquals(v, objects.read(objects.getPosition(v)));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void nullableDictionaryMapsNull() {
		// setNullable makes null a value that can be mapped in this string dictionary.
		final IWritableDictionary<Object> dictionary = (IWritableDictionary<Object>) this.factory
				.createSingle(FieldType.setNullable(FieldType.ofString("")), null);
		// null takes a position like any other value, and the next new value "a" gets the position
		// right after it.
		final int nullPosition = dictionary.map(null);
		assertEquals(nullPosition, dictionary.getPosition(null));
		assertNull(dictionary.read(nullPosition));
		assertEquals(nullPosition + 1, dictionary.map("a"));
	}

	@Test
	void pointDictionaryFindsItsPoints() {
		// false selects the non-columnar layout and 3 the point length. The cast exposes
		// mapWithFlags.
		final IFixedLengthIntegerArrayDictionary points =
				(IFixedLengthIntegerArrayDictionary) this.factory.createPointDictionary(false, 3);
		// The first coordinate i makes all 5000 points distinct, so point i sits at position i.
		for (int i = 0; i < 5000; i++) {
			points.map(new int[] {i, i % 7, -i});
		}
		assertEquals(5000, points.size());
		assertEquals(1234, points.getPosition(new int[] {1234, 1234 % 7, -1234}));
		assertEquals(-1, points.getPosition(new int[] {1, 2, 3}));
		assertArrayEquals(new int[] {4999, 4999 % 7, -4999}, points.read(4999));
		// {12, 5, -12} equals the point stored at i = 12, since 12 % 7 = 5. mapWithFlags therefore
		// returns its existing position 12 with COPIED_POINT_FLAG ORed in.
		assertEquals(12 | AFixedLengthIntegerArrayDictionary.COPIED_POINT_FLAG,
				points.mapWithFlags(new int[] {12, 5, -12}));

		// true selects the columnar layout with two coordinates per point. Positions still follow
		// insertion order.
		final IFixedLengthIntegerArrayDictionary columnar =
				(IFixedLengthIntegerArrayDictionary) this.factory.createPointDictionary(true, 2);
		for (int i = 0; i < 3000; i++) {
			assertEquals(i, columnar.map(new int[] {i, -i}));
		}
		assertEquals(2999, columnar.getPosition(new int[] {2999, -2999}));
		assertArrayEquals(new int[] {7, -7}, columnar.read(7));

		// With permutation {2, 0, 1}, coordinate i of a stored point appears at index perm[i] in
		// the wrapper. Stored point 8 is {8, 1, -8}, so 8 moves to index 2, 1 to index 0 and -8 to
		// index 1, giving {1, -8, 8}.
		final IWritableDictionary<int[]> permuted =
				DictionaryFactory.wrapDicRecursively(points, new int[] {2, 0, 1});
		assertEquals(8, permuted.getPosition(new int[] {1, -8, 8}));
		assertArrayEquals(new int[] {1, -8, 8}, permuted.read(8));
	}
}
