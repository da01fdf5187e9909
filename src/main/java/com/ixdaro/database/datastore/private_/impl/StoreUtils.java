package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.IRecordSetView;
import com.ixdaro.database.datastore.private_.IStore;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.PartiallyKnownPartitioning;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;

import lombok.EqualsAndHashCode;
import lombok.ToString;

public class StoreUtils {

	/**
	 * Pairs a translated partitioning with the mapping from store field position to query field
	 * position that produced it. Lombok derives equality, hash code and string form from both
	 * fields.
	 */
	@EqualsAndHashCode
	@ToString
	public static class TranslationResult {
		private final IPartitioning partitioning;
		private final TIntIntMap mapping;

		public TranslationResult(
				final IPartitioning partitioning,
				final TIntIntMap mapping) {
			this.partitioning = partitioning;
			this.mapping = mapping;
		}

		/**
		 * @return the partitioning
		 */
		public IPartitioning getPartitioning() {
			return this.partitioning;
		}

		/**
		 * @return the mapping
		 */
		public TIntIntMap getMapping() {
			return this.mapping;
		}
	}

	private StoreUtils() {
		// private constructor to avoid instantiation
	}

	/**
	 * Counts the valid rows of every partition. The result is indexed by partition ID, and slots
	 * of absent partitions hold -1. For example, a max partition ID of 3 with partition 1 missing
	 * gives [n0, -1, n2, n3].
	 */
	public static int[] getPartitionSizes(IStore<?> store) {
		final ComputeUsedSizes[] tasks = new ComputeUsedSizes[store.getMaxPartitionId() + 1];
		for (int partitionId = 0; partitionId < tasks.length; partitionId++) {
			final IStorePartitionView partition = store.getPartition(partitionId);
			if (partition != null) {
				final IRecordSetView records = partition.getRecords();
				// create a task to count the valid rows of the partition in parallel
				final ComputeUsedSizes task = new ComputeUsedSizes(records);
				// Every task is submitted before any result is awaited, so the partitions count in
				// parallel instead of one after another.
				partition.submitTask(task);
				tasks[partitionId] = task;
			}
		}

		// collect the sizes once all tasks have been submitted; missing partitions keep -1
		final int[] partitionsSizes = new int[tasks.length];
		Arrays.fill(partitionsSizes, -1);
		int p = 0;
		for (final ComputeUsedSizes task : tasks) {
			try {
				if (task != null) {
					partitionsSizes[p] = task.get();
				}
			} catch (InterruptedException | ExecutionException e) {
				// Interruption and task failure are both rethrown unchecked, so a single failing
				// partition aborts the whole count.
				throw new IxdaRoRuntimeException(e);
			}
			p++;
		}

		return partitionsSizes;
	}

	/**
	 * Creates a map of dictionaries for the given entries.
	 *
	 * @param baseTable the table from which the fields are resolved
	 * @param fields the aliased fields whose dictionaries are collected, mapped by alias
	 * @param datastoreMetadata The schema metadata containing the dictionaries.
	 */
	public static Map<String, IDictionary<Object>> collectDictionaries(
			final String baseTable,
			final Collection<AliasedField> fields,
			final IDatastoreSchemaQueryMetadata datastoreMetadata) {

		// Fields whose store field has no dictionary are left out. An empty field collection gives
		// an empty map. If two fields share an alias, the later one wins.
		final Map<String, IDictionary<Object>> dictionaries = new HashMap<>();

		for (final AliasedField field : fields) {
			final StoreField storeField = SchemaHelper.resolve(datastoreMetadata.getMetadata(),
					new ReachableField(baseTable, field.getFieldPath()));
			final IDictionary<Object> dictionary = datastoreMetadata.getDictionaries().getDictionary(storeField);
			if (dictionary != null) {
				dictionaries.put(field.getAlias(), dictionary);
			}
		}

		return dictionaries;
	}

	/**
	 * Translate the partitioning of a store for a part of the underlying store.
	 *
	 * @param storeMetadata The underlying store metadata.
	 * @param fields        The fields to be kept in the view.
	 *
	 * @return The translated partitioning.
	 */
	public static TranslationResult translatePartitioning(IStoreMetadata storeMetadata, List<AliasedField> fields) {
		final IRecordFormat storeRecordFormat = storeMetadata.getStoreFormat().getRecordFormat();

		final IPartitioning storePartitioning = storeMetadata.getPartitioning();

		// An unpartitioned store needs no translation: its partitioning is returned as is, with an
		// empty mapping.
		if (storePartitioning.getPartitioningFields().length == 0) {
			return new TranslationResult(storePartitioning, QIntIntHashMap.EMPTY_MAP);
		} else {
			final TIntIntMap fieldMapping = new QIntIntHashMap(storePartitioning.getPartitioningFields().length);

			final TIntSet basePartitioningFields = new QIntSet(storePartitioning.getPartitioningFields(), -1);

			// Only fields with an empty path, meaning fields of the store itself rather than
			// fields reached through references, can carry partitioning.
			fields.stream().filter(f -> f.getFieldPath()
					.getPath()
					.asList()
					.isEmpty()).forEach(field -> {
						final String storeFieldName = field.getFieldPath().getField();
						final int storePosition = storeRecordFormat.getFieldIndex(storeFieldName);
						if (storePosition < 0) {
							throw new IllegalStateException(
									"Field " + storeFieldName + " not found in store " + storeMetadata.getName());
						}

						if (basePartitioningFields.contains(storePosition)) {
							// The mapping goes from store position to index in the query field
							// list. For example, partitioning on store positions {2, 5} with
							// fields [x@5, y@0, z@2] gives {5→0, 2→2}. Since indexOf is used,
							// equal fields map to their first index.
							final int queryPosition = fields.indexOf(field);
							fieldMapping.put(storePosition, queryPosition);
						}
					});

			final IPartitioning partitioning;
			// A full translation is possible only when every partitioning field is kept. Otherwise
			// the missing ones are hidden, which gives a partially known partitioning.
			if (fieldMapping.size() == basePartitioningFields.size()) {
				partitioning = storePartitioning.translate(fieldMapping);
			} else {
				final PartiallyKnownPartitioning hiddenPartitioning = storePartitioning.translateAndHide(fieldMapping);
				hiddenPartitioning.synchronizeWithOriginal();
				partitioning = hiddenPartitioning;
			}

			return new TranslationResult(partitioning, fieldMapping);
		}
	}

	/**
	 * Concurrent task to compute the used sizes of a store partition.
	 *
	 */
	private static class ComputeUsedSizes extends ForkJoinTask<Integer> {

		/** Class version ID for serialization */
		private static final long serialVersionUID = 1L;

		/** The number of valid rows that have been computed for this task */
		private int validRows = 0;

		/** The records on which to execute the task */
		private final IRecordSetView records;

		private ComputeUsedSizes(IRecordSetView records) {
			this.records = records;
		}

		@Override
		public Integer getRawResult() {
			return this.validRows;
		}

		@Override
		protected void setRawResult(Integer value) {
			// The result is held only in validRows, written by exec. Completing the task with an
			// explicit value is rejected.
			throw new IllegalStateException("This method should never be called.");
		}

		@Override
		protected boolean exec() {
			final IRecordSetView records = this.records;
			this.validRows = records.computeNumValidRows();

			return true;
		}
	}
}
