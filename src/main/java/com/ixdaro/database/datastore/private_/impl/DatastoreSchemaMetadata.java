/*
 * Indexes the stores of a schema by id and by name. The constructor sorts store names by id, sizes
 * an array to the largest id plus one, and writes each node's metadata at its own id. It then
 * wraps the graph in an UnmodifiableDirectedMultiGraph. A lookup by name first asks the graph for
 * the store's id and then reads the array. Ids that no store uses leave null slots in the array.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.core.internal.graph.impl.UnmodifiableDirectedMultiGraph;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NonNull;

/**
 * Default implementation of {@link IDatastoreSchemaMetadata}.
 *
 */
public class DatastoreSchemaMetadata implements IDatastoreSchemaMetadata, Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 610L;

	/** See {@link #getStoreNames()}. */
	@Getter
	private final List<String> storeNames;

	/** See {@link #getStoreMetadata(int)} and {@link #getStoreMetadata(String)}. */
	private final IStoreMetadata[] storesMetadata;

	/** See {@link #getStoreGraph()}. */
	@Getter
	private final IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> storeGraph;

	/** See {@link #getDatastoreSchemaDescription()}. */
	@Getter
	private final IDatastoreSchemaDescription datastoreSchemaDescription;

	/**
	 * Constructor.
	 *
	 * @param storeGraph See {@link #getStoreGraph()}. The store names of {@link #getStoreNames} are
	 *                   ordered by store id.
	 * @param datastoreSchemaDescription See {@link #datastoreSchemaDescription}.
	 */
	public DatastoreSchemaMetadata(
			final IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> storeGraph,
			final IDatastoreSchemaDescription datastoreSchemaDescription) {
		final Collection<Map.Entry<String, IStoreMetadata>> storeEntries = storeGraph.getNodes();
		this.storeNames = storeEntries.stream()
				.sorted(Comparator.comparingInt(entry -> entry.getValue().getId()))
				.map(Map.Entry::getKey)
				.toList();
		// For example, store ids 0, 2 and 5 give storeCount 6, and an empty graph gives 0, so the
		// array has no slot for a missing id above the largest one.
		final int storeCount =
				storeEntries.stream().mapToInt(entry -> entry.getValue().getId()).max().orElse(-1) + 1;
		this.storesMetadata = new IStoreMetadata[storeCount];
		// Each slot is filled from its node's own id; slots for unused ids stay null.
		storeGraph.forEachNode((storeName, storeMetadata) -> storesMetadata[storeMetadata.getId()] = storeMetadata);
		this.storeGraph = new UnmodifiableDirectedMultiGraph<>(storeGraph);
		this.datastoreSchemaDescription = datastoreSchemaDescription;
	}

	@Override
	public int getStoreCount() {
		// This is the array length, so gaps count too: ids 0 and 3 give 4, not 2.
		return this.storesMetadata.length;
	}

	@Override
	public OptionalInt getMaxStoreId() {
		// Null slots for unused ids are skipped; with no stores the result is an empty
		// OptionalInt.
		return Stream.of(this.storesMetadata)
				.filter(Objects::nonNull)
				.mapToInt(IStoreMetadata::getId)
				.max();
	}

	@Override
	public IStoreMetadata getStoreMetadata(final int storeId) {
		// An id beyond the array throws ArrayIndexOutOfBoundsException, while an unused id inside
		// it returns null.
		return this.storesMetadata[storeId];
	}

	@Override
	public IStoreMetadata getStoreMetadata(final String storeName) {
		return this.storesMetadata[this.getStoreId(storeName)];
	}

	@Override
	public int getStoreId(final @NonNull String storeName) {
		// An unknown name throws IllegalArgumentException; a null name is rejected earlier by the
		// lombok @NonNull check with a NullPointerException.
		final IStoreMetadata store = this.storeGraph.get(storeName);
		if (store == null) {
			throw new IllegalArgumentException("No store exists with name: " + storeName + ".");
		}
		return store.getId();
	}
}
