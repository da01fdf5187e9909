package com.ixdaro.database.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.api.description.impl.DatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.FieldDescription;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IRecordSetBase;
import com.ixdaro.database.datastore.private_.impl.PartitionOperationUtil;
import com.ixdaro.database.datastore.private_.impl.StoreVersion;
import com.ixdaro.database.datastore.private_.structure.IStructureUpdatePlan;
import com.ixdaro.database.datastore.private_.structure.IUpdateActionVisitor;
import com.ixdaro.database.datastore.private_.structure.action.IAddReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.IAddStoresAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeFieldAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeIndexAction;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.IRebindTargetDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.IRebuildIndexDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.ISetIndexDictionariesConcurrentAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateFieldsAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateIndexesAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdatePartitioningAction;
import com.ixdaro.tech.core.api.exceptions.service.ConflictException;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A structural update behind the licence check: the structure is edited, frozen and planned as
 * DatastoreStructuralSchemaTransaction does it, and the records of the store are rewritten to the
 * new format as BaseRewriterVisitor does it for the plan's field actions.
 */
class StructuralUpdateTest {

	@Test
	void addingAFieldAndAStoreGivesANewStructureThatKeepsTheData() {
		final StoreFixture f = new StoreFixture(() -> DatastoreSchemaDescription.builder().withStore(StoreFixture.trade()).build());
		f.add("Trade", new Object[] {101, 1}, new Object[] {102, 2});
		final StoreVersion version = f.commit("Trade", () -> {});

		// as DatastoreStructuralSchemaTransaction: edit the current structure, freeze it, plan it
		final IInternalDatastoreSchemaUpdater updater = f.structure.edit();
		updater.addField("Trade", new FieldDescription("price", "double", false, 1.5));
		updater.addStore(StoreDescription.builder().withStoreName("Product").withField("id", "int").asKeyField().build());
		final IInternalDatastoreStructure next = updater.freeze();
		final IStructureUpdatePlan plan = updater.buildPlan();

		assertEquals(Set.of("Trade", "Product"), Set.copyOf(next.createSchemaMetadata().getStoreNames()));
		assertEquals(List.of("id", "qty", "price"), next.getStoreMetadata("Trade").getFieldNames());
		assertEquals(f.structure.getStoreId("Trade"), next.getStoreId("Trade"));
		assertEquals(List.of("id", "qty"), f.structure.getStoreMetadata("Trade").getFieldNames());

		// as BaseRewriterVisitor.visit(IUpdateFieldsAction): each record set spawned to the new format
		final List<IRecordSetBase> rewritten = new ArrayList<>();
		plan.accept(new FieldsActionVisitor() {
			@Override
			public void visit(final IUpdateFieldsAction action) {
				if (action.getStoreName().equals("Trade")) {
					for (final IInternalStorePartitionVersion p : IDatastoreView.collectPartitions(version.getMaxPartitionId(), version::getPartition)) {
						rewritten.add(PartitionOperationUtil.getRecordSetBase(p).spawnToNewFormat(
								action.getRecordFormat().get(),
								action.getAllocationSettings().get(),
								action.getChunkTransformations(),
								action.getInitializedFieldPredicate()));
					}
				}
			}
		});
		// the key dictionary of the new structure still reads the keys of the records
		final IWritableDictionary<?> ids = next.getFieldDictionary("Trade", "id").orElseThrow();
		final Map<Object, List<Object>> records = new HashMap<>();
		for (final IRecordSetBase recordSet : rewritten) {
			for (int row = 0; row < recordSet.size(); row++) {
				final IRecordReader r = recordSet.read(row);
				final Object id = ids.read(r.readInt(0));
				records.put(id, List.of(id, r.read(1), r.read(2)));
			}
		}
		assertEquals(Map.of(101, List.of(101, 1, 1.5), 102, List.of(102, 2, 1.5)), records);
	}

	@Test
	void conflictingOrLateChangesAreRefused() {
		final StoreFixture f = new StoreFixture(() -> DatastoreSchemaDescription.builder().withStore(StoreFixture.trade()).build());
		final IInternalDatastoreSchemaUpdater updater = f.structure.edit();
		assertThrows(ConflictException.class, () -> updater.addField("Trade", new FieldDescription("qty", "int")));
		assertEquals("Store already exists: Trade",
				assertThrows(ConflictException.class, () -> updater.addStore(StoreFixture.trade())).getMessage());
		updater.freeze();
		assertThrows(IllegalStateException.class, () -> updater.addField("Trade", new FieldDescription("price", "double")));
	}

	@Test
	void aTypeChangeWhoseTransformationGivesNullRewritesTheRecords() {
		final StoreFixture f = new StoreFixture(() -> DatastoreSchemaDescription.builder().withStore(StoreFixture.trade()).build());
		f.add("Trade", new Object[] {101, 1}, new Object[] {102, 2});
		final StoreVersion version = f.commit("Trade", () -> {});

		// qty becomes a string, and the transformation has no string for the quantity 2
		final IInternalDatastoreSchemaUpdater updater = f.structure.edit();
		updater.changeFieldType(new StoreField("Trade", "qty"), "string",
				(source, destination) -> destination.write(source.readInt() == 2 ? null : "q" + source.readInt()));
		final IInternalDatastoreStructure next = updater.freeze();
		final Map<Object, Object> quantities = new HashMap<>();
		updater.buildPlan().accept(new FieldsActionVisitor() {
			@Override
			public void visit(final IUpdateFieldsAction action) {
				for (final IInternalStorePartitionVersion p : IDatastoreView.collectPartitions(version.getMaxPartitionId(), version::getPartition)) {
					final IRecordSetBase recordSet = PartitionOperationUtil.getRecordSetBase(p).spawnToNewFormat(
							action.getRecordFormat().get(), action.getAllocationSettings().get(),
							action.getChunkTransformations(), action.getInitializedFieldPredicate());
					for (int row = 0; row < recordSet.size(); row++) {
						final IRecordReader r = recordSet.read(row);
						quantities.put(next.getFieldDictionary("Trade", "id").orElseThrow().read(r.readInt(0)), r.read(1));
					}
				}
			}
		});
		assertEquals(Set.of(101, 102), quantities.keySet());
		assertEquals("q1", quantities.get(101));
		assertNull(quantities.get(102));
	}

	/** A visitor of the plan's field actions only. */
	private abstract static class FieldsActionVisitor implements IUpdateActionVisitor {
		@Override public void visit(final IAddStoresAction a) { }
		@Override public void visit(final IUpdateIndexesAction a) { }
		@Override public void visit(final IInitializeIndexAction a) { }
		@Override public void visit(final IRebuildIndexDictionaryAction a) { }
		@Override public void visit(final IRebindTargetDictionaryAction a) { }
		@Override public void visit(final IAddReferenceAction a) { }
		@Override public void visit(final IInitializeReferenceAction a) { }
		@Override public void visit(final ISetIndexDictionariesConcurrentAction a) { }
		@Override public void visit(final IUpdatePartitioningAction a) { }
		@Override public void visit(final IInitializeFieldAction a) { }
	}
}
