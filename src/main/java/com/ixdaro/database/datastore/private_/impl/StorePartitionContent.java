/*
 * Holds a partition's record set together with its unique and secondary indexes, and applies each
 * lifecycle step to all of them as a group: transactional clear, commit, rollback, drop, compress,
 * destroy and spawn. The constructor finds the key index by its position in the unique index array
 * and caches the list of the other unique indexes; a negative position means there is no key
 * index. Commit and rollback handle the records before the indexes, while drop and
 * dropInTransaction handle the indexes before the records. spawnMultiVersionTree builds a new
 * content from spawned copies of every component and keeps the same key index position.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.private_.IMultiVersionRecordSet;
import com.ixdaro.database.datastore.private_.IStorePartitionContent;
import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.IMultiVersionTreeRewriting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * Multi-version partition content for a {@link MultiVersionStorePartition store partition}.
 *
 */
@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
@Getter
public class StorePartitionContent
		implements IStorePartitionContent, IMultiVersionTreeRewriting<StorePartitionContent> {

	/** The records of the partition. */
	IMultiVersionRecordSet records;
	/** The unique record indices of the partition. */
	IMultiVersionUniqueRecordIndex[] uniqueIndexes;
	/** The secondary record indices of the partition. */
	IMultiVersionSecondaryRecordIndex[] secondaryIndexes;

	/** The position of the key index in the unique indexes. Negative if none. */
	@Getter(AccessLevel.NONE)
	int keyIndexPosition;

	/** The cached value of the other unique indexes, <b>except</b> the key index. */
	@Getter(AccessLevel.PROTECTED)
	List<IMultiVersionUniqueRecordIndex> otherUniqueIndexes;

	/**
	 * Complete constructor.
	 *
	 * @param records partition records
	 * @param uniqueIndexes partition unique indices.
	 * @param secondaryIndexes partition secondary indices.
	 * @param keyIndexPosition position of the key index in the unique index array, negative if none.
	 */
	public StorePartitionContent(
			final IMultiVersionRecordSet records,
			final IMultiVersionUniqueRecordIndex[] uniqueIndexes,
			final IMultiVersionSecondaryRecordIndex[] secondaryIndexes,
			final int keyIndexPosition) {
		this.records = records;
		this.keyIndexPosition = keyIndexPosition;
		this.uniqueIndexes = uniqueIndexes;
		this.secondaryIndexes = secondaryIndexes;
		// The key index is excluded from the cached list by identity, not by position. For
		// example, with three unique indexes and a key position of 1, the list holds the indexes
		// at positions 0 and 2.
		if (this.keyIndexPosition >= 0) {
			final IMultiVersionUniqueRecordIndex keyIndex = uniqueIndexes[this.keyIndexPosition];
			this.otherUniqueIndexes = Collections.unmodifiableList(
					Stream.of(uniqueIndexes).filter(index -> index != keyIndex).collect(Collectors.toList()));
		} else {
			// With no key index, every unique index counts as an "other" unique index.
			this.otherUniqueIndexes = Collections.unmodifiableList(Arrays.asList(uniqueIndexes));
		}

		// Assert that every index is unique for this partition
		assert ensureUnique(uniqueIndexes, () -> "Duplicated unique indexes");
		// These checks run only when assertions are enabled. ensureUnique either throws itself or
		// returns true, so the assert statement can never fail on its own.
		assert ensureUnique(secondaryIndexes, () -> "Duplicated secondary indexes");

	}

	/**
	 * The identity-based set counts distinct instances, so two equal but separate objects are not
	 * duplicates. The same instance listed twice gives a set size of 1 against an array length of
	 * 2, which throws IllegalStateException.
	 */
	protected <T> boolean ensureUnique(T[] values, Supplier<String> errorMessage) {
		Set<T> uniques = Collections.newSetFromMap(new IdentityHashMap<>());
		Collections.addAll(uniques, values);
		if (uniques.size() != values.length) {
			throw new IllegalStateException(errorMessage.get());
		}
		return true;
	}

	@Override
	public Optional<IMultiVersionUniqueRecordIndex> getKeyIndex() {
		// Returns an empty Optional when the key position is negative; otherwise returns the index
		// at that position in the unique index array.
		return this.keyIndexPosition >= 0
				? Optional.of(this.uniqueIndexes[this.keyIndexPosition])
				: Optional.empty();
	}

	/**
	 * Clears the records and all index content in a transaction.
	 */
	protected void dropInTransaction() {
		// Each index is cleared through its current transaction, which is created if absent. The
		// records are dropped last, in their own transaction.
		for (IMultiVersionUniqueRecordIndex index : this.uniqueIndexes) {
			index.getOrCreateTransaction().deindexAll();
		}
		for (IMultiVersionSecondaryRecordIndex index : this.secondaryIndexes) {
			index.getOrCreateTransaction().deindexAll();
		}

		this.records.getOrCreateTransaction().drop();
	}

	public void commit(IEpoch epoch) {
		// Records and all indexes are committed under the same epoch.
		this.records.commit(epoch);
		commitIndexes(epoch);
	}

	protected void commitIndexes(IEpoch epoch) {
		for (IMultiVersionUniqueRecordIndex writeUniqueIndex : this.uniqueIndexes) {
			writeUniqueIndex.commit(epoch);
		}
		for (IMultiVersionSecondaryRecordIndex writeSecondaryIndex : this.secondaryIndexes) {
			writeSecondaryIndex.commit(epoch);
		}
	}

	public void rollback() {
		// Rolls back the records first, then the unique indexes, then the secondary indexes.
		this.records.rollback();
		for (IMultiVersionUniqueRecordIndex index : this.uniqueIndexes) {
			index.rollback();
		}
		for (IMultiVersionSecondaryRecordIndex index : this.secondaryIndexes) {
			index.rollback();
		}
	}

	public void drop() {
		for (final IMultiVersionUniqueRecordIndex mvIndex : this.uniqueIndexes) {
			mvIndex.drop();
		}
		for (final IMultiVersionSecondaryRecordIndex mvIndex : this.secondaryIndexes) {
			mvIndex.drop();
		}
		this.records.drop();
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		// Starts from an empty TasksPerNumaNode and merges into it the tasks from the records and
		// then from every index. destroyOnly is passed unchanged to each component.
		ATasksPerNumaNode toRun = new TasksPerNumaNode().merge(this.records.compress(destroyOnly));
		IMultiVersionUniqueRecordIndex[] uniqueIndexes = this.uniqueIndexes;
		for (int i = 0; i < uniqueIndexes.length; i++) {
			toRun.merge(uniqueIndexes[i].compress(destroyOnly));
		}
		IMultiVersionSecondaryRecordIndex[] secondaryIndexes = this.secondaryIndexes;
		for (int i = 0; i < secondaryIndexes.length; i++) {
			toRun.merge(secondaryIndexes[i].compress(destroyOnly));
		}
		return toRun;
	}

	public Runnable destroy() {
		final List<Runnable> toDestroy = new ArrayList<>();

		// One Runnable is collected per component: the records, then each unique index, then each
		// secondary index. ActiveCollector.merge combines them into the single Runnable that is
		// returned.
		toDestroy.add(this.records.destroy());
		for (final IMultiVersionUniqueRecordIndex uniqueIndex : this.uniqueIndexes) {
			toDestroy.add(uniqueIndex.destroy());
		}
		for (final IMultiVersionSecondaryRecordIndex secondaryIndex : this.secondaryIndexes) {
			toDestroy.add(secondaryIndex.destroy());
		}

		return ActiveCollector.merge(toDestroy);
	}

	@Override
	public StorePartitionContent spawnMultiVersionTree(BiConsumer<Object, Object> baseConsumer) {
		// Every component is spawned with the same baseConsumer. The arrays keep their order, so
		// keyIndexPosition still points at the spawned key index.
		final IMultiVersionRecordSet spawnedRecords = this.records.spawnMultiVersionTree(baseConsumer);
		final IMultiVersionUniqueRecordIndex[] spawnedUniqueIndexes =
				Stream.of(this.uniqueIndexes)
						.map(index -> index.spawnMultiVersionTree(baseConsumer))
						.toArray(IMultiVersionUniqueRecordIndex[]::new);
		final IMultiVersionSecondaryRecordIndex[] spawnedSecondaryIndexes =
				Stream.of(this.secondaryIndexes)
						.map(index -> index.spawnMultiVersionTree(baseConsumer))
						.toArray(IMultiVersionSecondaryRecordIndex[]::new);
		return new StorePartitionContent(
				spawnedRecords,
				spawnedUniqueIndexes,
				spawnedSecondaryIndexes,
				this.keyIndexPosition);
	}

}
