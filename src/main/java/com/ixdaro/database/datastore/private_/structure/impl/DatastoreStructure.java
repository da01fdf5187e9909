/*
 * Keeps a datastore schema as a directed graph whose nodes are store, field, reference, index and
 * dictionary definitions, and whose edges link stores to their fields, references and indexes,
 * fields and indexes to dictionaries, and references to indexes and target stores. Every query
 * walks the edges leaving or entering one node and casts the nodes it finds to their definition
 * classes. Costlier objects such as metadata, internals, partitioning, NUMA selectors and index
 * factories come from getOrCreate calls on the definitions, which receive this structure.
 * toDescription rebuilds the public schema description, validate checks it together with
 * partitioning, and edit hands the structure to an updater bound to a dictionary transaction.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IOptimizationDescription;
import com.ixdaro.database.datastore.api.description.IReferenceDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.api.description.impl.DatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.OptimizationDescription;
import com.ixdaro.database.datastore.api.description.impl.ReferenceDescription;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.IMultiVersionRecordSet;
import com.ixdaro.database.datastore.private_.IPartitionContentFactory;
import com.ixdaro.database.datastore.private_.impl.ColumnarRecordSetFactory;
import com.ixdaro.database.datastore.private_.impl.DatastoreSchemaMetadata;
import com.ixdaro.database.datastore.private_.impl.SchemaConfigurationValidator;
import com.ixdaro.database.datastore.private_.impl.StoreFormat;
import com.ixdaro.database.datastore.private_.impl.StoreInternals;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.database.datastore.private_.index.impl.SecondaryIndexesPartitionFactory;
import com.ixdaro.database.datastore.private_.index.impl.UniqueIndexesPartitionFactory;
import com.ixdaro.database.datastore.private_.structure.IDatastoreStructureDefinition;
import com.ixdaro.database.datastore.private_.structure.graph.DictionaryKey;
import com.ixdaro.database.datastore.private_.structure.graph.FieldKey;
import com.ixdaro.database.datastore.private_.structure.graph.IndexKey;
import com.ixdaro.database.datastore.private_.structure.graph.ReferenceEdge;
import com.ixdaro.database.datastore.private_.structure.graph.ReferenceKey;
import com.ixdaro.database.datastore.private_.structure.graph.StoreKey;
import com.ixdaro.database.internal.schema.DomainDictionaryTransaction;
import com.ixdaro.database.internal.schema.FieldDomainDictionaryKey;
import com.ixdaro.database.internal.schema.IStructureKey;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.TypeValues;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.core.internal.graph.IDirectedGraph;
import com.ixdaro.tech.core.internal.graph.IDirectedGraphVisitor;
import com.ixdaro.tech.core.internal.graph.IDirectedMultiGraph;
import com.ixdaro.tech.core.internal.graph.impl.DirectedGraph;
import com.ixdaro.tech.core.internal.graph.impl.DirectedGraphVisitOrganizer;
import com.ixdaro.tech.core.internal.graph.impl.DirectedMultiGraph;
import com.ixdaro.tech.core.internal.graph.impl.VisitException;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryProviderFromArray;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.numa.INumaSelectorDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.description.PartitioningCreator;
import com.ixdaro.tech.partitioning.internal.description.PartitioningValidator;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Structure of the datastore.
 * The structure is based on graph nodes and edges.
 * For more details, see {@link IDatastoreStructureDefinition} and
 * {@link IDirectedGraph}.
 */
public class DatastoreStructure implements IInternalDatastoreStructure {

	/** Logger */
	static final Logger logger = Logger.getLogger(DatastoreStructure.class.getName());

	public static final String DATASTORE_QUALIFIER = "datastore";

	/* Generators */

	/**
	 * The {@link IntSupplier} that provides unique store IDs to each
	 * {@link StoreDefinition} added to this structure.
	 */
	protected final IntSupplier storeIdGenerator;

	/**
	 * Whenever a new dictionary must be created, this {@link IntSupplier dictionary ID provider}
	 * is the source of the ID to associate to the dictionary.
	 */
	protected final IntSupplier dicIdGenerator;

	/**
	 * {@link IDatastoreStructureDefinition Nodes} and edges.
	 *
	 * @see #toDescription() to get the corresponding description.
	 */
	protected final DirectedGraph<IStructureKey, IDatastoreStructureDefinition, Object> structure;
	/** The dictionary provider */
	private final IDomainDictionaryProvider dictionaryProvider;

	/** The identifier of this datastore */
	private final DatabaseId datastoreId;

	/**
	 * Builds an empty {@link DatastoreStructure}.
	 */
	public DatastoreStructure(
		IDomainDictionaryProvider dictionaryProvider,
		DatabaseId databaseId
	) {
		// Each generator gets its own counter, and getAndIncrement hands out 0 first, so store IDs
		// and dictionary IDs both run 0, 1, 2 and so on, independently of each other.
		this(
			new DirectedGraph<>(),
			new AtomicInteger(0)::getAndIncrement,
			new AtomicInteger(0)::getAndIncrement,
			databaseId,
			dictionaryProvider
		);
	}

	/**
	 * Builds a structure from its graph, its ID generators and its dictionary provider.
	 */
	protected DatastoreStructure(
		final DirectedGraph<IStructureKey, IDatastoreStructureDefinition, Object> structure,
		final IntSupplier storeIdGenerator,
		final IntSupplier dicIdGenerator,
		final DatabaseId datastoreId,
		final IDomainDictionaryProvider dictionaryProvider
	) {
		// The graph is kept by reference and is not copied, so a caller that passes a graph shares
		// it with this structure.
		this.structure = structure;
		this.storeIdGenerator = storeIdGenerator;
		this.dicIdGenerator = dicIdGenerator;
		this.datastoreId = datastoreId;
		this.dictionaryProvider = dictionaryProvider;
	}

	/**
	 * Initializes the structure using a clone of the graph of the given structure.
	 *
	 * @param toCopy The structure to copy.
	 */
	public DatastoreStructure(final DatastoreStructure toCopy) {
		// Only the graph is cloned. The two ID generators are the same IntSupplier objects, so the
		// copy and the source draw from shared counters and never hand out the same store or
		// dictionary ID twice between them.
		this(
			toCopy.structure.clone(),
			toCopy.storeIdGenerator,
			toCopy.dicIdGenerator,
			toCopy.datastoreId,
			toCopy.dictionaryProvider
		);
	}

	@Override
	public IInternalDatastoreSchemaUpdater edit() {
		// The updater works on this structure. Its dictionary work runs in the provider's current
		// or new transaction, restricted to the provider's domain key.
		return new DatastoreSchemaUpdater(
			this,
			new DomainDictionaryTransaction(
				dictionaryProvider.getOrCreateTransaction(),
				dictionaryProvider.getDomainKey()
			)
		);
	}

	/**
	 * Returns a view over the same graph, which is not cloned, so graph changes show through both.
	 * Any path that reaches getFieldDictionary(FieldKey) throws instead, including the public
	 * string overload, createRecordFormat and partitioning built from this view.
	 */
	protected final DatastoreStructure asDefensiveStructure() {
		return new DatastoreStructure(
			this.structure,
			this.storeIdGenerator,
			this.dicIdGenerator,
			this.datastoreId,
			this.dictionaryProvider
		) {
			@Override
			protected Optional<IWritableDictionary<?>> getFieldDictionary(FieldKey fieldKey) {
				throw new IllegalStateException("Dictionaries are not accessible because the structure is not frozen.");
			}
		};
	}

	@Override
	public final IDatastoreSchemaDescription toDescription() {
		// Stores are visited by ascending ID so that the description lists stores, and the
		// references gathered along the way, in a stable order.
		final List<IStoreDescription> storesDescriptions = new ArrayList<>();
		final List<IReferenceDescription> referencesDescriptions = new ArrayList<>();

		// Store
		forEachStore(StoreOrder.BY_ID, storeDef -> {
			final String storeName = storeDef.getName();
			final StoreKey storeKey = new StoreKey(storeName);
			// The outgoing neighbours of a store are its field, reference and index keys. Each
			// kind is picked out below by key class.
			final Set<IStructureKey> neighbours = structure.getEdgesFrom(storeKey).keySet();

			// Only indexes whose store-to-index edge is not marked as key become optimizations. A
			// UNIQUE index is reported as a unique index and any other type as a secondary index.
			// The cast assumes every store-to-index edge value is a StoreIndexType.
			final Collection<IOptimizationDescription> optimizations = StreamUtil.filter(neighbours, IndexKey.class)
				.filter(indexKey -> !((StoreIndexType) structure.getEdge(storeKey, indexKey)).isKey())
				.map(structure::get)
				.map(IndexDefinition.class::cast)
				.map(indexDef -> new OptimizationDescription(
					indexDef.getFieldNames(),
					indexDef.getType() == IndexType.UNIQUE
						? IOptimizationDescription.Optimization.UNIQUE_INDEX
						: IOptimizationDescription.Optimization.SECONDARY_INDEX))
				.collect(Collectors.toList());
			// Key fields and store fields are recomputed from the graph here; the other settings
			// are read straight from the store definition.
			storesDescriptions.add(new StoreDescription(
				storeName,
				getKeyFields(storeName),
				getStoreFields(storeName),
				storeDef.getPartitioningDescription(),
				optimizations,
				storeDef.updateOnlyIfDifferent(),
				storeDef.getChunkSize(),
				storeDef.getDuplicateKeyHandler(),
				storeDef.getRemoveUnknownKeyListener(),
				storeDef.getProperties(),
				storeDef.getNumaSelectorDescription(),
				storeDef.useIndexCompression()));

			// Reference
			StreamUtil.filter(neighbours, ReferenceKey.class)
				.forEach(refKey -> {
					// The last argument is true when the reference has a StoreIndexType edge to
					// one of this store's indexes, which is the owner-side index a reference may
					// carry. A missing edge fails the instanceof test.
					final ReferenceDefinition referenceDefinition = getReferenceDefinition(refKey);
					referencesDescriptions.add(new ReferenceDescription(
						storeName,
						referenceDefinition.getTargetStoreName(),
						referenceDefinition.getName(),
						referenceDefinition.getFieldMappings(),
						StreamUtil.filter(neighbours, IndexKey.class)
							.anyMatch(indexKey -> structure.getEdge(refKey, indexKey) instanceof StoreIndexType)
					));
				});
		});

		// Index dictionaries are also DictionaryKey nodes, but keeping only FieldKey sources gives
		// them empty sets, which the size filter then drops along with single-field dictionaries.
		final List<Set<StoreField>> sameDictionaryFields = StreamUtil.filter(this.structure.keySet(), DictionaryKey.class)
				// Take all fields that share the same field dictionary.
				.map(k -> StreamUtil.filter(this.structure.getEdgesTo(k).keySet(), FieldKey.class)
						.map(FieldKey::toStoreField)
						.collect(Collectors.toUnmodifiableSet()))
				// Remove sets of size 1 (in which the field is stored alone in a field dictionary).
				.filter(set -> set.size() > 1)
				.toList();

		return new DatastoreSchemaDescription(storesDescriptions, referencesDescriptions, sameDictionaryFields, this.getDatastoreId());
	}

	/**
	 * The configuration validator runs first on the rebuilt description. validatePartitioning then
	 * creates store metadata and partitionings, so it relies on a schema that has already passed
	 * the first check.
	 */
	protected void validate() {
		new SchemaConfigurationValidator(toDescription()).validate();
		validatePartitioning();
	}

	/**
	 * Returns the graph underlying the structure.
	 */
	public IDirectedGraph<IStructureKey, IDatastoreStructureDefinition, Object> getGraph() {
		return structure;
	}

	@Override
	public int getStoreCount() {
		// Counts StoreKey nodes only; fields, references, indexes and dictionaries are not
		// included.
		return this.structure.keySet(StoreKey.class).size();
	}

	@Override
	public OptionalInt getMaxStoreId() {
		// Empty when there are no stores. Otherwise this is the largest ID, which may exceed the
		// count minus one if generated IDs were skipped or stores removed.
		return this.structure.keySet(StoreKey.class).stream()
				.map(this::getStoreDefinition)
				.mapToInt(StoreDefinition::getId)
				.max();
	}

	@Override
	public int getStoreId(final String storeName) {
		// Throws NotFoundException for an unknown name, through getStoreDefinition.
		return getStoreDefinition(storeName).getId();
	}

	@Override
	public Set<String> getStoreNames() {
		return structure.keySet(StoreKey.class)
			.stream()
			.map(StoreKey::getName)
			.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Returns the definition of a store.
	 *
	 * @param storeName The name of a store in the structure.
	 *
	 * @return The definition of the store.
	 *
	 * @throws NotFoundException if there is no store with the provided name.
	 */
	protected StoreDefinition getStoreDefinition(final String storeName) throws NotFoundException {
		// Store keys are built from the name alone, so a new key finds the node stored under an
		// equal key.
		return getStoreDefinition(new StoreKey(storeName));
	}

	protected StoreDefinition getStoreDefinition(final StoreKey storeKey)
			throws NotFoundException {
		// getNode returns null for an absent key, and that null is turned into NotFoundException
		// here.
		final StoreDefinition storeDef = getNode(storeKey);
		if (null == storeDef) {
			throw new NotFoundException("Unknown store: " + storeKey.getName());
		}
		return storeDef;
	}

	/**
	 * Finds a store definition starting from a store, and following a path.
	 *
	 * @param baseStore The store to start from.
	 * @param path The path leading to the target store.
	 *
	 * @return The store definition at the end of the path.
	 */
	public StoreDefinition getStoreDefinition(final String baseStore, final JoinPath path) {
		// An empty path returns the base store itself. An unknown base store throws
		// NotFoundException; an unknown reference name at any step throws
		// IllegalArgumentException.
		StoreDefinition storeDef = getStoreDefinition(baseStore);

		// Going through references
		for (final String referenceName : path) {
			// Each step scans the current store's references, sorted by name, and keeps the first
			// whose name matches the path segment.
			final ReferenceDefinition referenceDef = getStoreReferences(storeDef.getName()).stream()
				.filter(refDef -> refDef.getName().equals(referenceName))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException(
					"No reference named " + referenceName
						+ " in path " + path
						+ "  from " + baseStore));

			storeDef = getStoreDefinition(referenceDef.getTargetStoreName());
		}

		return storeDef;
	}

	protected ReferenceDefinition getReferenceDefinition(final ReferenceKey referenceKey)
			throws NotFoundException {
		final ReferenceDefinition referenceDef = getNode(referenceKey);
		if (null == referenceDef) {
			throw new NotFoundException("Unknown reference: " + referenceKey);
		}
		return referenceDef;
	}

	protected FieldDefinition getFieldDefinition(final FieldKey fieldKey)
			throws NotFoundException {
		// A null node means either the store or the field is missing. The code below tells these
		// two cases apart for the error message.
		final FieldDefinition fieldDef = getNode(fieldKey);
		if (null != fieldDef) {
			return fieldDef;
		}
		// Field def not found.
		// Throws if the store itself is unknown.
		final String storeName = fieldKey.getStore();
		// This call is made only for its exception: an unknown store throws "Unknown store" here,
		// before the field message is built.
		getStoreDefinition(storeName);
		// The store exists, so only the field is unknown.
		throw new NotFoundException(
			String.format("Unknown field %s in store %s. Existing fields are %s.",
				fieldKey.getName(),
				storeName,
				getUnorderedFields(storeName)));
	}

	protected FieldDictionaryDefinition getFieldDictionaryDefinition(final DictionaryKey dictionaryKey) {
		// The generic getNode cast is unchecked, so a DictionaryKey that maps to another kind of
		// definition fails with ClassCastException on this assignment rather than with
		// NotFoundException.
		final FieldDictionaryDefinition dictionaryDef = getNode(dictionaryKey);
		if (dictionaryDef == null) {
			throw new NotFoundException("Unknown dictionary: " + dictionaryKey);
		}
		return dictionaryDef;
	}

	protected IndexDefinition getIndexDefinition(final IndexKey indexKey) {
		final IndexDefinition indexDef = getNode(indexKey);
		if (indexDef == null) {
			throw new NotFoundException("Unknown index: " + indexKey);
		}
		return indexDef;
	}

	protected IndexType getIndexType(final IndexKey indexKey) {
		// Throws NotFoundException when the index node is missing.
		return getIndexDefinition(indexKey).getType();
	}

	protected IndexDictionaryDefinition getIndexDictionaryDefinition(final DictionaryKey dictionaryKey) {
		// Same lookup as for field dictionaries but typed for index dictionaries. The node kind
		// has to match the caller's expectation or the assignment throws ClassCastException.
		final IndexDictionaryDefinition dictionaryDef = getNode(dictionaryKey);
		if (dictionaryDef == null) {
			throw new NotFoundException("Unknown dictionary: " + dictionaryKey);
		}
		return dictionaryDef;
	}

	@Override
	public void forEachStoreFromTarget(Consumer<String> consumer) {
		// The visit runs in the INDIRECT direction over reference edges only, as forEachStore does
		// for FROM_TARGETS.
		forEachStore(StoreOrder.FROM_TARGETS, def -> consumer.accept(def.getName()));
	}

	/**
	 * The way we traverse a collection of {@link StoreDefinition}.
	 */
	public enum StoreOrder {
		/**
		 * Order of the graph's StoreKey set, with no sorting.
		 */
		ANY,
		/**
		 * Ascending StoreDefinition ID.
		 */
		BY_ID,
		/**
		 * Visit over reference edges in the organizer's DIRECT direction.
		 */
		FROM_OWNERS,
		/**
		 * Visit over reference edges in the organizer's INDIRECT direction.
		 */
		FROM_TARGETS
	}

	/**
	 * Performs an action on each {@link StoreDefinition}, in no particular order.
	 *
	 * @param consumer
	 */
	public void forEachStore(final Consumer<StoreDefinition> consumer) {
		forEachStore(StoreOrder.ANY, consumer);
	}

	/**
	 * Performs an action on each {@link StoreDefinition}, in the given order.
	 *
	 * @param order The order in which to traverse the stores.
	 * @param consumer
	 */
	public void forEachStore(final StoreOrder order, final Consumer<StoreDefinition> consumer) {
		// Every store definition is looked up again through getStoreDefinition, which cannot fail
		// here because each key comes from the graph itself.
		if (order == StoreOrder.ANY) {
			this.structure.keySet(StoreKey.class)
					.stream()
					.map(this::getStoreDefinition)
					.forEach(consumer);
		} else if (order == StoreOrder.BY_ID) {
			// Same as ANY, but sorted by store ID so that callers such as toDescription get a
			// repeatable order.
			this.structure.keySet(StoreKey.class)
					.stream()
					.map(this::getStoreDefinition)
					.sorted(Comparator.comparingInt(StoreDefinition::getId))
					.forEach(consumer);
		} else {
			// keep only the reference edges for the traversal orchestrator
			final DirectedGraph<IStructureKey, IDatastoreStructureDefinition, Object> storeGraph = this.structure
					.filterEdges(ReferenceEdge.class::isInstance);

			final DirectedGraphVisitOrganizer visitOrchestrator = new DirectedGraphVisitOrganizer();

			// ANY and BY_ID were handled by the branches above. Their case exists because a switch
			// expression over an enum must cover every constant.
			final IDirectedGraphVisitor.VisitDirection direction = switch (order) {
			case ANY, BY_ID -> throw new IllegalArgumentException(order + " order not supported for traversing stores.");
			case FROM_OWNERS -> IDirectedGraphVisitor.VisitDirection.DIRECT;
			case FROM_TARGETS -> IDirectedGraphVisitor.VisitDirection.INDIRECT;
			};

			// Every StoreKey is passed as a start node, so stores with no references are visited
			// too.
			try {
				visitOrchestrator.accept(
						storeGraph,
						storeGraph.keySet(StoreKey.class),
						(key, value) -> {
							// The visit can hand non-store nodes to the callback; only store
							// definitions reach the consumer.
							if (value instanceof StoreDefinition) {
								consumer.accept((StoreDefinition) value);
							}
						},
						direction);
			} catch (final VisitException e) {
				// VisitException is checked, so it is wrapped to fit the Consumer-based signature.
				throw new IxdaRoRuntimeException(e);
			}
		}
	}

	protected int getStoreFieldCount(final String storeName) {
		// Counts distinct field names from the graph, so the result matches the number of fields
		// in getStoreFieldDefinitions.
		return getUnorderedFields(storeName).size();
	}

	/**
	 * Lists the descriptions of all fields of a store, ordered by ordinal.
	 *
	 * @param storeName
	 * 		The name of the store to process.
	 *
	 * @return The descriptions of all fields in the store ordered by field ordinal.
	 */
	protected List<IFieldDescription> getStoreFields(final String storeName) {
		// Descriptions follow field ordinal order, which is the order the record format and
		// allocation settings use.
		return getStoreFieldDefinitions(storeName)
				.stream()
				.map(FieldDefinition::getDescription)
				.toList();
	}

	/**
	 * Lists the names of all fields of a store, ordered by ordinal.
	 *
	 * @param storeName
	 * 		The name of the store to process.
	 *
	 * @return The names of all fields in the store ordered by field ordinal.
	 *
	 * @see #getStoreFields(String)
	 */
	protected List<String> getStoreFieldNames(final String storeName) {
		return getStoreFieldDefinitions(storeName)
				.stream()
				.map(FieldDefinition::getName)
				.toList();
	}

	/**
	 * Gets the definitions of the fields of a store, ordered by ordinal.
	 *
	 * @param storeName The store name.
	 *
	 * @return List of field definitions.
	 */
	protected List<FieldDefinition> getStoreFieldDefinitions(final String storeName) {
		// Field keys come from the store's outgoing edges and are sorted by
		// FieldDefinition.getIndex, the field ordinal.
		return StreamUtil.filter(structure.getEdgesFrom(new StoreKey(storeName)).keySet(), FieldKey.class)
				.map(this::getFieldDefinition)
				.sorted(Comparator.comparingInt(FieldDefinition::getIndex))
				.toList();
	}

	protected int[] getFieldPositions(final String storeName, List<String> fieldNames) {
		// Uses the ordinal-ordered name list, so each name's list position is its field position.
		final List<String> allFields = getStoreFieldNames(storeName);
		// indexOf gives -1 for a name that is not in the store. For fields [id, name, price], the
		// request [price, id] yields [2, 0] and [qty] yields [-1].
		return fieldNames.stream().mapToInt(allFields::indexOf).toArray();
	}

	@Override
	public IAllocationSettings[] getAllocationSettings(final String storeName) {
		// One entry per field, in ordinal order, so entry i belongs to field position i.
		return getStoreFields(storeName)
				.stream()
				.map(IFieldDescription::getAllocationSettings)
				.toArray(IAllocationSettings[]::new);
	}

	public List<ReferenceDefinition> getStoreReferences(final String ownerStoreName) {
		// Sorting by name makes reference order deterministic for path resolution, metadata lists
		// and the metadata graph.
		return StreamUtil.filter(structure.getEdgesFrom(new StoreKey(ownerStoreName)).keySet(), ReferenceKey.class)
				.map(structure::get)
				.map(ReferenceDefinition.class::cast)
				.sorted(Comparator.comparing(ReferenceDefinition::getName))
				.toList();
	}

	@Override
	public List<IReferenceMetadata> getReferenceMetadatas(String ownerStoreName) {
		// Metadata is created on first request through each definition and follows the same name
		// order.
		return getStoreReferences(ownerStoreName)
				.stream()
				.map(refDef -> refDef.getOrCreateMetadata(this))
				.toList();
	}

	public List<ReferenceDefinition> getReferencingStores(final String targetStoreName) {
		// Walks edges entering the target store and keeps the reference nodes, returning the
		// references that point at this store, sorted by name.
		return StreamUtil.filter(structure.getEdgesTo(new StoreKey(targetStoreName)).keySet(), ReferenceKey.class)
				.map(structure::get)
				.map(ReferenceDefinition.class::cast)
				.sorted(Comparator.comparing(ReferenceDefinition::getName))
				.toList();
	}

	protected Map<String, String> getStoreParsers(final String storeName) {
		// Maps each field name of the store to its parser. Since names come from distinct field
		// keys of one store, no duplicate-key merge occurs.
		return StreamUtil.filter(structure.getEdgesFrom(new StoreKey(storeName)).keySet(), FieldKey.class)
				.map(this::getFieldDefinition)
				.collect(Collectors.toMap(FieldDefinition::getName, FieldDefinition::getParser));
	}

	protected Set<IndexKey> getIndexes(final String storeName) {
		// All indexes linked from the store, whether key, unique or secondary.
		return StreamUtil.filter(structure.getEdgesFrom(new StoreKey(storeName)).keySet(), IndexKey.class)
				.collect(Collectors.toUnmodifiableSet());
	}

	@Override
	public Set<IndexKey> getIndexes(final String storeName, final IndexType indexType) {
		// Each index's type is read from its definition node, so an index key without a definition
		// throws NotFoundException.
		return this.getIndexes(storeName)
				.stream()
				.filter(indexKey -> this.getIndexType(indexKey) == indexType)
				.collect(Collectors.toUnmodifiableSet());
	}

	protected IStoreFormat createStoreFormat(final String storeName) {
		// The key positions come from the key index's field positions. A store without a key index
		// gets an empty key array.
		final Optional<IndexKey> indexKey = getKeyIndex(storeName);
		final int[] keyFields;
		if (indexKey.isPresent()) {
			final IndexDefinition indexDefinition = getIndexDefinition(indexKey.get());
			keyFields = indexDefinition.getFieldPositions().toArray();
		} else {
			keyFields = new int[0];
		}
		return new StoreFormat(
				storeName,
				keyFields,
				createRecordFormat(storeName));
	}

	protected boolean isKeyField(final FieldKey fieldKey) {
		// A field counts as a key field only when the store has a key index and that index lists
		// the field's name.
		final Optional<IndexKey> indexKey = getKeyIndex(fieldKey.getStore());
		if (!indexKey.isPresent()) {
			return false;
		}
		return indexKey.get().getFields().contains(fieldKey.getName());
	}

	protected IRecordFormat createRecordFormat(final String storeName) {
		// All four arrays below are built from this one ordinal-sorted list, so position i in each
		// of them refers to the same field.
		final List<FieldDefinition> storeFields = getStoreFieldDefinitions(storeName);

		final Object[] defaultValues = storeFields.stream()
				.map(fieldDef -> {
					// For a field with a dictionary, the stored default is the value the
					// dictionary's map returns for the raw default. Otherwise the raw default is
					// kept.
					final Object defaultValue = fieldDef.getDefaultValue();
					// get and return the field dictionary to which the default value belongs
					final Optional<IWritableDictionary<?>> optDictionary = getFieldDictionary(storeName, fieldDef.getName());
					if (optDictionary.isPresent()) {
						assert hasDictionary(storeName, fieldDef.getName()) : "There should be a dictionary key associated with this field dictionary.";
						// the default value is mapped through the field dictionary as a plain object
						@SuppressWarnings("unchecked")
						final IWritableDictionary<Object> dictionary = (IWritableDictionary<Object>) optDictionary.get();

						return dictionary.map(defaultValue);
					}
					// if no dictionary is associated to the field, then no dictionary key should be found associated
					// to the field
					assert !hasDictionary(storeName, fieldDef.getName()) : "There should be a dictionary associated with this field.";
					return defaultValue;
				}).toArray();

		final Class<?>[] contentClasses = storeFields.stream()
				.map(FieldDefinition::getContentClass).toArray(Class<?>[]::new);

		final int[] types = storeFields.stream()
				.mapToInt(fieldDef -> {
					// The column type is dictionarized exactly when the graph links the field to a
					// dictionary key; otherwise the field type's undictionarized data type is used
					// as is.
					final boolean isDictionarized = hasDictionary(storeName, fieldDef.getName());
					final IFieldType fieldType = fieldDef.getDescription().getType();
					if (isDictionarized) {
						return Types.dictionarize(fieldType.getUndictionarizedDataType());
					} else {
						return fieldType.getUndictionarizedDataType();
					}
				}).toArray();

		// Field names, defaults, content classes and types are parallel arrays indexed by ordinal.
		return new RecordFormat(
				getFieldNames(storeName),
				defaultValues,
				contentClasses,
				types);
	}

	protected String[] getFieldNames(String storeName) {
		// Same ordinal order as getStoreFieldDefinitions, returned as an array for the record
		// format.
		return getStoreFieldDefinitions(storeName)
				.stream()
				.map(FieldDefinition::getName)
				.toArray(String[]::new);
	}

	@Override
	public IDatastoreSchemaMetadata createSchemaMetadata() {
		// The metadata graph is built before the description. Both read the current graph, so they
		// describe the same schema state.
		return new DatastoreSchemaMetadata(
				createMetadataGraph(),
				toDescription());
	}

	@Override
	public Optional<INumaSelectorDescription> getNumaSelectorDescription(final String storeName) {
		// Null from the definition becomes an empty Optional.
		return Optional.ofNullable(getStoreDefinition(storeName).getNumaSelectorDescription());
	}

	@Override
	public Optional<IPartitioningDescription> getPartitioningDescription(final String storeName) {
		// A store without partitioning gives an empty Optional. createPartitioning maps a null
		// description to constant partitioning.
		return Optional.ofNullable(getStoreDefinition(storeName).getPartitioningDescription());
	}

	protected IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> createMetadataGraph() {
		// Nodes are store names carrying store metadata; edges carry reference metadata, so two
		// stores can be linked by several references.
		final DirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> result = new DirectedMultiGraph<>();

		// introduce the store nodes
		forEachStore(storeDef -> {
			// Creating each store's metadata here means the edges added below always join existing
			// nodes.
			result.addNode(storeDef.getName(), storeDef.getOrCreateMetadata(this));
		});

		// introduce the edges in a second pass
		// so that any edge creation will guarantee end point node existence
		for (String storeName : result.keySet()) {
			// References are added per owner store in name order, one edge each toward the target
			// store.
			this.getStoreReferences(storeName).forEach(referenceDef -> {
				result.addEdge(
						storeName,
						referenceDef.getTargetStoreName(),
						referenceDef.getOrCreateMetadata(this));
			});
		}

		return result;
	}

	@Override
	public IStoreMetadata getStoreMetadata(final String storeName) {
		// NotFoundException for an unknown store; otherwise the definition returns its metadata,
		// creating it on first use with this structure.
		final StoreDefinition storeDef = getStoreDefinition(storeName);
		return storeDef.getOrCreateMetadata(this);
	}

	@Override
	public StoreInternals getStoreInternals(final String storeName) {
		// Internals are created on first request through the definition, with this structure as
		// their source.
		final StoreDefinition storeDef = getStoreDefinition(storeName);
		return storeDef.getOrCreateInternals(this);
	}

	@Override
	public IReferenceMetadata getReferenceMetadata(final String ownerStoreName, final String referenceName) {
		// The reference key is built as (reference name, owner store); swapping the arguments
		// would find nothing and throw NotFoundException.
		final ReferenceDefinition referenceDef = getReferenceDefinition(new ReferenceKey(referenceName, ownerStoreName));
		return referenceDef.getOrCreateMetadata(this);
	}

	@Override
	public boolean hasDictionary(final String storeName, final String fieldName) {
		// Checks the graph edge only, not the dictionary provider. It throws IllegalStateException
		// if a field has more than one dictionary edge.
		return getFieldDictionaryKey(new FieldKey(storeName, fieldName)).isPresent();
	}

	protected Optional<DictionaryKey> getFieldDictionaryKey(final FieldKey fieldKey) {
		// A field may have zero or one outgoing edge to a dictionary: zero gives empty, one gives
		// that key, and more is an inconsistent graph.
		final List<DictionaryKey> keys = StreamUtil.filter(
				structure.getEdgesFrom(fieldKey).keySet(),
				DictionaryKey.class)
				.collect(Collectors.toList());
		if (keys.isEmpty()) {
			return Optional.empty();
		}
		if (keys.size() == 1) {
			return Optional.of(keys.get(0));
		}
		throw new IllegalStateException("More than one dictionary (" + keys.size() + ") for field " + fieldKey);
	}

	@Override
	public Optional<IWritableDictionary<?>> getFieldDictionary(final String storeName, final String fieldName) {
		return getFieldDictionary(new FieldKey(storeName, fieldName));
	}

	protected Optional<IWritableDictionary<?>> getFieldDictionary(final FieldKey fieldKey) {
		// The provider is queried by the field's own store and field pair, not by the
		// DictionaryKey node in the graph.
		return this.dictionaryProvider.getDictionary(this.getDictionaryKeyForField(fieldKey));
	}

	protected FieldDomainDictionaryKey getDictionaryKeyForField(final FieldKey fieldKey) {
		final StoreField storeField = fieldKey.toStoreField();
		// The domain key is built from the store and field name only.
		final FieldDomainDictionaryKey dictionaryKey = FieldDomainDictionaryKey.of(storeField);
		return dictionaryKey;
	}


	protected Optional<DictionaryKey> getIndexDictionaryKey(final IndexKey indexKey) {
		// Same zero-or-one rule as for fields, applied to edges leaving an index.
		final List<DictionaryKey> keys = StreamUtil.filter(
				structure.getEdgesFrom(indexKey).keySet(),
				DictionaryKey.class)
				.collect(Collectors.toList());
		if (keys.isEmpty()) {
			return Optional.empty();
		}
		if (keys.size() == 1) {
			return Optional.of(keys.get(0));
		}
		throw new IllegalStateException(
				"Too many dictionaries for index " + indexKey + "(" + keys.size() + ")");
	}

	protected UniqueIndexesPartitionFactory getUniqueIndexesFactory(String storeName) {
		// The factory is created on first request through the store definition and reused
		// afterwards.
		final StoreDefinition storeDef = getStoreDefinition(storeName);
		return storeDef.getOrCreateUniqueIndexesFactory(this);
	}

	protected SecondaryIndexesPartitionFactory getSecondaryIndexesFactory(String storeName) {
		// Same lazy creation as the unique index factory, for secondary indexes.
		final StoreDefinition storeDef = getStoreDefinition(storeName);
		return storeDef.getOrCreateSecondaryIndexesFactory(this);
	}

	protected Optional<IndexKey> getKeyIndex(String storeName) {
		// Among the store's unique indexes, keeps the one with an incoming StoreIndexType edge
		// marked as key. findAny picks any match if more than one qualifies.
		return getIndexes(storeName, IndexType.UNIQUE)
				.stream()
				// Keep the unique index linked to the store as its key.
				.filter(key -> StreamUtil.filter(structure.getEdgesTo(key).values(), StoreIndexType.class)
						.anyMatch(StoreIndexType::isKey))
				.findAny();
	}

	@Override
	public Optional<IndexType> getOwnerIndexType(String storeName, String referenceName) {
		// Empty when the reference has no SECONDARY index edge; otherwise the type read from that
		// index's definition.
		return getReferenceOwnerIndex(storeName, referenceName)
				.map(this::getIndexType);
	}

	@Override
	public IPartitionDictionaryFactory getTargetDictionaryFactory(String ownerStoreName, String referenceName) {
		// Throws InternalServiceException when the reference has no unique target index, and also
		// when that index has no dictionary.
		final IndexKey indexKey = getReferenceTargetIndex(new ReferenceKey(referenceName, ownerStoreName));
		return getIndexDictionaryFactory(indexKey);
	}

	protected Optional<IndexKey> getReferenceOwnerIndex(String storeName, String referenceName) {
		// The owner-side index of a reference is the first index it reaches through a
		// StoreIndexType edge of type SECONDARY.
		return structure.getEdgesFrom(new ReferenceKey(referenceName, storeName))
				.entrySet()
				.stream()
				.filter(entry -> {
					final Object value = entry.getValue();
					if (value instanceof StoreIndexType link) {
						return link.getType() == IndexType.SECONDARY;
					}
					return false;
				})
				.map(Map.Entry::getKey)
				.map(IndexKey.class::cast)
				.findFirst();
	}

	protected IndexKey getReferenceTargetIndex(final ReferenceKey refKey) {
		// The target-side index is the index the reference reaches through a StoreIndexType edge
		// of type UNIQUE. It is required, so its absence throws.
		return structure.getEdgesFrom(refKey)
				.entrySet()
				.stream()
				.filter(entry -> {
					final Object value = entry.getValue();
					if (value instanceof StoreIndexType link) {
						return link.getType() == IndexType.UNIQUE;
					}
					return false;
				})
				.map(Map.Entry::getKey)
				.map(IndexKey.class::cast)
				.findFirst()
				.orElseThrow(() -> {
					// The message text is built from the reference definition, so a missing
					// reference node throws NotFoundException here instead.
					final String targetStoreName = getReferenceDefinition(refKey).getTargetStoreName();
					return new InternalServiceException(
							"Reference " + refKey.getName()
									+ " from store " + targetStoreName
									+ " does not define any Unique index in it target store");
				});
	}

	protected IPartitionDictionaryFactory getIndexDictionaryFactory(IndexKey indexKey) {
		// Every index served through this path must have a dictionary edge; without one,
		// InternalServiceException is thrown.
		final DictionaryKey dictionaryKey = getIndexDictionaryKey(indexKey)
				.orElseThrow(() -> new InternalServiceException(
						"No dictionary for index " + indexKey));

		final IndexDictionaryDefinition dictionaryDef = getIndexDictionaryDefinition(dictionaryKey);
		// The sharing flag is computed on each call and passed to the definition, which creates
		// the factory or returns the one it already has.
		final boolean shareDictionary = isSharedIndexDictionary(indexKey);

		return dictionaryDef.getOrCreateFactory(shareDictionary);
	}

	protected boolean isSharedIndexDictionary(final IndexKey indexKey) {
		// An index is shared when a reference owned by another store points to it. For an index on
		// Product, a reference from Sales makes it shared, while a reference owned by Product does
		// not.
		return structure.getEdgesTo(indexKey)
				.entrySet()
				.stream()
				.anyMatch(entry -> {
					final Object key = entry.getKey();
					if (key instanceof ReferenceKey refKey) {
						return !refKey.getOwnerStoreName().equals(indexKey.getStore());
					}
					return false;
				});
	}

	protected boolean isSharedFieldDictionary(final DictionaryKey dictionaryKey) {
		// Counts all incoming edges. With one field the dictionary is private; with two fields,
		// for example Sales.currency and Rates.currency, it is shared.
		final int entryCount = structure.getEdgesTo(dictionaryKey).size();
		return entryCount > 1;
	}

	@Override
	public IPartitioning getPartitioning(final String storeName) {
		// Partitioning is built on first request by the store definition and cached there.
		final StoreDefinition storeDef = getStoreDefinition(storeName);
		return storeDef.getOrCreatePartitioning(this);
	}

	@Override
	public IDatastoreNumaNodeSelector getNumaSelector(final String storeName) {
		// The NUMA selector comes from the store definition, created on first request in the same
		// way.
		final StoreDefinition storeDef = getStoreDefinition(storeName);
		return storeDef.getOrCreateNumaSelector(this);
	}

	@Override
	public DatabaseId getDatastoreId() {
		return this.datastoreId;
	}

	@Override
	public StoreField getTargetField(final ReachableField field) {
		// The list form is used only in the error message; the loop walks the JoinPath itself.
		final List<String> path = field.getJoinPath().asList();
		String currentStore = field.getBaseStore();

		int i = 0;

		// Going through references
		for (final String referenceName : field.getJoinPath()) {
			// Each segment is resolved as a reference owned by the current store. The first step
			// starts from the base store, and later steps start from the previous target.
			final ReferenceDefinition referenceDef = getNode(new ReferenceKey(referenceName, currentStore));
			if (null == referenceDef) {
				// i is the zero-based position of the failing segment. For the path [toProduct,
				// toVendor] with an unknown toVendor, the message reports position 1.
				throw new BadArgumentException(String.format(
						"Unknown reference at position %d of the path %s (base store %s)",
						i,
						path,
						field.getBaseStore()));
			}
			currentStore = referenceDef.getTargetStoreName();
			i++;
		}

		final String fieldName = field.getFieldName();
		try {
			// Called only to check that the field exists. A NotFoundException, whether for a
			// missing field or a missing store, is rethrown with the whole reachable field in the
			// message.
			getFieldDefinition(new FieldKey(currentStore, fieldName));
		} catch (final NotFoundException e) {
			throw new NotFoundException(String.format(
					"Unknown %s field in %s store (%s)",
					fieldName,
					currentStore,
					field),
					e);
		}

		// The result names the final store reached, not the base store. For an empty path both are
		// the same.
		return new StoreField(currentStore, fieldName);
	}

	@Override
	public List<String> getKeyFields(final String storeName) {
		// A store without a key index gets an empty list.
		return getKeyIndex(storeName)
				.map(this::getIndexDefinition)
				.map(IndexDefinition::getFieldNames)
				.orElse(Collections.emptyList());
	}

	@Override
	public Set<String> getUnorderedFields(String storeName) {
		// A set of names in no particular order; getStoreFieldNames gives the ordinal order.
		return StreamUtil.filter(structure.getEdgesFrom(new StoreKey(storeName)).keySet(), FieldKey.class)
				.map(this::getFieldDefinition)
				.map(FieldDefinition::getName)
				.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Creates the partitioning scheme for the content and indexes of the given store.
	 *
	 * @param structure
	 * @param storeFormat
	 * @param desc
	 */
	public static IPartitioning createPartitioning(
			IInternalDatastoreStructure structure,
			IStoreFormat storeFormat,
			final IPartitioningDescription desc) {
		// A store with no partitioning description gets ConstantPartitioning.INSTANCE, skipping
		// validation and creation.
		if (desc == null) {
			return ConstantPartitioning.INSTANCE;
		}

		// The description is validated against the store's format before creation, so errors in
		// the description surface here instead of inside the creator.
		final StorePartitioningFormat partitioningFormat = new StorePartitioningFormat(storeFormat);
		PartitioningValidator.validate(desc, partitioningFormat);
		final String storeName = storeFormat.getStoreName();
		// Dictionaries are looked up by field name only when the creator asks for one. A field
		// without a dictionary throws IllegalArgumentException.
		return PartitioningCreator.createPartitioning(
				desc,
				partitioningFormat,
				fieldName -> (IWritableDictionary<?>)
						structure.getFieldDictionary(storeName, fieldName)
								.orElseThrow(() -> new IllegalArgumentException(
										"Field " + storeName + "/" + fieldName + " is not dictionarized")));
	}

	/**
	 * Compares two collections of fields.
	 * The order is arbitrary but it is made so the most interesting indexes are first:
	 * <ul>
	 *     <li>Indexes with more fields first;</li>
	 *     <li>If two indexes have the same number of fields, fields are sorted before being compared.</li>
	 * </ul>
	 * */
	public static final Comparator<Collection<String>> INDEX_COMPARATOR = (fieldNames1, fieldNames2) -> {
		// Larger collections come first because the size comparison is negated. For example, {a,
		// b, c} sorts before {x, y}.
		final int countComp = Integer.compare(fieldNames1.size(), fieldNames2.size());
		if (countComp != 0) {
			return -countComp;
		}
		// Both sides are sorted copies, so the order within an input does not matter: {b, a} and
		// {a, b} compare as 0.
		final List<String> sortedFields1 = fieldNames1
				.stream()
				.sorted()
				.collect(Collectors.toList());
		final List<String> sortedFields2 = fieldNames2
				.stream()
				.sorted()
				.collect(Collectors.toList());
		final int end = sortedFields1.size();
		// Sizes are equal at this point, so indexing the second list is in range. For [a, b]
		// against [a, c], the first difference is b before c, so the first collection comes first.
		for (int i = 0; i < end; i++) {
			final String fieldName1 = sortedFields1.get(i);
			final String fieldName2 = sortedFields2.get(i);
			final int fieldComp = fieldName1.compareTo(fieldName2);

			if (fieldComp != 0) {
				return fieldComp;
			}
		}
		return 0;
	};

	/**
	 * Orders index keys by their field names with the same rule, so indexes with more fields come
	 * first.
	 */
	protected static final Comparator<IndexKey> INDEX_KEY_COMPARATOR = (indexKey1, indexKey2) -> INDEX_COMPARATOR.compare(
			indexKey1.getFields(),
			indexKey2.getFields());

	@SuppressWarnings("unchecked")
	protected <T> T getNode(final Object key) {
		// Returns null for an absent key. The cast is unchecked, so a wrong target type fails only
		// where the caller assigns the result.
		return (T) structure.get(key);
	}

	/**
	 * Returns the literal default value to use for a field.
	 *
	 * @param desc The field description.
	 * @param type The literal type of the field value.
	 *
	 * @return The default value to use for the field.
	 */
	public static Object getDefaultValue(final IFieldDescription desc, final ILiteralType type) {
		// A nullable field defaults to null even if its type declares a default value.
		if (desc.getType().isNullable()) {
			// Null by default
			return null;
		}
		// Otherwise a non-null default value is needed
		if (desc.getType().getDefaultValue() != null) {
			// A non-nullable field uses its type's own default first, then the global default for
			// the literal type.
			return desc.getType().getDefaultValue();
		}
		return TypeValues.getGlobalDefaultValue(type.getType());
	}

	/**
	 * Creates the factory used to create the field containers of the record set
	 * of a certain partition of a store.
	 *
	 * @param recordFormat The format of the store records.
	 */
	protected static IPartitionContentFactory<IMultiVersionRecordSet> createRecordSetFactory(
			final IRecordFormat recordFormat,
			final int chunkSize,
			final IAllocationSettings[] allocationSettings,
			final IPartitioning storePartitioning,
			final String storeName) {
		// The record set factory receives the store's partitioning together with the record
		// format, chunk size and per-field allocation settings.
		return new ColumnarRecordSetFactory(
				storePartitioning,
				recordFormat,
				chunkSize,
				allocationSettings,
				storeName);
	}

	protected static IDictionaryProvider createDictionaryProviders(
			final IInternalDatastoreStructure structure,
			final IStoreFormat storeFormat) {
		// The array is indexed by field position in the record format, so provider slot i matches
		// column i.
		final int fieldCount = storeFormat.getRecordFormat().getFieldCount();
		final IDictionary<?>[] dictionaries = new IDictionary<?>[fieldCount];
		for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
			// Non-dictionarized fields leave a null slot in the array.
			dictionaries[fieldIndex] = structure.getFieldDictionary(
					storeFormat.getStoreName(),
					storeFormat.getRecordFormat().getFieldName(fieldIndex))
					.orElse(null/*always null for non-dictionarized fields*/);
		}

		return new DictionaryProviderFromArray(dictionaries);
	}

	/**
	 * Finds the position of the key index among its store's unique indexes.
	 *
	 * @param uniqueIndexFields
	 * @param keyFields
	 * @return The position of the key index, or <code>-1</code> if there is no key.
	 */
	protected static int findKeyIndexPosition(final List<int[]> uniqueIndexFields, final int[] keyFields) {
		// An empty key array means the store has no key, and the result is -1.
		if (keyFields.length > 0) {
			// Arrays.equals compares in order. With unique indexes [[1], [0, 2]], the key [0, 2]
			// is at position 1, while [2, 0] is not found and throws.
			final OptionalInt position = IntStream.range(0, uniqueIndexFields.size())
					.filter(i -> Arrays.equals(uniqueIndexFields.get(i), keyFields))
					.findFirst();
			if (position.isPresent()) {
				return position.getAsInt();
			}
			throw new IllegalArgumentException(String.format(
					"Cannot find the position of the key index %s among the existing unique indexes %s",
					Arrays.toString(keyFields),
					uniqueIndexFields
					.stream()
					.map(Arrays::toString)
					.collect(Collectors.joining(", ", "[", "]"))));
		}
		return -1;
	}

	/**
	 * Validates consistency between store partitioning and reference hierarchy.
	 * Throws a {@link com.ixdaro.tech.core.api.exceptions.ConfigurationException} if the model
	 * is incorrectly configured.
	 *
	 * <ul>
	 *   <li>validates that a partition of the owner store points to a single partition of the target store;</li>
	 *   <li>validates that the partitioning fields of the target store are included in the reference
	 *   and mapped to partitioning fields of the owner store.</li>
	 * </ul>
	 */
	protected void validatePartitioning() throws ConfigurationException {
		// grouping refs (will compare all refs from one store to another one)
		StreamUtil.filter(this.structure.values(), ReferenceDefinition.class)
				.collect(Collectors.groupingBy(
						def -> new Pair<>(def.getOwnerStoreName(), def.getTargetStoreName()),
						Collectors.toList()))
				.values()
				.forEach(refs -> {
					// groupingBy creates no empty groups, so every group has a first element. All
					// references in a group share the same owner and target stores.
					final ReferenceDefinition first = refs.iterator().next();
					final String ownerName = first.getOwnerStoreName();
					final String targetName = first.getTargetStoreName();
					// Reading metadata creates it on first access, and with it the partitionings
					// and NUMA selectors checked below.
					final IStoreMetadata ownerMetadata = this.getStoreMetadata(ownerName);
					final IStoreMetadata targetMetadata = this.getStoreMetadata(targetName);

					// No additional validation is necessary if the target is not partitioned.
					final IPartitioning ownerPartitioning = ownerMetadata.getPartitioning();
					final IPartitioning targetPartitioning = targetMetadata.getPartitioning();
					// A target with a single partition needs no checks, so the NUMA messages below
					// are skipped for it as well.
					if (targetPartitioning.getCardinality() == 1) {
						return;
					}
					// A partitioned target referenced from a single-partition owner is rejected
					// outright.
					if (ownerPartitioning.getCardinality() == 1) {
						throw new ConfigurationException(
								"Store " + ownerName + " is not partitioned but references partitioned store " + targetName + ".",
								"Partition " + ownerName + ".");
					}

					// Log when a reference may link partitions located on different NUMA nodes.

					final IDatastoreNumaNodeSelector ownerSelector = ownerMetadata.getNumaSelector();
					final IDatastoreNumaNodeSelector targetSelector = targetMetadata.getNumaSelector();

					// Holds the owner's partitioning field positions for the membership tests in
					// the loop below.
					final TIntCollection ownerPartitioningFields = new QIntSet(-1);
					ownerPartitioningFields.addAll(ownerPartitioning.getPartitioningFields());
					final int[] targetPartitioningFields = targetPartitioning.getPartitioningFields();
					// Collects the owner-to-target field mapping of all references in the group.
					// putAll lets a later reference replace the target for an owner field it
					// shares with an earlier one.
					TIntIntMap allFieldMapping = null;
					boolean targetSelectorImpliesOwner = false;
					for (final ReferenceDefinition ref : refs) {
						// Owner and target field names are turned into positions in order, so
						// entry i of each array forms one mapped pair.
						final int[] ownerRefFields = ownerMetadata.getStoreFormat().getFieldIndex(ref.getOwnerFields());
						final int[] targetRefFields = targetMetadata.getStoreFormat().getFieldIndex(ref.getTargetFields());
						final TIntIntMap fieldMapping = asMap(ownerRefFields, targetRefFields);
						if (allFieldMapping == null) {
							allFieldMapping = fieldMapping;
						} else {
							allFieldMapping.putAll(fieldMapping);
						}

						// Each reference alone must let an owner partition determine its target
						// partition; it is not enough for the group to do so together.
						if (!targetPartitioning.isImpliedBy(ownerPartitioning, fieldMapping)) {
							throw new ConfigurationException(
									String.format(
											"Considering reference `%s`, a partition in parent store `%s` may point to more than one partition in target store `%s` : this is not supported.",
											ref.getName(),
											ownerName,
											targetName),
									String.format(
											"Review your partitioning scheme configuration: all partitioning fields of `%s` must be used by `%s`, make sure to use compatible partitioning functions.",
											ownerName,
											targetName));
						}

						// The reverse mapping, target to owner, checks whether the target selector
						// determines the owner's. A single reference in the group is enough to set
						// the flag.
						if (ownerSelector.isImpliedBy(targetSelector, asMap(targetRefFields, ownerRefFields))) {
							targetSelectorImpliesOwner = true;
						}

						// Each target partitioning field must be among this reference's target
						// fields, and its paired owner field must partition the owner. If the
						// target is partitioned on field 3, with target fields [3, 5] and owner
						// fields [0, 1], the owner must be partitioned on field 0.
						for (int targetPartitioningField : targetPartitioningFields) {
							boolean usedInRef = false;
							for (int i = 0; i < targetRefFields.length; i++) {
								if (targetRefFields[i] == targetPartitioningField) {
									usedInRef = true;
									int ownerField = ownerRefFields[i];
									if (!ownerPartitioningFields.contains(ownerField)) {
										String ownerFieldName = ownerMetadata.getFieldNames().get(ownerField);
										throw new ConfigurationException(
												"Partitioning on store " + targetName + " includes field " + targetMetadata.getFieldNames().get(targetPartitioningField) +
														" mapped to field " + ownerFieldName + " of store " + ownerName + " which is not part of partitioning.",
												"Add field " + ownerFieldName + " of store " + ownerName + " to its partitioning.");
									}
									// Only the first occurrence of the partitioning field among
									// the target fields is checked.
									break;
								}
							}

							// A target partitioning field that this reference does not map leaves
							// the target partition undetermined, so it throws.
							if (!usedInRef) {
								throw new ConfigurationException(
										"Partitioning on store " + targetName + " includes field " + targetMetadata.getFieldNames().get(targetPartitioningField) +
												" not included in the target fields of reference " + ref.getName() + ".",
										"Remove this field from partitioning.");
							}
						}
					}

					// allFieldMapping is set because the group has at least one reference. A
					// mismatch of NUMA selectors is only logged and never fails validation.
					if (!targetSelector.isImpliedBy(ownerSelector, allFieldMapping)) {
						logger.log(Level.INFO,
								"Store \"" + targetName + "\"'s NUMA selector is not implied by the selector of the referencing store \"" + ownerName + "\". " +
										"Two partitions of store \"" + ownerName + "\" on the same NUMA node may reference two partitions of store \"" + targetName + "\"" +
										" that are NOT on the same NUMA node.");
					}
					// Logged only when no reference in the group gave a target mapping that
					// implies the owner's selector.
					if (!targetSelectorImpliesOwner) {
						logger.log(Level.INFO,
								"Store \"" + ownerName + "\"'s NUMA selector is not implied by the selector of the referenced store \"" + targetName + "\". " +
										"Partitions of store \"" + targetName + "\" may be referenced by partitions of \"" + ownerName + "\"" +
										" located on different NUMA nodes.");
					}
				});
	}

	static TIntIntMap asMap(final int[] keys, final int[] values) {
		// Keys and values are paired by position, so unequal lengths are rejected before any
		// insertion.
		if (keys.length != values.length) {
			throw new IllegalArgumentException(String.format(
					"Not the same size; %d != %d",
					keys.length,
					values.length));
		}

		// Keys [0, 1] with values [3, 5] give {0→3, 1→5}. Keys [0, 0] throw on the second entry
		// because a key may map to one value only.
		final TIntIntMap mapping = new QIntIntHashMap(keys.length);
		for (int i = 0; i < values.length; i++) {
			if (mapping.containsKey(keys[i])) {
				throw new IllegalArgumentException(String.format(
						"Duplicate key %d in %s",
						keys[i],
						Arrays.toString(keys)));
			}
			mapping.put(keys[i], values[i]);
		}

		return mapping;
	}
}
