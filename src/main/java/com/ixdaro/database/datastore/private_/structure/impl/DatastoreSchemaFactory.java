package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.selection.IListenersExceptionsHandler;
import com.ixdaro.database.datastore.internal.structure.IDatastoreStructure;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaFactory;
import com.ixdaro.database.datastore.private_.IDictionaryManager;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.impl.MultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.private_.impl.MultiVersionStore;
import com.ixdaro.database.datastore.private_.impl.StoreInternals;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.core.internal.graph.impl.DirectedMultiGraph;

import lombok.RequiredArgsConstructor;

/**
 * Class responsible for instantiating {@link IMultiVersionDatastoreSchema} from the contents of an
 * {@link IInternalDatastoreStructure IDatastoreStructure}.
 */
@RequiredArgsConstructor
public class DatastoreSchemaFactory implements IDatastoreSchemaFactory {

	/** {@link IInternalDatastoreStructure} containing the description used to build the schema. */
	private final IInternalDatastoreStructure structure;

	/**
	 * Passed unchanged to the created schema.
	 */
	private final CreationContext creationContext;

	/**
	 * Passed unchanged to the created schema.
	 */
	private final IListenersExceptionsHandler listenersExceptionsHandler;

	@Override
	public IMultiVersionDatastoreSchema createDatastoreSchema() {

		final IDatastoreSchemaMetadata metadata = this.structure.createSchemaMetadata();

		// Stores are created before the graph, because the graph's nodes are these store
		// instances.
		final MultiVersionStore[] stores = this.createStores();

		final IDictionaryManager dictionaryManager = new StructureDictionaryManager(this.structure);

		final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph =
				DatastoreSchemaFactory.createStoreGraph(stores);

		return this.createDatastoreSchema(
				this.structure.getDatastoreId(),
				this.structure,
				metadata,
				stores,
				storeGraph,
				dictionaryManager,
				this.creationContext,
				this.listenersExceptionsHandler);
	}

	/**
	 * Overridable hook, so a subclass can return another schema implementation built from the same
	 * parts.
	 */
	protected IMultiVersionDatastoreSchema createDatastoreSchema(
			final DatabaseId id,
			final IDatastoreStructure datastoreStructure,
			final IDatastoreSchemaMetadata metadata,
			final MultiVersionStore[] stores,
			final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph,
			final IDictionaryManager dictionaryManager,
			final CreationContext creationContext,
			final IListenersExceptionsHandler listenersExceptionsHandler) {
		return new MultiVersionDatastoreSchema(
				id,
				datastoreStructure,
				metadata,
				stores,
				storeGraph,
				dictionaryManager,
				creationContext,
				listenersExceptionsHandler);
	}

	/**
	 * Create the {@link MultiVersionStore mv stores} for the {@link IDatastoreStructure} given in the
	 * constructor.
	 * <p>
	 * Each store is placed in the returned array at the position of its store id.
	 *
	 * @return the {@link IMultiVersionStore mv stores} instances
	 */
	protected MultiVersionStore[] createStores() {
		// The array is sized by the highest store id, so each id indexes its slot directly. For
		// example, a max id of 4 gives length 5. With no stores, orElse(-1) gives length 0. Ids
		// without a store leave null slots.
		final MultiVersionStore[] stores =
				new MultiVersionStore[this.structure.getMaxStoreId().orElse(-1) + 1];

		// Visiting order does not affect placement, because each store is written at its own id.
		this.structure.forEachStoreFromTarget(
				(storeName) -> {
					final int storeId = this.structure.getStoreId(storeName);
					final MultiVersionStore mvStore = this.createStore(storeName);
					stores[storeId] = mvStore;
				});

		return stores;
	}

	/**
	 * Create the {@link MultiVersionStore mv store} of the store defined by the given store name.
	 *
	 * @param storeName the name of the store
	 * @return the {@link IMultiVersionStore mv store} instance
	 */
	protected MultiVersionStore createStore(final String storeName) {
		final IStoreMetadata metadata = this.structure.getStoreMetadata(storeName);
		final StoreInternals storeInternals = this.structure.getStoreInternals(storeName);
		return this.createMultiVersionStore(metadata, storeInternals);
	}

	protected MultiVersionStore createMultiVersionStore(
			final IStoreMetadata metadata, final StoreInternals internals) {
		return new MultiVersionStore(metadata, internals);
	}

	/**
	 * Creates the graph representation of the store reference hierarchy.
	 *
	 * @param stores the {@link IMultiVersionStore stores} to represent in the graph
	 * @return the graph representing the hierarchy
	 */
	public static IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> createStoreGraph(
			final IMultiVersionStore[] stores) {
		final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> result =
				new DirectedMultiGraph<>();

		// Two passes: every node is added before any edge, so an edge never names a store not yet
		// in the graph, whatever the array order.
		for (final IMultiVersionStore store : stores) {
			// Skips the null slots left by unused store ids.
			if (store != null) {
				result.addNode(store.getMetadata().getName(), store);
			}
		}
		for (final IMultiVersionStore store : stores) {
			if (store != null) {
				final String storeName = store.getMetadata().getName();
				for (final IReferenceMetadata ref : store.getMetadata().getReferencesMetadata()) {
					// One edge per reference. In a multigraph, several references between the same
					// pair of stores each keep their own edge.
					result.addEdge(storeName, ref.getTargetStoreName(), ref);
				}
			}
		}

		return result;
	}
}
