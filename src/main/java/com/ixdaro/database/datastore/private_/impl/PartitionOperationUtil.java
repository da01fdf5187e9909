package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IRecordSetBase;
import com.ixdaro.database.datastore.private_.index.IRecordIndexBase;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceBase;

import java.util.function.Function;

/**
 * Static helpers that reach a version's underlying bases directly.
 */
public class PartitionOperationUtil {

	private PartitionOperationUtil() {
	}

	/** Similar to {@link IInternalStorePartitionVersion#getRecords()} but without the intermediate steps */
	public static IRecordSetBase getRecordSetBase(
			final IInternalStorePartitionVersion  partition) {
		return partition.getRecords().getBase();
	}

	/**
	 * Similar to {@link IInternalStorePartitionVersion#getConcreteReference(int)} but without the
	 * intermediate steps.
	 *
	 * @param partition The partition we are extracting the reference from
	 * @param referenceName The name of the reference to be extracted
	 * @return The base reference.
	 */
	public static IConcreteReferenceBase getReferenceBase(
			final IInternalStorePartitionVersion partition,
			final String referenceName) {
		// The name is resolved to its position in the store metadata. That position indexes the
		// version's references.
		final int position = partition.getStoreMetadata().getReferencePosition(referenceName);
		return partition.getConcreteReference(position).getBase();
	}

	/** Similar to {@link IInternalStorePartitionVersion#getUniqueIndexes()} but getting the base */
	public static IRecordIndexBase getUniqueIndexBase(
			final IInternalStorePartitionVersion partition,
			final int position) {
		// The position must lie within the version's unique index array, or the array access
		// throws.
		return partition.getUniqueIndexes()[position].getBase();
	}

	/** Similar to {@link IInternalStorePartitionVersion#getSecondaryIndexes()} but getting the base */
	public static IRecordIndexBase getSecondaryIndexBase(
			final IInternalStorePartitionVersion partition,
			final int position) {
		// The position must lie within the version's secondary index array, or the array access
		// throws.
		return partition.getSecondaryIndexes()[position].getBase();
	}

	/** Getting the base {@link IRecordIndexBase index} extractor for the given {@link IInternalDatastoreStructure.IndexType type} */
	public static Function<IInternalStorePartitionVersion, IRecordIndexBase> getIndexExtractor(
			final IInternalDatastoreStructure.IndexType indexType,
			final int indexPosition) {
		// The type and position are bound once, so the extractor can be reused across partitions.
		// Unsupported types fail when the extractor is built, not when it is applied.
		switch (indexType) {
		case UNIQUE:
			return partition -> getUniqueIndexBase(partition, indexPosition);
		case SECONDARY:
			return partition -> getSecondaryIndexBase(partition, indexPosition);
		default:
			throw new UnsupportedOperationException(indexType.toString());
		}
	}
}
