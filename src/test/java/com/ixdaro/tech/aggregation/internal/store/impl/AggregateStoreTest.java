/*
 * Checks the aggregate store with four registered measures, fed from a record block bound as its
 * source and then combined with a second store. The measures are a SUM of price, a COUNT of
 * contributors, and the MIN and MAX of a nullable qty. The registry must be initialized before
 * fromRegistry resolves the function names, which is why the measures are built in the BeforeAll
 * method. A second test checks that the retrieval tracker refuses points past its limit.
 */
package com.ixdaro.tech.aggregation.internal.store.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.tech.aggregation.internal.element.impl.SingleFieldAggregatedElement;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.aggregation.internal.tracker.impl.RetrievalResultTracker;
import com.ixdaro.tech.aggregation.private_.contributions.AggregationRegistryContributor;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.records.internal.block.RecordBlock;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AggregateStoreTest {

	private static List<SingleFieldAggregatedElement> measures;

	@BeforeAll
	static void registerFunctions() {
		Registry.initialize(List.of(new AggregationRegistryContributor()));
		measures = List.of(
				SingleFieldAggregatedElement.fromRegistry("price.SUM", "price", Types.TYPE_DOUBLE, "SUM"),
				SingleFieldAggregatedElement.fromRegistry("contributors.COUNT", "contributors", Types.TYPE_LONG, "COUNT"),
				SingleFieldAggregatedElement.fromRegistry("qty.MIN", "qty", Types.TYPE_INT, "MIN"),
				SingleFieldAggregatedElement.fromRegistry("qty.MAX", "qty", Types.TYPE_INT, "MAX"));
	}

	private static RecordBlock rows(final Object[]... tuples) {
		// The price and qty columns carry the prefixed names, and qty is the only column whose
		// type is nullable.
		final RecordBlock block = new RecordBlock(new RecordFormat(
				new String[] {"id", "PrefixAliasForAggregatedField_price", "PrefixAliasForAggregatedField_qty"},
				Types.TYPE_INT, Types.TYPE_DOUBLE, Types.TYPE_INT_NULLABLE));
		for (int r = 0; r < tuples.length; r++) {
			for (int f = 0; f < 3; f++) {
				// Writes exactly three cells per tuple, so every tuple must supply id, price and
				// qty in that order.
				block.write(r, f, tuples[r][f]);
			}
		}
		return block;
	}

	@Test
	void registeredFunctionsAggregateRowsAndStores() {
		final AggregateStore store = new AggregateStore(measures, false);
		final IAggregateStoreBinding binding = store.bindSource(
				rows(new Object[] {1, 1.5, 4}, new Object[] {2, 2.0, 9}, new Object[] {3, 7.0, null}));
		// Store row 0 takes source row 0 and then folds in row 1: price 1.5 + 2.0 = 3.5, count 2,
		// min 4, max 9. Store row 1 takes row 2 alone.
		binding.copy(0, 0);
		binding.aggregate(1, 0);
		binding.copy(2, 1);
		assertEquals(3.5, store.read(0, 0));
		assertEquals(2L, store.read(0, 1));
		assertEquals(4, store.read(0, 2));
		assertEquals(9, store.read(0, 3));
		assertEquals(1L, store.read(1, 1));
		// Row 2 has a null qty, so the MIN slot of store row 1 stays null while its COUNT is still
		// 1.
		assertNull(store.read(1, 2), "a null source leaves no aggregate");

		final AggregateStore other = new AggregateStore(measures, false);
		other.bindSource(rows(new Object[] {4, 0.5, 1})).copy(0, 0);
		// The {{1}} map sends other's row 0 into row 1: price 7.0 + 0.5 = 7.5, count 1 + 1 = 2,
		// and min 1 takes the place of the null. Row 0 stays at 3.5.
		final IAggregateStore combined = store.combineWith(
				new IAggregateStore[] {other}, new int[][] {{1}}, store.getColumnNames(), 2, true);
		assertEquals(3.5, combined.read(0, 0));
		assertEquals(7.5, combined.read(1, 0));
		assertEquals(2L, combined.read(1, 1));
		assertEquals(1, combined.read(1, 2));
	}

	@Test
	void trackerRefusesMorePointsThanItsLimit() {
		final RetrievalResultTracker tracker = new RetrievalResultTracker(3, 0);
		tracker.contribute(2);
		tracker.contributeWithTotal(3);
		// Contributions of 2 and then 3 reach the limit of 3, so a tracker spawned at that count
		// fails on one more point.
		assertThrows(IllegalStateException.class, () -> tracker.spawnWithCurrentCount().contribute(1));
	}
}
