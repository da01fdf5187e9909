/*
 * Checks the fluent query builders of AInternalQueryManager against a two-table schema in which
 * trades joins counterparties under the name cp. It also checks a point aggregator on a small
 * block of rows. The builders resolve field paths, including joined ones such as cp.name, against
 * the schema the manager gives. They generate aliases when none are given. They reject unknown
 * fields, duplicate aliases, negative limits, and key lookups on tables without key fields.
 * TestQueryManager supplies only the schema, and its prepare and recompile methods throw, so no
 * query is run. The last test groups three rows on one coordinate through JitPointAggregator into
 * a PointAggregateStore.
 */
package com.ixdaro.database.internal.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.internal.schema.TableJoin;
import com.ixdaro.tech.aggregation.internal.element.impl.SingleFieldAggregatedElement;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.impl.RetrievalResultTracker;
import com.ixdaro.tech.aggregation.private_.contributions.AggregationRegistryContributor;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.private_.contributions.ChunksRegistryContributor;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionaryWithHash;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class QueryBuildersTest {

	/** Trades (key: id, version) join their counterparty (no key). */
	private static final IDatabaseSchema SCHEMA = new IDatabaseSchema() {
		@Override
		public Collection<? extends IDataTable> getTables() {
			// Every field is INTEGER (see field). trades has the two key fields id and version,
			// while counterparties has none, which getByKeyNeedsKeyFields relies on.
			return List.of(table("trades", List.of("id", "version"), "id", "version", "cpId"), table("counterparties", List.of(), "cpId", "name"));
		}

		@Override
		public Collection<? extends ITableJoin> getJoins() {
			// The join named cp matches trades.cpId to counterparties.cpId, so the path cp.name
			// reaches the name field of counterparties.
			return List.of(new TableJoin("trades", "counterparties", "cp", Set.of(new ITableJoin.FieldMapping("cpId", "cpId"))));
		}

		@Override
		public DatabaseId getDatabaseId() {
			return DatabaseId.create("test");
		}

		@Override
		public boolean hasExternalTable() {
			return false;
		}
	};

	/**
	 * The only schema this manager gives is SCHEMA, so every table and field named in the tests is
	 * checked against it.
	 */
	private final AInternalQueryManager manager = new TestQueryManager();

	@Test
	void buildersGiveTheQueriesTheRunnersTake() {
		final var cpName = AliasedField.create("cp", FieldPath.of("cp", "name"));
		// The builder chain must equal a ListQuery built directly from the same table, condition,
		// fields, limit and tags, so the builders add or change nothing.
		final ListQuery list = this.manager.listQuery()
				.forTable("trades")
				.withCondition(BaseConditions.equal(FieldPath.of("id"), 7))
				.withAliasedFields(List.of(AliasedField.fromFieldName("id"), cpName))
				.withResultsLimit(10)
				.withQueryTags(Map.of("query.category", "feeding"))
				.toQuery();
		assertEquals(
				ListQuery.builder().baseTable("trades").condition(BaseConditions.equal(FieldPath.of("id"), 7))
						.fields(List.of(AliasedField.fromFieldName("id"), cpName)).limit(10)
						.queryTags(Map.of("query.category", "feeding")).build(),
				list);

		final DistinctQuery distinct = this.manager.distinctQuery()
				.forTable("trades").withoutCondition().withFieldsWithoutAlias(List.of(FieldPath.of("cp", "name"))).toQuery();
		assertEquals(List.of(AliasedField.create("name_0", FieldPath.of("cp", "name"))), distinct.getFields());

		// selectingAllTableFields takes the table's fields in declared order, each aliased by its
		// own name.
		final GetByKeyQuery byKey = this.manager.getByKeyQuery().forTable("trades").selectingAllTableFields().toQuery();
		assertEquals(List.of("id", "version", "cpId"), byKey.getFields().stream().map(AliasedField::getAlias).toList());
	}

	@Test
	void unknownFieldIsRefused() {
		// The partly built query is kept outside assertThrows, so only the failing step runs
		// inside it.
		final var listFields = this.manager.listQuery().forTable("trades").withoutCondition();
		// price is not a field of trades.
		assertThrows(NotFoundException.class, () -> listFields.withAliasedFields(List.of(AliasedField.fromFieldName("price"))));
		final var aggregate = this.manager.aggregateQuery().forTable("trades").withoutCondition().aggregate(List.of());
		// cp leads to counterparties, which has no price either, so grouping by cp.price is
		// refused.
		assertThrows(NotFoundException.class, () -> aggregate.groupBy(List.of(AliasedField.create("x", FieldPath.of("cp", "price")))));
	}

	@Test
	void getByKeyNeedsKeyFields() {
		// counterparties declares no key fields, so a get-by-key query on it is refused as soon as
		// the table is chosen.
		assertThrows(IllegalArgumentException.class, () -> this.manager.getByKeyQuery().forTable("counterparties"));
		// A key with fewer values than key fields is refused when the query runs.
		assertThrows(IllegalArgumentException.class, () -> QueryUtil.ensureKeySize(1, 2));
	}

	@Test
	void duplicateAliasesAndNegativeLimitsAreRefused() {
		final var fields = this.manager.listQuery().forTable("trades").withoutCondition();
		// Both entries would carry the alias id, one for field id and one for field version, so
		// the field list is refused.
		assertThrows(IllegalArgumentException.class,
				() -> fields.withAliasedFields(List.of(AliasedField.fromFieldName("id"), AliasedField.create("id", FieldPath.of("version")))).toQuery());
		// A limit of -1 is refused when the distinct query is built.
		assertThrows(IllegalArgumentException.class,
				() -> this.manager.distinctQuery().forTable("trades").withoutCondition()
						.withAliasedFields(List.of(AliasedField.fromFieldName("id"))).withResultsLimit(-1).toQuery());
	}

	/**
	 * Builds a table with the given key field names whose fields, made by field, are all INTEGER.
	 */
	private static IDataTable table(final String name, final List<String> keys, final String... fields) {
		return new IDataTable() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public List<String> getKeyFieldNames() {
				return keys;
			}

			@Override
			public List<? extends IDataTableField> getFields() {
				// A new list of field objects is built on each call.
				return java.util.Arrays.stream(fields).map(QueryBuildersTest::field).toList();
			}
		};
	}

	private static IDataTableField field(final String name) {
		return new IDataTableField() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public IFieldType getType() {
				return StandardTypes.INTEGER;
			}
		};
	}

	/** A manager over the test schema; preparing queries is the databases' part, not tested here. */
	private static final class TestQueryManager extends AInternalQueryManager {

		@Override
		protected IDatabaseSchema getDatabaseSchema() {
			return SCHEMA;
		}

		@Override
		public IRecompilableGetByKeyQuery prepare(final GetByKeyQuery query) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IRecompilableListQuery prepare(final InternalListQuery query) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IRecompilableDistinctQuery prepare(final DistinctQuery query) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IRecompilableAggregateQuery prepare(final AggregateQuery query) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IInternalPreparedGetByKeyQuery recompile(final IInternalPreparedGetByKeyQuery query) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IInternalPreparedListQuery recompile(final IInternalPreparedListQuery query) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IInternalPreparedDistinctQuery recompile(final IInternalPreparedDistinctQuery query) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IPreparedAggregateQuery recompile(final IPreparedAggregateQuery query) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean supportCustomQueryPartitioning(final String partitionName) {
			return false;
		}

		@Override
		public int getSchemaVersion() {
			return 0;
		}
	}

	@Test
	void pointAggregatorGroupsOnFewerCoordinatesThanTheRows() {
		// The registry is initialized with the aggregation and chunk contributors before
		// SingleFieldAggregatedElement.fromRegistry looks up SUM.
		Registry.initialize(List.of(new AggregationRegistryContributor(), new ChunksRegistryContributor()));
		// Rows (a, b, qty) aggregated on b alone: b is coordinate 1 of the source points.
		final PointIndexedRecordBlock rows = new PointIndexedRecordBlock(new RecordFormat(new String[] {"a", "b", "qty"},
				Types.dictionarize(Types.TYPE_INT), Types.dictionarize(Types.TYPE_INT), Types.TYPE_INT), 2, Map.of(), Map.of(), 4);
		// Each row is (a, b, qty). b is 5 in the first two rows and 6 in the third, so grouping on
		// b gives two points with sums 1 + 2 = 3 and 4.
		final int[][] values = {{0, 5, 1}, {1, 5, 2}, {0, 6, 4}};
		for (int r = 0; r < values.length; r++) {
			for (int f = 0; f < 3; f++) {
				rows.writeInt(r, f, values[r][f]);
			}
			// Each row is closed with writeComplete only after all three of its fields are
			// written.
			rows.writeComplete(r);
		}
		// The store keeps one SUM of qty per point, and the tracker sets no retrieval limit.
		final PointAggregateStore store = new PointAggregateStore(new IntegerArrayDictionaryWithHash(1), new AggregateStore(
				List.of(SingleFieldAggregatedElement.fromRegistry("qty.SUM", "qty", Types.TYPE_INT, "SUM")), false),
				RetrievalResultTracker.withoutLimits());
		// The coordinate array {1} selects b, and aggregateRows(0, values.length) covers all three
		// rows.
		new JitPointAggregator(rows, store, new int[] {1}).aggregateRows(0, values.length);
		assertEquals(2, store.getPoints().size());
		// Point 0 is b = 5 with sum 3 and point 1 is b = 6 with sum 4. Sums are read through
		// Number, so the check does not depend on the stored numeric type.
		assertEquals(List.of(3L, 4L), List.of(((Number) store.getAggregates().read(0, 0)).longValue(),
				((Number) store.getAggregates().read(1, 0)).longValue()));
	}
}
