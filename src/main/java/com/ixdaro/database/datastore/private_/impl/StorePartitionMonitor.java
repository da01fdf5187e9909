/*
 * Exposes a store partition over JMX. It reports row counts, the partitioned-by-value fields, a
 * memory statistic tree, and one child monitor per unique and secondary index. The partition is
 * held through a weak reference, and each accessor reaches it via getPartition, which throws
 * IllegalStateException once the partition is collected or has no most recent version. The
 * dictionaries turn encoded values back into readable values, and the store metadata supplies
 * field names. The static join helpers gather child statistics under a named node and skip null
 * children.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.IMultiVersionRecordSet;
import com.ixdaro.database.datastore.private_.IMultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.IRecordSetVersion;
import com.ixdaro.database.datastore.private_.IStorePartitionContent;
import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.observability.api.memory.IMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.attributes.IntegerStatisticAttribute;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MBean for an {@link IMultiVersionStorePartition}.
 *
 */
public class StorePartitionMonitor {

	/** The partition to monitor. */
	protected final WeakReference<IMultiVersionStorePartition> partition;
	/**
	 * List of the dictionaries of the fields indexed by this index so we can undictionarize the
	 * prefix.
	 */
	protected final IDictionaryProvider dictionaries;
	/** The metadata of the store. */
	protected final IStoreMetadata storeMetadata;

	public StorePartitionMonitor(
			final IMultiVersionStorePartition partition,
			final IDictionaryProvider dictionaries,
			final IStoreMetadata store) {
		// A weak reference does not keep the partition reachable, so the monitor cannot hold it in
		// memory by itself.
		this.partition = new WeakReference<>(partition);
		this.dictionaries = dictionaries;
		this.storeMetadata = store;
	}

	/** @return the partition being monitored */
	protected IMultiVersionStorePartition getPartition() {
		final IMultiVersionStorePartition p = this.partition.get();
		verifyNotDropped(p);
		return p;
	}

	/**
	 * Verify that the passed partition is neither null nor dropped and throws an exception otherwise.
	 *
	 * @param p the partition to verify
	 * @throws IllegalStateException If the partition is null or has no most recent version
	 */
	protected void verifyNotDropped(IMultiVersionStorePartition p) throws IllegalStateException {
		// A null result means the partition was garbage collected; a missing most recent version
		// is treated as dropped.
		if (p != null && p.getMostRecentVersion() != null) {
			return;
		}
		throw new IllegalStateException(
				"The partition has been dropped. Suggestion: Try refreshing the parent mbean!");
	}

	@JmxAttribute(desc = "The number of rows in the partition (some possibly null/empty or only existing in released/discarded versions).")
	public int getMaxRowId() {
		final StorePartitionBase base = getPartition().getBase();
		// The size counts every row slot of the most recent version, including slots that hold no
		// live record.
		return base.getContent().getRecords().getMostRecentVersion().size();
	}

	@JmxOperation(desc = "The number of actually used rows in the latest version of the partition. Slower to compute than the max row id.", params = {})
	public int getSize() {
		final StorePartitionBase base = getPartition().getBase();
		final IRecordSetVersion records = base.getContent().getRecords().getMostRecentVersion();

		final int maxRows = records.size();
		int count = 0;
		// Scans every slot, so the cost grows with the max row id. For example, a size of 5 where
		// rows 1 and 3 do not exist gives 3.
		for (int row = 0; row < maxRows; row++) {
			if (records.exists(row)) {
				count += 1;
			}
		}
		return count;
	}

	@JmxAttribute(desc = "Partitioned by Value fields")
	public String[] getPartitionedByValue() {
		final TIntIntMap valuesByField =
				getPartition().getBase().getContent().getRecords().getPartitionedByValueMap();

		final IRecordFormat rf = this.storeMetadata.getStoreFormat().getRecordFormat();
		final IDictionaryProvider dictionaries = this.dictionaries;
		final List<String> partitionedByValueEntries = new ArrayList<>(valuesByField.size());

		// Each entry reads "fieldName : decodedValue", using the dictionary of that field
		// position. Returning true makes the Trove iteration continue to the next entry.
		valuesByField.forEachEntry(
				(field, value) -> {
					partitionedByValueEntries.add(
							rf.getFieldName(field) + " : " + dictionaries.getDictionary(field).read(value));
					return true;
				});
		return partitionedByValueEntries.toArray(new String[0]);
	}

	/**
	 * @param fieldIndexes the field indexes
	 * @return the names of the fields
	 */
	protected String getFieldNames(final int[] fieldIndexes) {
		// Wraps the positions in a TIntArrayList for the metadata lookup; the order of the names
		// follows the order of the positions.
		return this.storeMetadata.getFieldNames(new TIntArrayList(fieldIndexes));
	}

	public IMemoryStatistic getMemoryStatistic() {
		StorePartitionBase base = getPartition().getBase();
		AMemoryStatistic ownedReferencesOffHeadStatistic =
				join(
						"ownedReferences",
						StorePartitionMonitor.class,
						base.getReferences());

		// The key index is optional; when it is absent this is null, and join skips null children.
		AMemoryStatistic keyIndexStatistics =
				
						base.content.getKeyIndex().map(IInternalMemoryMonitored::getMemoryStatistic).orElse(null);

		// The other unique indexes exclude the key index, so the key index is not counted twice.
		AMemoryStatistic uniqueIndicesOffHeadStatistic =
				join("uniqueIndices", StorePartitionMonitor.class, base.content.getOtherUniqueIndexes());
		AMemoryStatistic secondaryIndicesOffHeadStatistic =
				join("secondaryIndices", StorePartitionMonitor.class, List.of(base.content.getSecondaryIndexes()));

		AMemoryStatistic joinedStats =
				join(
						"referencesAndIndices",
						StorePartitionMonitor.class,
						ownedReferencesOffHeadStatistic,
						keyIndexStatistics,
						uniqueIndicesOffHeadStatistic,
						secondaryIndicesOffHeadStatistic);


		IMultiVersionRecordSet records = base.content.getRecords();
		// Only a columnar record set adds its base statistic. The result is then wrapped in a node
		// named "partition_<id>" that carries a partitionId attribute; for any other record set,
		// the returned node stays "referencesAndIndices" with no record memory.
		if (records instanceof MultiVersionColumnarRecordSet vsSet) {
			joinedStats = join("partition_"+getPartition().getPartitionId(), StorePartitionMonitor.class, joinedStats, vsSet.getBase().getMemoryStatistic());
			joinedStats.getAttributes().put("partitionId", new IntegerStatisticAttribute(getPartition().getPartitionId()));
		}


		return joinedStats;
	}

	public static AMemoryStatistic join(
			String name, Class<?> creatorClass, AMemoryStatistic... array) {
		DefaultMemoryStatistic.Builder builder = new DefaultMemoryStatistic.Builder();
		for (AMemoryStatistic element : array) {
			// Null children are skipped, so an absent key index statistic leaves no empty entry.
			if (element != null) {
				builder.withChild(element);
			}
		}
		return builder.withName(name).withCreatorClasses(creatorClass).build();
	}

	public static <U extends IInternalMemoryMonitored> AMemoryStatistic join(
			String name, Class<?> creatorClass, List<U> list) {
		DefaultMemoryStatistic.Builder builder = new DefaultMemoryStatistic.Builder();
		for (IInternalMemoryMonitored element : list) {
			if (element != null) {
				builder.withChild(element.getMemoryStatistic());
			}
		}
		return builder.withName(name).withCreatorClasses(creatorClass).build();
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		final Map<String, Object> children = new HashMap<>();

		final IStorePartitionContent content = getPartition().getContent();

		final int[] keyFields = this.storeMetadata.getStoreFormat().getKeyFields();

		final Map<String, Object> uniqueIndexes = new HashMap<>();
		for (final IMultiVersionUniqueRecordIndex uniqueIndex : content.getUniqueIndexes()) {
			final int[] fieldPositions = uniqueIndex.getFieldPositions();
			// Arrays.equals requires the same positions in the same order. Index fields [2,0] are
			// not marked as the key when the key fields are [0,2].
			final boolean isKey = Arrays.equals(fieldPositions, keyFields);
			final String indexedFields = getFieldNames(fieldPositions);
			final String name = (isKey ? "Key: " : "") + indexedFields;
			// Children are keyed by the displayed name, so a later index with the same name
			// replaces an earlier one in the map.
			uniqueIndexes.put(name, new StorePartitionIndexMonitor<>(uniqueIndex, indexedFields, this.dictionaries));
		}
		children.put("Unique indexes", uniqueIndexes);

		final Map<String, Object> secondaryIndexes = new HashMap<>();
		for (final IMultiVersionSecondaryRecordIndex secondaryIndex : content.getSecondaryIndexes()) {
			final String indexedFields = getFieldNames(secondaryIndex.getFieldPositions());
			secondaryIndexes.put(
					indexedFields, new StorePartitionIndexMonitor<>(secondaryIndex, indexedFields, this.dictionaries));
		}
		children.put("Secondary indexes", secondaryIndexes);

		return children;
	}
}
