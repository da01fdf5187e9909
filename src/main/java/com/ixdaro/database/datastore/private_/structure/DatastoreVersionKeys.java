package com.ixdaro.database.datastore.private_.structure;

import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting.ISubVersionKey;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Keys under which the versions created during a structural rewrite are recorded below their
 * parent version.
 */
public final class DatastoreVersionKeys {

	private DatastoreVersionKeys() {}

	/** Key of the version of a store below a datastore version. */
	@ToString
	@EqualsAndHashCode
	@RequiredArgsConstructor
	public static final class VersionStoreKey implements ISubVersionKey {
		/** The name of the store. */
		@NonNull
		private final String storeName;
	}

	/** Key of the version of a partition below a store version. */
	@ToString
	@EqualsAndHashCode
	@RequiredArgsConstructor
	public static final class VersionPartitionKey implements ISubVersionKey {
		/** The id of the partition. */
		private final int partitionId;
	}

	/** Key of the version of a reference below a partition version. */
	@ToString
	@EqualsAndHashCode
	@RequiredArgsConstructor
	public static final class VersionReferenceKey implements ISubVersionKey {
		/** The name of the reference. */
		@NonNull
		private final String referenceName;
	}

	/** Key of the version of a unique index below a partition version. */
	@ToString
	@EqualsAndHashCode
	@RequiredArgsConstructor
	public static final class UniqueIndexKey implements ISubVersionKey {
		/** The position of the index among the unique indexes of the store. */
		private final int indexPosition;
	}

	/** Key of the version of a secondary index below a partition version. */
	@ToString
	@EqualsAndHashCode
	@RequiredArgsConstructor
	public static final class SecondaryIndexKey implements ISubVersionKey {
		/** The position of the index among the secondary indexes of the store. */
		private final int indexPosition;
	}
}
