/*
 * Runs datastore queries through StoreFixture on a trade store. trades() describes the store: key
 * tradeId, an index on desk and two key modulo partitions. withTrades() adds four records and
 * commits them. The first test captures QueryCompiler's log messages at FINER to check which index
 * each plan uses. The second test reduces a dictionarized list query to distinct desks and sums
 * qty per desk with DatastoreAggregateQueryRunner.
 */
package com.ixdaro.database.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.DatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.datastore.private_.query.impl.DatastoreAggregateQueryRunner;
import com.ixdaro.database.datastore.private_.query.impl.DatastorePreparedAggregateQuery;
import com.ixdaro.database.datastore.private_.query.impl.DatastoreRecompilableAggregateQuery;
import com.ixdaro.database.datastore.private_.query.impl.QueryCompiler;
import com.ixdaro.database.datastore.private_.query.impl.RecordQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.DistinctCursorUtil;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.tech.aggregation.internal.element.impl.SingleFieldAggregatedElement;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * Queries behind the licence check: the stores are made as a datastore makes them, and the queries
 * are compiled and run by the datastore's own compiler and runners on their most recent versions.
 */
class DatastoreQueryTest {

	static IDatastoreSchemaDescription trades() {
		return DatastoreSchemaDescription.builder()
				.withStore(StoreDescription.builder().withStoreName("trade")
						.withField("tradeId", "int").asKeyField()
						.withField("desk", String.class)
						.withField("qty", "double")
						.withIndexOn("desk")
						.withKeyModuloPartitioning(2)
						.build())
				.build();
	}

	/** The trades of {@link #trades()}, committed. */
	private static StoreFixture withTrades() {
		// Records are (tradeId, desk, qty): desk A has 10 and 20, B has 5 and C has 7.
		final StoreFixture s = new StoreFixture(DatastoreQueryTest::trades);
		s.add("trade", new Object[] {1, "A", 10.0}, new Object[] {2, "A", 20.0}, new Object[] {3, "B", 5.0},
				new Object[] {4, "C", 7.0});
		s.commit("trade", () -> {});
		return s;
	}

	@Test
	void listAndKeyQueriesGoThroughTheIndexes() {
		final StoreFixture s = withTrades();
		// Collects every message the compiler logger publishes, in publish order.
		final List<String> plans = new ArrayList<>();
		final Logger compilerLog = Logger.getLogger(QueryCompiler.class.getName());
		final Handler handler = new Handler() {
			@Override public void publish(final LogRecord r) { plans.add(r.getMessage()); }
			@Override public void flush() {}
			@Override public void close() {}
		};
		// FINER is needed for plan messages to reach the handler. The finally block removes the
		// handler and resets the level to null, so the logger inherits its parent's level again.
		compilerLog.setLevel(Level.FINER);
		compilerLog.addHandler(handler);
		try {
			// desk = A and qty > 15 leave only tradeId 2. Its plan is the first message captured.
			assertEquals(List.of(List.of(2, "A", 20.0)), StoreFixture.rows(s.list(new RecordQuery("trade",
					BaseConditions.and(BaseConditions.equal(FieldPath.of("desk"), "A"),
							BaseConditions.greater(FieldPath.of("qty"), 15.0)),
					StoreFixture.fields("tradeId", "desk", "qty")), false)));
			assertTrue(plans.get(0).contains("Secondary index lookup on [desk]"), plans.get(0));
			// The first query's messages come before this one's, so the plan checked here is read
			// at index 2.
			assertEquals(List.of(List.of("B", 5.0)), StoreFixture.rows(s.list(new RecordQuery("trade",
					BaseConditions.equal(FieldPath.of("tradeId"), 3), StoreFixture.fields("desk", "qty")), false)));
			assertTrue(plans.get(2).contains("Unique index lookup on [tradeId]"), plans.get(2));
		} finally {
			compilerLog.removeHandler(handler);
			compilerLog.setLevel(null);
		}
	}

	@Test
	void distinctAndAggregateQueriesReduceTheMatchingRecords() {
		final StoreFixture s = withTrades();
		// Distinct, as DatastoreDistinctQueryRunner runs it: the list query with dictionarized values, then reduced.
		final RecordQuery desks = new RecordQuery("trade", BaseConditions.greaterOrEqual(FieldPath.of("qty"), 7.0),
				StoreFixture.fields("desk"));
		// The desk field's dictionary turns the dictionarized values of the list back into desk
		// strings.
		final IDictionary<?> deskDictionary = s.queryMetadata.getDictionaries().getStoreDictionaries("trade")
				.getDictionary(s.queryMetadata.getMetadata().getStoreMetadata("trade").getFieldIndex("desk"));
		// The second argument true asks for dictionarized values, which toDistinctRecordCursor
		// reduces to one record per desk.
		assertEquals(List.of(List.of("A"), List.of("C")), StoreFixture.rows(
				DistinctCursorUtil.toDistinctRecordCursor(s.list(desks, true), List.of(deskDictionary))));

		// desk IN (A, B) excludes C. The sums are A = 10+20 = 30.0 and B = 5.0.
		final AggregateQuery sumByDesk = AggregateQuery.builder().baseTable("trade")
				.condition(BaseConditions.in(FieldPath.of("desk"), "A", "B"))
				.aggregations(List.of(SingleFieldAggregatedElement.fromRegistry("qty.SUM", "qty", Types.TYPE_DOUBLE, "SUM")))
				.groupByFields(StoreFixture.fields("desk")).build();
		// The query is prepared against the fixture's query metadata, then run by the runner over
		// the fixture.
		final IAggregateCursor cursor = new DatastoreAggregateQueryRunner(s,
				new DatastoreRecompilableAggregateQuery(0, DatastorePreparedAggregateQuery.create(sumByDesk, s.queryMetadata)))
				.run().createCursor();
		final Map<Object, Object> sums = new TreeMap<>();
		while (cursor.next()) {
			sums.put(cursor.getPointReader().read(0), cursor.getAggregateReader().read(0));
		}
		assertEquals(Map.of("A", 30.0, "B", 5.0), sums);
	}
}
