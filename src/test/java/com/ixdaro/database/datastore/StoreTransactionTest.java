package com.ixdaro.database.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.api.description.impl.DatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.datastore.private_.impl.MultiVersionStore;
import com.ixdaro.database.datastore.private_.impl.StoreVersion;
import com.ixdaro.database.datastore.private_.query.impl.AQueryRunner;
import com.ixdaro.database.datastore.private_.query.impl.RecordQuery;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Transactions on a store, behind the licence check: the store is made from its structure as
 * DatastoreSchemaFactory makes it, and written, committed and rolled back as the transaction manager
 * and DatastoreSchemaBase do it.
 */
class StoreTransactionTest {

	@Test
	void transactionsAddUpdateRemoveCommitAndRollBackOverVersions() {
		final StoreFixture f = new StoreFixture(() -> DatastoreSchemaDescription.builder().withStore(StoreFixture.trade()).build());
		f.add("Trade", new Object[] {101, 1}, new Object[] {102, 2});
		final StoreVersion v1 = f.commit("Trade", () -> {});
		assertEquals(Map.of(101, List.of(101, 1), 102, List.of(102, 2)), f.read("Trade", v1));

		// 101 is updated, 102 removed and 103 added in one transaction
		f.add("Trade", new Object[] {101, 10}, new Object[] {103, 3});
		f.remove("Trade", new Object[] {102});
		final StoreVersion v2 = f.commit("Trade", () -> {});
		assertEquals(Map.of(101, List.of(101, 10), 103, List.of(103, 3)), f.read("Trade", v2));
		// the older version stays readable as it was
		assertEquals(Map.of(101, List.of(101, 1), 102, List.of(102, 2)), f.read("Trade", v1));

		// a rolled-back transaction leaves the store at its last version
		f.add("Trade", new Object[] {104, 4});
		f.remove("Trade", new Object[] {101});
		f.rollback();
		assertSame(v2, f.store("Trade").getMostRecentVersion());
		assertEquals(Map.of(101, List.of(101, 10), 103, List.of(103, 3)), f.read("Trade", v2));
	}

	@Test
	void removingSomeRecordsOfAKeylessStoreKeepsTheOthers() {
		final StoreFixture f = new StoreFixture(() -> DatastoreSchemaDescription.builder().withStore(
				StoreDescription.builder().withStoreName("Log")
						.withField("id", "int")
						.withField("qty", "int")
						.withoutKey()
						.build()).build());
		f.add("Log", new Object[] {1, 1}, new Object[] {2, 2}, new Object[] {3, 3});
		f.commit("Log", () -> {});

		removeWhere(f, "Log", BaseConditions.equal(FieldPath.of("id"), 2));
		assertEquals(Map.of(1, List.of(1, 1), 3, List.of(3, 3)), f.read("Log", f.commit("Log", () -> {})));
	}

	/**
	 * As TransactionManager.removeWhere (its query of all the store's fields, as DatastoreQueryHelper.getQuery
	 * compiles it) and DatastoreSchemaTransactionManager.deleteWhere, the context set as StoreFixture sets it.
	 */
	private static void removeWhere(final StoreFixture f, final String storeName, final ICondition condition) {
		final MultiVersionStore store = f.store(storeName);
		if (store.getTransactionContext() == null) {
			store.setTransactionContext(f);
		}
		final List<AliasedField> fields = store.getMetadata().getFieldNames().stream().map(AliasedField::fromFieldName).toList();
		store.getOrCreateTransaction().submitDeleteWhere(AQueryRunner.compile(f.queryMetadata,
				new RecordQuery(storeName, condition, fields, new RecordQuery.AutoDetectOuterReference(), 0)));
	}
}
