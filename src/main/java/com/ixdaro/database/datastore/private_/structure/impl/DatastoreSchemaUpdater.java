package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.IFieldDescription;
import com.ixdaro.database.datastore.api.description.IOptimizationDescription;
import com.ixdaro.database.datastore.api.description.IReferenceDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.api.description.impl.ReferenceDescription;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.impl.StoreInternals;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.database.datastore.private_.index.impl.SecondaryIndexesPartitionFactory;
import com.ixdaro.database.datastore.private_.index.impl.UniqueIndexesPartitionFactory;
import com.ixdaro.database.datastore.private_.structure.IStructureUpdatePlan;
import com.ixdaro.database.datastore.private_.structure.LazyResource;
import com.ixdaro.database.datastore.private_.structure.action.IFieldTransformer;
import com.ixdaro.database.datastore.private_.structure.action.IInitializeFieldAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateFieldsAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdatePartitioningAction;
import com.ixdaro.database.datastore.private_.structure.action.IUpdateStoreAction;
import com.ixdaro.database.datastore.private_.structure.action.impl.AddReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.impl.AddStoresAction;
import com.ixdaro.database.datastore.private_.structure.action.impl.InitializeFieldAction;
import com.ixdaro.database.datastore.private_.structure.action.impl.InitializeIndexAction;
import com.ixdaro.database.datastore.private_.structure.action.impl.InitializeReferenceAction;
import com.ixdaro.database.datastore.private_.structure.action.impl.RebindTargetDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.impl.RebuildIndexDictionaryAction;
import com.ixdaro.database.datastore.private_.structure.action.impl.UpdateFieldsAction;
import com.ixdaro.database.datastore.private_.structure.action.impl.UpdateIndexesAction;
import com.ixdaro.database.datastore.private_.structure.action.impl.UpdatePartitioningAction;
import com.ixdaro.database.datastore.private_.structure.graph.DictionaryKey;
import com.ixdaro.database.datastore.private_.structure.graph.FieldKey;
import com.ixdaro.database.datastore.private_.structure.graph.IndexKey;
import com.ixdaro.database.datastore.private_.structure.graph.ReferenceEdge;
import com.ixdaro.database.datastore.private_.structure.graph.ReferenceKey;
import com.ixdaro.database.datastore.private_.structure.graph.StoreKey;
import com.ixdaro.database.internal.schema.FieldDomainDictionaryKey;
import com.ixdaro.database.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.internal.schema.IStructureKey;
import com.ixdaro.database.internal.schema.TableJoin;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.TypeValues;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.exceptions.service.ConflictException;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryProviderFromArray;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.impl.DictionaryConfiguration;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.numa.INumaSelectorDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Implementation of {@link IDatastoreSchemaUpdater}.
 *
 * <p>
 * This class hosts mostly business logic: it contains all methods that handle the way updating a
 * store structure should behave.
 * <p>
 * In a nutshell, it keeps track of the update status and creates a plan of ordered {@link
 * IUpdateAction}s.
 * <p>
 * The model is also aware of the semantics of what it contains and handles accordingly
 * incompatibilities or useless contributions.
 *
 */
public class DatastoreSchemaUpdater extends DatastoreStructure
    implements IInternalDatastoreSchemaUpdater {

  /** Constant pointer to use to fill the graph edges. */
  private static final Object EMPTY_EDGE = new Object();

  /** Store updated by the plan. */
  protected final Set<StoreKey> newStores = new HashSet<>();

  /** Fields updated by the plan. */
  protected final Set<FieldKey> newFields = new HashSet<>();

  /** Indexes updated by the plan. */
  protected final Set<IndexKey> newIndexes = new HashSet<>();

  /** Dictionaries updated by the plan. */
  protected final Set<DictionaryKey> newDictionaries = new HashSet<>();

  /** References updated by the plan. */
  protected final Set<ReferenceKey> newReferences = new HashSet<>();

  /**
   * The previously initialized dictionaries.
   */
  protected final Map<FieldKey, IDictionary<?>> previousDictionaries;

  /**
   * The schema status. Once frozen, no more contribution is accepted.
   */
  protected boolean frozen = false;

  /** List of ordered actions that were not yet consumed. */
  protected final List<IUpdateAction> actions = new ArrayList<>();

  /**
   * The dictionary transaction responsible for updating dictionary.
   */
  protected final IDomainDictionaryTransaction dictionaryTransaction;

  /**
   * Main constructor of the model based on an initial structure and the transaction to perform on
   * the dictionaries.
   *
   * @param from the previous structure
   * @param datastoreDictionaryTransaction the transaction to use for dictionary mutations
   */
  public DatastoreSchemaUpdater(
      DatastoreStructure from,
      IDomainDictionaryTransaction datastoreDictionaryTransaction) {
    super(from);
    // Captured from the initial structure before any edit. Later rebinding does not change which
    // dictionaries count as previous.
    this.previousDictionaries = collectExistingDictionaries(from);
    this.dictionaryTransaction = datastoreDictionaryTransaction;
  }

  /**
   * Discover the previously initialized dictionaries.
   *
   * @param structure The previous structure where to search the dictionaries.
   * @return A map containing all dictionaries for each dictionarized field that was previously
   *         (intrinsically) dictionarized.
   */
  protected static Map<FieldKey, IDictionary<?>> collectExistingDictionaries(
      DatastoreStructure structure) {
    // Only field nodes that have a dictionary are kept. Fields without one are absent from the map
    // rather than mapped to null.
    return StreamUtil.filter(structure.structure.keySet(), FieldKey.class)
        .map(field -> structure.getFieldDictionary(field)
                .<Map.Entry<FieldKey, ? extends IDictionary<?>>>map(dic -> Map.entry(field, dic))
                .orElse(null)
        )
        .filter(Objects::nonNull)
        .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Editing an editable structure is forbidden.
   */
  @Override
  public IInternalDatastoreSchemaUpdater edit() {
    // An updater cannot be edited again. Edits go through this object until it is frozen.
    throw new IllegalStateException("This is already an editable structure.");
  }

  @Override
  public IDatastoreSchemaDescription getCurrentSchema() {
    // The description is built from a defensive structure, so callers cannot reach the live graph
    // through it.
    return this.asDefensiveStructure().toDescription();
  }

  /**
   * Returns the current dictionary transaction.
   */
  @Override
  public IDomainDictionaryTransaction getCurrentDictionaryTransaction() {
    return this.dictionaryTransaction;
  }

  /**
   * Finish the update process and create a plan of updates to be applied.
   */
  @Override
  public IInternalDatastoreStructure freeze() {
    if (!this.frozen) {
      this.frozen = true;

      // The frozen flag is set before the commit and the checks. A second call therefore skips all
      // of them and only returns a new structure. From this point on, every contribution through
      // addAction throws.
      this.dictionaryTransaction.commit();

      validate();

      // A single-element array, because the lambda below cannot assign a local variable.
      final boolean[] isAnyInitializedFieldAction = { false };
      // Stores are visited owners first. Once a store with a field-initialization action has been
      // seen, every store visited after it is checked for a partitioning update, and the
      // combination throws. The store that sets the flag is not checked itself, and stores visited
      // before it are never checked.
      this.forEachStore(StoreOrder.FROM_OWNERS, store -> {
        String storeName = store.getName();
        if (!isAnyInitializedFieldAction[0]) {
          // detect if there is any init field action for that store
          isAnyInitializedFieldAction[0] = StreamUtil
              .filter(this.actions, IInitializeFieldAction.class)
              .anyMatch(action -> action.getStoreName().equals(storeName));
        } else {
          // detect if there is both an init field on an owner and a partitioning update on
          // this target, raises exception
          if (StreamUtil
              .filter(this.actions, IUpdatePartitioningAction.class)
              .anyMatch(action -> action.getStoreName().equals(storeName))) {
            throw new IxdaRoRuntimeException(
                "Updating partitioning of target store "
                    + storeName
                    + " is not supported yet when also adding an initialized field on a corresponding owner store."
            );
          }
        }
      });

      // sort the actions in a logical order
      this.sortActions();
    }

    // Returns a new DatastoreStructure on every call, including calls after the first freeze.
    return new DatastoreStructure(this);
  }

  /**
   * Sort the actions: here are the different categories that will be used:
   *
   * <pre>
   * {@link IUpdateStoreAction} (sorted by store from target to owners)
   * {@link IUpdatePartitioningAction}
   * {@link IInitializeFieldAction}
   * </pre>
   */
  private void sortActions() {
    // Positions are numbered from 0 in target-to-owner order, so a target store always has a lower
    // position than any of its owners.
    final Map<String, Integer> storePositions = new HashMap<>(this.getStoreCount());
    this.forEachStoreFromTarget(new Consumer<>() {
      // The counter lives in an anonymous class because a lambda cannot increment a captured
      // local.
      int pos = -1;

      @Override
      public void accept(String storeName) {
        storePositions.put(storeName, ++pos);
      }
    });

    // Actions that are not IUpdateStoreAction sort first, because false orders before true. The
    // position key is read for every pair that ties on the first key, so each queued action must
    // be an IUpdateStoreAction whose store is in storePositions. Store actions then run from the
    // target store to its owners. For example, with positions C=0, B=1 and A=2, the actions on C
    // run before those on B, and those on B before those on A. Within one store the order is:
    // plain actions, then field initializations, then partitioning updates. List.sort is stable,
    // so actions with equal keys keep the order in which they were queued.
    this.actions.sort(Comparator
        .comparing(IUpdateStoreAction.class::isInstance)
        .thenComparing(action -> {
          assert action instanceof IUpdateStoreAction : action;
          final String storeName = ((IUpdateStoreAction) action).getStoreName();
          return storePositions.get(storeName);
        })
        .thenComparing(IUpdatePartitioningAction.class::isInstance)
        .thenComparing(IInitializeFieldAction.class::isInstance)
    );
  }

  /**
   * Returns whether the new schema has at least one NUMA selector configuration.
   */
  @Override
  public boolean hasNumaSelector() {
    // The whole schema description is rebuilt on every call.
    return this.getCurrentSchema()
        .getTables()
        .stream()
        .map(IStoreDescription::getNumaSelector)
        .anyMatch(Objects::nonNull);
  }

  /**
   * Utility method to retrieve the plan of updates.
   */
  @Override
  public IStructureUpdatePlan buildPlan() {
    // The plan needs the final metadata, which is only available after freezing.
    this.ensureFrozen();

    return new StructureUpdatePlan(
        this.actions,
        new StoreMetadataHolder(
            this.createSchemaMetadata(), this::getStoreInternals
        )

    );
  }

  /**
   * Assert that the structure is still editable.
   */
  protected void ensureNotFrozen() {
    if (this.frozen) {
      throw new IllegalStateException(
          "Contribution after building the plan is forbidden."
      );
    }
  }

  /**
   * Assert that the structure has been frozen.
   */
  protected void ensureFrozen() {
    if (!this.frozen) {
      throw new IllegalStateException(
          "The structure should be frozen."
      );
    }
  }

  /**
   * Queue a new update action.
   *
   * @param actionToAdd the action to add
   */
  protected void addAction(IUpdateAction actionToAdd) {
    this.ensureNotFrozen();

    // a store action marks the store and its owners as changed
    if (actionToAdd instanceof IUpdateStoreAction) {
      // The store and its owners are reset before the deduplication below. The reset therefore
      // happens even when the action itself is dropped.
      this.markStoreAsChanged(
          new StoreKey(((IUpdateStoreAction) actionToAdd).getStoreName()));
    }

    if (actionToAdd instanceof IUpdateStoreAction) {
      String storeName = ((IUpdateStoreAction) actionToAdd).getStoreName();
      // A store created in this update already gets all of its content from the store creation, so
      // per-store actions for it are dropped.
      if (this.newStores.contains(new StoreKey(storeName))) {
        // a new store already implies everything
        return;
      }

      if (actionToAdd instanceof IUpdateFieldsAction) {
        Set<String> transformedFieldNames =
            ((IUpdateFieldsAction) actionToAdd).getTransformedFieldNames();
        if (!transformedFieldNames.isEmpty()) {
          // A single added field is expected here. Only that one field is checked against
          // newFields.
          assert transformedFieldNames.size() == 1
              : "A newly added IUpdateFieldsAction should not transform more than one field.";
          if (this.newFields.contains(
              new FieldKey(storeName, transformedFieldNames.iterator().next())
          )) {
            // a new field already implies everything
            return;
          }
        }
      }
    }

    // normal case:
    // a) iterate over the existing actions
    // b) ignore it if it is already fulfilled
    // c) combine with previous action
    // d) remove the actions the new one implies and append the new action
    final ListIterator<IUpdateAction> actionIt = this.actions.listIterator();
    // The loop stops at the first existing action that already implies the new one, or at the
    // first fields action on the same store. That fields action is replaced in place by the
    // combination, so it keeps its position in the queue.
    while (actionIt.hasNext()) {
      final IUpdateAction currentAction = actionIt.next();
      if (currentAction.implies(actionToAdd)) {
        // nothing to do, it's already handled
        return;
      } else if (currentAction instanceof IUpdateFieldsAction
          && actionToAdd instanceof IUpdateFieldsAction
          && (((IUpdateFieldsAction) currentAction).getStoreName()
              .equals(((IUpdateFieldsAction) actionToAdd).getStoreName()))) {
        // combine actions on the same store
        final IUpdateFieldsAction combination = ((IUpdateFieldsAction) currentAction)
            .combine((IUpdateFieldsAction) actionToAdd);
        actionIt.set(combination);

        return;
      }
    }

    // none of the current actions could be used or fulfilled the new target:
    // remove the actions implied by the new target and add it
    this.actions.removeIf(actionToAdd::implies);
    this.actions.add(actionToAdd);
  }

  /**
   * Add as many actions as wanted.
   *
   * @param actions the actions to add in order
   */
  protected void addActions(IUpdateAction... actions) {
    // Actions are queued in argument order, and each one goes through the deduplication in
    // addAction.
    Stream.of(actions).forEach(this::addAction);
  }

  /**
   * Add a new store to the structure.
   *
   * @param storeDesc the store description to add
   */
  @Override
  public void addStore(IStoreDescription storeDesc) {
    this.ensureNotFrozen();

    StructureValidator.validate(storeDesc);

    // the store must not exist yet
    StoreKey storeKey = new StoreKey(storeDesc.getName());
    if (this.structure.containsKey(storeKey)) {
      throw new ConflictException("Store already exists: " + storeDesc.getName());
    }

    final StoreDefinition storeDef = StoreDefinition
        .fromDescription(this.storeIdGenerator.getAsInt(), storeDesc);
    this.structure.addNode(storeKey, storeDef);
    // declare that we created a store
    this.newStores.add(storeKey);

    // all fields that were described should be added as well
    for (IFieldDescription fieldDescription : storeDesc.getFields()) {
      // Fields get their index from the current field count, so they are numbered in description
      // order: 0, 1, 2, and so on.
      this.addField(storeDesc.getName(), fieldDescription);
    }

    // make a key index on the store
    if (!storeDesc.getKeyFieldNames().isEmpty()) {
      // A key index is only created when key fields are declared.
      this.addIndex(storeDesc.getName(), StoreIndexType.key(), storeDesc.getKeyFieldNames());
    }

    // add indexes, and declare that the fields must be indexed
    for (IOptimizationDescription optimization : storeDesc.getOptimizationDescriptions()) {
      switch (optimization.getType()) {
        case SECONDARY_INDEX -> this.addSecondaryIndex(storeDesc.getName(),
            optimization.getFieldsNames());
        case UNIQUE_INDEX -> this.addUniqueIndex(storeDesc.getName(), optimization.getFieldsNames());
        default -> throw new IllegalStateException(
            "Unsupported optimization type " + optimization.getType()
        );
      }
    }

    // Partitioning fields are dictionarized after all fields exist, because dictionarizeField
    // needs their definitions.
    this.dictionarizePartitioningFields(storeDef);

    this.addAction(new AddStoresAction());
  }

  private void dictionarizePartitioningFields(final StoreDefinition storeDef) {
    final IPartitioningDescription partitioningDesc = storeDef.getPartitioningDescription();
    if (partitioningDesc == null) {
      // no need to build the partitioning if the store isn't partitioned.
      return;
    }

    final String storeName = storeDef.getName();
    try {
      // Any failure while dictionarizing a partitioning field, including an unknown field name, is
      // reported as a configuration error on the store.
      for (final String field : partitioningDesc.getPartitioningFields()) {
        this.dictionarizeField(new StoreField(storeName, field));
      }
    } catch (Exception e) {
      throw new ConfigurationException(
          "Issue with the partitioning of " + storeName + " store.",
          "Check the partitioning's configuration/expression",
          e
      );
    }
  }

  protected Supplier<IStoreMetadata> createStoreMetadataSupplier(String storeName) {
    // These suppliers are evaluated when the plan runs. The getters they call throw until the
    // updater is frozen, so they must not be invoked during editing.
    return () -> this.getStoreMetadata(storeName);
  }

  protected Supplier<StoreInternals> createStoreInternalsSupplier(String storeName) {
    return () -> this.getStoreInternals(storeName);
  }

  protected Supplier<IAllocationSettings[]> createAllocationSettingsSupplier(String storeName) {
    return () -> this.getAllocationSettings(storeName);
  }

  protected Supplier<IReferenceMetadata> createReferenceMetadataSupplier(
      String storeName,
      String referenceName) {
    return () -> this.getReferenceMetadata(storeName, referenceName);
  }

  /**
   * Remove a store from the structure. The store should not have any reference pointing to it or
   * from it.
   *
   * @param storeName the store to remove
   */
  @Override
  public void removeTable(String storeName) {
    StoreKey storeKey = new StoreKey(storeName);
    if (!this.structure.containsKey(storeKey)) {
      throw new NotFoundException("Unknown store " + storeName);
    }

    // check the consistency of removing the store:
    // it should be isolated from any reference
    this.ensureStoreIsIsolated(storeKey);

    // remove all indexes and fields
    final List<IStructureKey> outgoingEntries = List.copyOf(this.structure.getEdgesFrom(storeKey).keySet());
    StreamUtil.filter(outgoingEntries, IndexKey.class)
        .forEach(this::doRemoveIndex);
    StreamUtil.filter(outgoingEntries, FieldKey.class)
        .forEach(this::doRemoveField);

    // Removing the indexes and fields must leave the store with no outgoing edge. References were
    // already ruled out by the isolation check.
    assert this.structure.getEdgesFrom(storeKey).isEmpty();

    this.structure.removeNode(storeKey);
  }

  private void ensureStoreIsIsolated(final StoreKey storeKey) {
    this.ensureNoOutgoingReferences(storeKey);
    this.ensureNoIncomingReferences(storeKey);
  }

  private void ensureNoOutgoingReferences(final StoreKey storeKey) {
    final List<String> stores = this.getStoreReferences(storeKey.getName())
        .stream()
        .map(ReferenceDefinition::getTargetStoreName)
        .toList();
    if (!stores.isEmpty()) {
      throw new IllegalStateException(
          "Cannot remove store " + storeKey + " because it has references to " + stores);
    }
  }

  private void ensureNoIncomingReferences(final StoreKey storeKey) {
    final List<String> stores = this.getReferencingStores(storeKey.getName())
        .stream()
        .map(ReferenceDefinition::getOwnerStoreName)
        .toList();
    if (!stores.isEmpty()) {
      throw new IllegalStateException(
          "Cannot remove store " + storeKey + " because it has references from " + stores);
    }
  }

  private void doRemoveIndex(final IndexKey indexKey) {
    final Optional<DictionaryKey> optDictionaryKey = this.getIndexDictionaryKey(indexKey);
    // Delete the dictionary only when it is not shared with another index
    if (optDictionaryKey.isPresent() && !this.isSharedIndexDictionary(indexKey)) {
      this.doRemoveIndexDictionary(optDictionaryKey.get());
    }

    this.structure.removeNode(indexKey);
  }

  private void doRemoveIndexDictionary(DictionaryKey dictionaryKey) {
    // Index dictionaries are never added to newDictionaries (see createIndexDictionary), so that
    // set is left untouched.
    this.structure.removeNode(dictionaryKey);
    // no need to update newDictionaries.
  }

  private void doRemoveField(FieldKey fieldKey) {
    final Optional<DictionaryKey> optDictionaryKey = this.getFieldDictionaryKey(fieldKey);
    // Delete the dictionary only when it is not shared with another field
    if (optDictionaryKey.isPresent() && !this.isSharedFieldDictionary(optDictionaryKey.get())) {
      this.doRemoveFieldDictionary(optDictionaryKey.get());
    }
    this.structure.removeNode(fieldKey);

    assert this.structure.getEdgesFrom(fieldKey).isEmpty();
  }

  private void doRemoveFieldDictionary(DictionaryKey dictionaryKey) {
    this.structure.removeNode(dictionaryKey);
    // Field dictionaries are registered in newDictionaries when created, so they are removed from
    // it as well.
    this.newDictionaries.remove(dictionaryKey);
  }

  /**
   * Add a field to a store. The field should not already exist.
   *
   * @param storeName name of the store to add the field to
   * @param fieldDescription the new field to add
   */
  @Override
  public void addField(String storeName, IFieldDescription fieldDescription) {
    this.ensureNotFrozen();

    // check the field consistency
    StructureValidator.validate(storeName, fieldDescription);

    final String fieldName = fieldDescription.getName();
    // the field must not exist yet
    final FieldKey fieldKey = new FieldKey(storeName, fieldName);
    // Adding a field that already exists is a conflict, not a no-op.
    if (this.structure.containsKey(fieldKey)) {
      throw new ConflictException(
          "Field already exists: " + fieldKey.toString());
    }

    // connect the field to its store
    final int fieldIndex = this.getStoreFieldCount(storeName);
    this.structure.addNode(fieldKey, new FieldDefinition(fieldIndex, fieldDescription));
    // The edge carries no data. Only its presence links the store to the field.
    this.structure.setEdge(new StoreKey(storeName), fieldKey, EMPTY_EDGE);
    // declare that we created a field
    this.newFields.add(fieldKey);

    this.addAction(UpdateFieldsAction.addOrRemoveField(
        storeName,
        this.createStoreMetadataSupplier(storeName),
        this.createAllocationSettingsSupplier(storeName),
        this.createInitializedFieldPredicate(storeName)
    ));

    // The field update is queued before the dictionary is attached. Dictionarizing then queues
    // another field action on the same store, which addAction combines with this one.
    if (fieldDescription.isDictionarized()) {
      // also connect the field to a dictionary
      this.dictionarizeField(fieldKey.toStoreField());
    }
  }

  @Override
  public void addField(
      String storeName,
      IFieldDescription fieldDescription,
      ISelection selection,
      IInitializeFieldProcedure procedure) {
    // The initialization selection must start from the store that receives the field.
    if (!selection.getBaseStore().equals(storeName)) {
      throw new IllegalArgumentException(
          "Selection base store " + selection.getBaseStore() +
              " must be the same than the updated store " + storeName
      );
    }
    this.addField(storeName, fieldDescription);
    final FieldKey fieldKey = new FieldKey(storeName, fieldDescription.getName());
    // The dictionaries of the selected fields are resolved only when the plan runs. The target
    // dictionary supplier yields null if the field is not dictionarized.
    this.addAction(new InitializeFieldAction(
        fieldKey,
        this.createStoreMetadataSupplier(storeName),
        selection,
        procedure,
        () -> new DictionaryProviderFromArray(this.getDictionariesFromSelection(selection)),
        this.createDictionaryOrNullSupplier(fieldKey)
    ));
  }

  private IntPredicate createInitializedFieldPredicate(String storeName) {
    // The action list is read when the predicate is evaluated, so it sees the actions as sorted at
    // freeze time. getFieldName also requires the frozen state.
    return fieldIndex -> {
      final String fieldName = this.getFieldName(storeName, fieldIndex);
      return StreamUtil
          .filter(this.actions.stream(), IInitializeFieldAction.class)
          .anyMatch(
              action -> action.getStoreName().equals(storeName) && action.getFieldName()
                  .equals(fieldName)
          );
    };
  }

  @SuppressWarnings("unchecked")
  private IDictionary<Object>[] getDictionariesFromSelection(ISelection selection) {
    // ask this only when the properties should be final
    this.ensureFrozen();

    final String baseStoreName = selection.getBaseStore();

    // The array is parallel to the selection fields, with null for fields that are not
    // dictionarized. For example, fields [a, b] where only b is dictionarized give [null,
    // dictionary of b].
    return selection.getFields()
        .stream()
        // convert to reachable field
        .map((AliasedField aliasedField) -> new ReachableField(
            baseStoreName,
            aliasedField.getFieldPath()
        ))
        // resolve the base store field
        .map((ReachableField reachableField) -> SchemaHelper.resolve(
            this.getStoreMetadata(baseStoreName),
            reachableField
        ))
        .map((StoreField storeField) -> new FieldKey(storeField.getStore(), storeField.getName()))
        // retrieve the dictionary if it exists
        .map(fieldKey -> this.getFieldDictionary(fieldKey))
        .map(optionalDictionary -> optionalDictionary.orElse(null))
        // store them in an array
        .toArray(size -> (IDictionary<Object>[]) ArrayUtil.genericArray(IDictionary.class, size));
  }

  /**
   * Update a store and all its owners, to state that their content changed. Note: Reference are
   * updatable too, so this might modify more than just the stores themselves.
   *
   * @param storeKey the store to update
   */
  protected void markStoreAsChanged(StoreKey storeKey) {
    // All lazily built store resources are replaced with empty ones, so they are recomputed from
    // the updated definitions on the next access.
    visitStoreAndOwners(
        storeKey,
        storeDef -> {
          // reset the store metadata
          final StoreDefinition resetDef = StoreDefinition.from(storeDef)
              .metadata(new LazyResource<>())
              .storeInternals(new LazyResource<>())
              .uniqueIndexesFactory(new LazyResource<>())
              .secondaryIndexesFactory(new LazyResource<>())
              .referenceFactories(new LazyResource<>())
              .build();

          this.structure.addNode(new StoreKey(storeDef.getName()), resetDef);
        },
        (incomingRef, ownerDef) -> {
          // A reference whose metadata was never built has nothing to reset. Its owner is not
          // queued through that reference.
          if (incomingRef.isMetadataInitialized()) {
            // reset the reference metadata
            final ReferenceDefinition resetDef = ReferenceDefinition.resetMetadata(incomingRef);
            this.structure.addNode(
                new ReferenceKey(incomingRef.getName(), incomingRef.getOwnerStoreName()),
                resetDef
            );
            return true;
          } else {
            return false;
          }
        }
    );
  }

  /**
   * Mark a store and all its owners for their NUMA selectors to be updated the next time they are
   * fetched.
   */
  protected void invalidateNumaSelectors(StoreKey startStoreKey) {
    // NUMA selectors that were never built are left alone. Owners are always visited, whatever the
    // state of the reference.
    visitStoreAndOwners(startStoreKey, storeDef -> {
      if (storeDef.getNumaSelector().isInitialized()) {
        final StoreDefinition resetDef = StoreDefinition.from(storeDef)
            .numaNodeSelector(new LazyResource<>())
            .build();

        this.structure.addNode(new StoreKey(resetDef.getName()), resetDef);
      }
    }, (refDef, ownerDef) -> true);
  }

  /**
   * Reset an index dictionary to clear all metadata.
   *
   * @param indexKey the index to reset
   */
  protected void invalidateIndexDictionary(IndexKey indexKey) {
    // Every index built by createIndex has a dictionary. An index without one is an inconsistent
    // structure.
    final DictionaryKey dictionaryKey = this.getIndexDictionaryKey(indexKey).orElseThrow(
        () -> new IllegalStateException(
            "Index " + indexKey + " does not have a dictionary."
        )
    );
    final IndexDictionaryDefinition currentDictionaryDef = this.getIndexDictionaryDefinition(
        dictionaryKey
    );
    // A dictionary that was never built holds no state to discard.
    if (!currentDictionaryDef.factory.isInitialized()) {
      // no dictionary previously initialized, nothing to reset
      return;
    }

    // re-create a new dictionary to bind the links with the dependencies
    final DictionaryKey newDictionaryKey = this.createIndexDictionary(indexKey);
    this.relink(dictionaryKey, newDictionaryKey);

    // delete previous dictionary
    this.structure.removeNode(dictionaryKey);
  }

  /**
   * Redirect all nodes that were pointing to a node (old) so that they point to another node (new).
   *
   * @param previousKey the node to replace
   * @param newKey the node to use in place
   */
  protected void relink(IStructureKey previousKey, IStructureKey newKey) {
    // Only incoming edges move, and each keeps its edge value. Edges leaving previousKey are not
    // copied.
    this.structure.getEdgesTo(previousKey)
        .forEach((from, edge) -> this.structure.setEdge(from, newKey, edge));
  }

  /**
   * Execute an action on a store, and search recursively all its owner to update the visited stores
   * and/or the visited references.
   *
   * @param startStoreKey the start store
   * @param visitAction the visitor for the stores
   * @param visitOwner the visitor for the references: in case the reference should be skipped, the
   *        visitor returns false to prevent the owner from being visited
   */
  protected void visitStoreAndOwners(
      StoreKey startStoreKey,
      Consumer<StoreDefinition> visitAction,
      BiPredicate<ReferenceDefinition, StoreDefinition> visitOwner) {
    // Breadth-first walk from the start store up through the references that point to it. The
    // visited set stops diamonds and cycles from visiting a store twice.
    Queue<StoreKey> storesToUpdate = new LinkedList<>();
    Set<StoreKey> visited = new HashSet<>();
    storesToUpdate.offer(startStoreKey);

    for (StoreKey storeKey = storesToUpdate.poll(); storeKey != null;
         storeKey =
             storesToUpdate.poll()) {
      // update the definition
      final StoreDefinition storeDefinition = this.getStoreDefinition(storeKey);
      if (visited.add(storeKey)) {
        // apply the visitor
        visitAction.accept(storeDefinition);

        // differentiate the incoming references that should be visited
        StreamUtil
            .filter(this.structure.getEdgesTo(storeKey).keySet(), ReferenceKey.class)
            .flatMap((ReferenceKey refKey) -> {
              final ReferenceDefinition referenceDef = this.getReferenceDefinition(refKey);
              return StreamUtil
                  .filter(this.structure.getEdgesTo(refKey).keySet(), StoreKey.class)
                  .filter(ownerKey -> visitOwner.test(
                      referenceDef,
                      this.getStoreDefinition(ownerKey)
                  ));
            })
            .forEach(storesToUpdate::add);
      }
    }
  }

  /**
   * Remove a field from a store. Not supported yet.
   *
   * @param field the field to remove
   */
  @Override
  public void removeField(StoreField field) {
    FieldKey fieldKey = FieldKey.fromStoreField(field);
    // A field created in this update is rejected with a conflict. Every other field ends in
    // UnsupportedOperationException.
    if (this.newFields.contains(fieldKey)) {
      throw new ConflictException("Cannot remove a field that was just created: " + fieldKey);
    }

    throw new UnsupportedOperationException("TODO later");
  }

  /**
   * Remove a join from a store. Not supported yet.
   *
   * @param sourceTable the table declaring the join
   * @param joinName the name of the join to remove
   */
  @Override
  public void removeJoin(String sourceTable, String joinName) {
    throw new UnsupportedOperationException(
        "Removing a join is not supported yet. (internal: PIVOT-5648)");
  }

  /**
   * Create a field dictionary definition from the given configuration and register it as a new
   * dictionary.
   * <p>
   * This creates a dictionary definition, but no dictionary instance.
   *
   * @param config the dictionary configuration
   * @return the dictionary key
   */
  protected DictionaryKey createFieldDictionaryKey(DictionaryConfiguration config) {
    // Dictionaries created here are recorded in newDictionaries. selectFieldToRedictionarize
    // prefers to replace them over dictionaries from the previous structure.
    final DictionaryKey dictionaryKey = this.generateDictionaryKey();

    final FieldDictionaryDefinition dictionaryDef =
        new FieldDictionaryDefinition(dictionaryKey, config);
    this.structure.addNode(dictionaryKey, dictionaryDef);
    this.newDictionaries.add(dictionaryKey);

    return dictionaryKey;
  }

  /**
   * Generate a new dictionary key.
   *
   * @return the new dictionary key
   */
  protected DictionaryKey generateDictionaryKey() {
    return new DictionaryKey(this.dicIdGenerator.getAsInt());
  }

  /**
   * Initialize a dictionary for a field, unless the field already has one.
   *
   * @param field the field to initialize the dictionary for
   */
  @Override
  public void dictionarizeField(StoreField field) {
    this.ensureNotFrozen();

    // A field that already has a dictionary keeps it, whatever configuration it has.
    if (this.hasDictionary(field.getStore(), field.getName())) {
      return;
    }

    final FieldKey fieldKey = new FieldKey(field.getStore(), field.getName());
    // The definition is marked dictionarized first, because the dictionary configuration is
    // derived from it.
    final FieldDefinition fieldDefinition = this.markFieldAsDictionarized(fieldKey);
    final DictionaryKey dictionaryKey = this.createFieldDictionaryKey(
        fieldDefinition.getDictionaryConfig());
    this.doDictionarizeField(fieldKey, dictionaryKey);
  }

  @Override
  public void dictionarizeField(ReachableField field) {
    this.dictionarizeField(this.getTargetField(field));
  }

  /**
   * Replace a field definition with a dictionarized definition.
   * <p>
   * This does not connect the field to any dictionary.
   *
   * @param fieldKey the field to dictionarize
   * @return the new definition
   * @see #dictionarizeField(StoreField)
   */
  protected FieldDefinition markFieldAsDictionarized(FieldKey fieldKey) {
    final FieldDefinition newDefinition = this.getFieldDefinition(fieldKey).dictionarize();
    this.structure.addNode(fieldKey, newDefinition);

    return newDefinition;
  }

  /**
   * Make a field part of a dictionary, register it in the dictionary transaction and queue the
   * field update.
   *
   * @param fieldKey the field to add
   * @param dictionaryKey the dictionary to add
   */
  protected void doDictionarizeField(FieldKey fieldKey, DictionaryKey dictionaryKey) {
    final String storeName = fieldKey.getStore();
    // Must run before the edge below is set. A field never gets a second dictionary edge.
    assert !this.hasDictionary(storeName, fieldKey.getName()) : fieldKey;

    this.structure.setEdge(fieldKey, dictionaryKey, EMPTY_EDGE);

    final FieldDomainDictionaryKey fieldDomainDictionaryKey = this.getDictionaryKeyForField(
        fieldKey);
    final DictionaryConfiguration dictionaryConfig = this.getFieldDictionaryDefinition(dictionaryKey).getConfig();
    // The transaction receives a new dictionary for the field's domain key, even when the field
    // joins a dictionary that already exists.
    this.dictionaryTransaction.newDictionary(fieldDomainDictionaryKey, dictionaryConfig);

    // The previous dictionary is null for fields that were not dictionarized in the initial
    // structure.
    this.addAction(UpdateFieldsAction.updateField(
        fieldKey,
        this.createStoreMetadataSupplier(storeName),
        this.createAllocationSettingsSupplier(storeName),
        this.createInitializedFieldPredicate(storeName),
        this.previousDictionaries.get(fieldKey), this.createDictionarySupplier(fieldKey)

    ));
  }

  protected Supplier<IWritableDictionary<Object>> createDictionarySupplier(FieldKey field) {
    // Resolved when the plan runs. It throws if the field has no dictionary at that point.
    return () -> (IWritableDictionary<Object>) this.getFieldDictionary(field)
        .orElseThrow(() -> new IllegalStateException("Cannot find dictionary for " + field + "."));
  }

  protected Supplier<IWritableDictionary<Object>> createDictionaryOrNullSupplier(FieldKey field) {
    return () -> (IWritableDictionary<Object>) this.getFieldDictionary(field).orElse(null);
  }

  /**
   * Declare that the field should support the empty string value.
   *
   * @param field the field changing behavior
   */
  private void supportEmptyString(StoreField field) {
    this.ensureNotFrozen();

    FieldKey fieldKey = FieldKey.fromStoreField(field);
    FieldDefinition currentFieldDefinition = this.getFieldDefinition(fieldKey);
    // Only types that can hold a string may accept the empty string. Accepting it twice is a
    // no-op.
    if (!currentFieldDefinition.getDescription().getType().canBeString()) {
      throw new UnsupportedOperationException(
          "Cannot support empty String on a non String or Object field " + field + ".");
    }
    if (currentFieldDefinition.getDescription().getType().supportEmptyString()) {
      return;
    }

    // Existing values need no rewrite, since no stored value was the empty string. Only the store
    // definitions are reset.
    FieldDefinition newFieldDefinition = currentFieldDefinition.supportEmptyString();
    this.structure.addNode(fieldKey, newFieldDefinition);

    this.markStoreAsChanged(new StoreKey(fieldKey.getStore()));
  }

  /**
   * Declare that the field should not support the empty string value.
   *
   * @param field the field changing behavior
   */
  @Override
  public void rejectEmptyString(StoreField field) {
    this.ensureNotFrozen();
    // the field is made non-nullable before rejecting the empty string
    this.makeFieldNonNullable(field, Optional.empty());
    this.doRejectEmptyString(field);
  }

  /**
   * Do declare that the field should not support the empty string value.
   *
   * @param field the field changing behavior
   */
  private void doRejectEmptyString(StoreField field) {
    this.ensureNotFrozen();

    FieldKey fieldKey = FieldKey.fromStoreField(field);
    FieldDefinition currentFieldDefinition = this.getFieldDefinition(fieldKey);
    if (!currentFieldDefinition.getDescription().getType().canBeString()) {
      throw new UnsupportedOperationException(
          "Cannot reject empty String on a non String or Object field " + field + ".");
    }
    // An empty-string default would contradict the new rule, so it is first replaced by the type's
    // global default.
    if (!currentFieldDefinition.isNullable()
        && currentFieldDefinition.getDefaultValue().toString().isEmpty()) {
      // the default value is the empty string, replace it with the global default value
      this.changeDefaultValue(field, TypeValues.getGlobalDefaultValue(currentFieldDefinition.getType()));
      // changeDefaultValue stored a new definition, so it is read again.
      currentFieldDefinition = this.getFieldDefinition(fieldKey);
    }
    if (!currentFieldDefinition.getDescription().getType().supportEmptyString()) {
      return;
    }

    final FieldDefinition newFieldDefinition = currentFieldDefinition.rejectEmptyString();
    this.structure.addNode(fieldKey, newFieldDefinition);

    // Fields that were not dictionarized in the initial structure always get a full field update.
    if (this.previousDictionaries.containsKey(fieldKey)) {
      final IDictionary<Object> dictionary =
          (IDictionary<Object>) this.previousDictionaries.get(fieldKey);

      // If the previous dictionary never encoded "", no stored value changes. The stores only need
      // fresh metadata.
      if (dictionary.getPosition("") == -1) {
        // no empty string in the previous dictionary: the field values don't need to be updated
        this.markStoreAsChanged(new StoreKey(fieldKey.getStore()));
        return;
      } else if (this.isUsedByExistingIndex(field, IndexType.UNIQUE)) {
        // there already is an empty string, if that field is used in a unique index in the
        // previous dictionary, some values could be conflicting with the default value that
        // will replace the empty string
        throw new ConflictException("Field " + field + " cannot reject empty String because it is"
            + " involved in a unique index: this might create a duplicate when converting empty "
            + "String into default value.");
      }
    }

    this.updateField(fieldKey);
  }

  /**
   * Declare that the field should not accept null values anymore. Replaces the null values by the
   * default value.
   *
   * @param field the field changing behavior
   * @param defaultValue the value to use as default value
   */
  @Override
  public void makeFieldNonNullable(StoreField field, Optional<Object> defaultValue) {
    this.ensureNotFrozen();

    FieldKey fieldKey = FieldKey.fromStoreField(field);
    FieldDefinition currentFieldDefinition = this.getFieldDefinition(fieldKey);
    // Already non-nullable: the requested default value is ignored here.
    if (!currentFieldDefinition.isNullable()) {
      return;
    }

    if (this.isUsedByExistingIndex(field, IndexType.UNIQUE)) {
      assert
          this.previousDictionaries.containsKey(fieldKey) : "An indexed field must be dictionarized.";
      final IDictionary<?> dictionary = this.previousDictionaries.get(fieldKey);

      // With at most one distinct value, replacing null cannot create a duplicate. For example, a
      // dictionary holding null and "A" has size 2 and is rejected, whatever default is requested.
      if (dictionary.size() > 1) {
        // there already is more than one entry in the dictionary, therefore replacing null
        // with the default value might cause conflicts
        throw new ConflictException("Field " + field + " cannot be set to non-nullable because "
            + "it is involved in a unique index: this might create a duplicate when converting "
            + "null value into default value.");
      }
    }

    final Object newDefaultValue = defaultValue
        .orElseGet(() -> TypeValues.getGlobalDefaultValue(currentFieldDefinition.getType()));
    final FieldDefinition newFieldDefinition = currentFieldDefinition.makeNonNullable(
        newDefaultValue);
    this.structure.addNode(fieldKey, newFieldDefinition);

    // The new default is checked against the type with nullable passed as false, after the new
    // definition has been stored.
    FieldType.checkConsistency(
        newFieldDefinition.getContentClass(),
        newFieldDefinition.getDescription().getType().getContentType(),
        false,
        newFieldDefinition.getDescription().getType().supportEmptyString(),
        newDefaultValue
    );

    this.updateField(fieldKey);
  }

  /**
   * Returns true only when the field is in an index of that type and none of those indexes is
   * created, upgraded or rebuilt in this update. A rebuilt index is built from the rewritten
   * values, so it cannot conflict.
   */
  private boolean isUsedByExistingIndex(final StoreField field, final IndexType indexType) {
    final Set<IndexKey> indexesUsingField = this.getIndexesOnField(
        field,
        indexType
    );
    if (indexesUsingField.isEmpty()) {
      // field not indexed with this index type
      return false;
    } else {
      // field is indexed, but if the index will be updated, dictionary won't be impacted
      return indexesUsingField.stream()
          .noneMatch(this.newIndexes::contains);
    }
  }

  private void updateField(final FieldKey fieldKey) {
    final String storeName = fieldKey.getStore();
    // The supplier is null when the field had no previous dictionary, so there are no encoded
    // values to remap.
    final Supplier<IWritableDictionary<Object>> dictionarySupplier =
        this.previousDictionaries.containsKey(fieldKey)
            ? this.createDictionarySupplier(fieldKey)
            : null;
    this.addAction(UpdateFieldsAction.updateField(
        fieldKey,
        this.createStoreMetadataSupplier(storeName),
        this.createAllocationSettingsSupplier(storeName),
        this.createInitializedFieldPredicate(storeName),
        this.previousDictionaries.get(fieldKey),
        dictionarySupplier
    ));

    // Indexes built on the field are rebuilt from the rewritten values.
    this.rebuildRelatedIndexes(Collections.singleton(fieldKey));
  }

  /**
   * Declare that the field should use a different default value from now on.
   * <p>
   * Nothing changes for a nullable field, so {@link #makeFieldNonNullable(StoreField, Optional)}
   * should be called first.
   *
   * @param field the field changing behavior
   * @param defaultValue the new default value
   */
  @Override
  public void changeDefaultValue(StoreField field, Object defaultValue) {
    this.ensureNotFrozen();

    FieldKey fieldKey = FieldKey.fromStoreField(field);
    FieldDefinition currentFieldDefinition = this.getFieldDefinition(fieldKey);
    // The value is validated before the early return, so an invalid default throws even on a
    // nullable field.
    FieldType.checkConsistency(
        currentFieldDefinition.getContentClass(),
        currentFieldDefinition.getDescription().getType().getContentType(),
        currentFieldDefinition.isNullable(),
        currentFieldDefinition.getDescription().getType().supportEmptyString(),
        defaultValue
    );
    // Nullable fields keep their current behavior. An equal default is a no-op that does not reset
    // the store.
    if (currentFieldDefinition.isNullable() || defaultValue.equals(currentFieldDefinition
        .getDefaultValue())) {
      return;
    }

    FieldDefinition newFieldDefinition = currentFieldDefinition.changeDefaultValue(defaultValue);
    this.structure.addNode(fieldKey, newFieldDefinition);

    this.markStoreAsChanged(new StoreKey(fieldKey.getStore()));
  }

  @Override
  public Optional<IPartitioningDescription> getPartitioningDescription(final String storeName) {
    return Optional.ofNullable(this.getStoreDefinition(storeName).getPartitioningDescription());
  }

  /**
   * Attempt to change the data type of a field, along with its nullability, empty string support
   * and default value.
   *
   * @param field the field to change the type of
   * @param fieldType the new type of the field
   * @param transformation a custom transformation to update the incompatible values in the field
   */
  @Override
  public void changeFieldType(
      StoreField field,
      IFieldType fieldType,
      ICellFunction transformation) {
    // Fetch the LiteralType plugin key corresponding to the data class specified in fieldType
    final String literalType = LiteralType.getLiteralPluginKey(fieldType.getDataClass());

    // Change the data type of the field
    this.changeFieldType(field, literalType, transformation);

    // Turning a non-nullable field into a nullable one is not supported
    FieldDefinition currentFieldDefinition = this.getFieldDefinition(FieldKey.fromStoreField(field));
    // This check runs after the data type has already been changed above.
    if (fieldType.isNullable() && !currentFieldDefinition.isNullable()) {
      throw new UnsupportedOperationException(
          "Cannot turn a non-nullable field into a nullable field " + field + ".");
    }

    // If supportEmptyString is true, then the field supports empty string.
    if (fieldType.supportEmptyString()) {
      // Empty-string support is settled before nullability and the default value. A default of ""
      // must be valid when it is applied below.
      this.supportEmptyString(field);
    } else if (currentFieldDefinition.getDescription().getType().supportEmptyString()
        && fieldType.canBeString()) {
      // If supportEmptyString is false and the new field type can be String,
      // then the field does not support empty string.
      this.doRejectEmptyString(field);
    }

    // Change the default value
    Object defaultValue = fieldType.getDefaultValue();
    if (!fieldType.isNullable()) {
      // A null default value here falls back to the type's global default.
      this.makeFieldNonNullable(field, Optional.ofNullable(defaultValue));
    }
    // Also reached for nullable targets, where it only validates the value and returns.
    this.changeDefaultValue(field, defaultValue);
  }

  /**
   * Attempt to change the data type of a field.
   * <p>
   * Fields sharing the dictionary of the field are changed as well.
   *
   * @param field the field to change the type of
   * @param type plugin key {@link LiteralType} of the new type of the field
   * @param transformation a custom transformation to update the incompatible values in the field
   */
  @Override
  public void changeFieldType(
      final StoreField field,
      final String type,
      final ICellFunction transformation) {
    this.ensureNotFrozen();

    final FieldKey fieldKey = FieldKey.fromStoreField(field);
    final FieldDefinition currentFieldDefinition = this.getFieldDefinition(fieldKey);
    // Changing to the current type is a no-op, including the transformation, which is never
    // applied.
    if (currentFieldDefinition.hasType(type)) {
      // nothing to change since the type does not evolve
      return;
    }

    final FieldDefinition newFieldDefinition =
        this.rebuildFieldDefinitionWithNewType(fieldKey, type, transformation);

    // Create a new dictionary for the field if necessary
    final Optional<DictionaryKey> optionalCurrentDictionaryKey = this.getFieldDictionaryKey(
        fieldKey);
    // Every field that shares the dictionary is retyped and moved to one new dictionary. A
    // dictionary cannot mix types.
    if (optionalCurrentDictionaryKey.isPresent()) {
      // the field is involved in a dictionary, so to modify its type we also need to clone
      // the dictionary to edit it and link the field to this new dictionary
      final DictionaryConfiguration newDictionaryConfig = newFieldDefinition.getDictionaryConfig();
      // The transaction edits the dictionary under the domain key of the field being changed.
      this.dictionaryTransaction.editDictionary(this.getDictionaryKeyForField(fieldKey), newDictionaryConfig);
      final DictionaryKey currentDictionaryKey = optionalCurrentDictionaryKey.get();
      final DictionaryKey newDictionaryKey = this.createFieldDictionaryKey(newDictionaryConfig);

      final Set<FieldKey> linkedFields = this.findFieldsUsingDictionary(currentDictionaryKey);
      // The changed field is still bound to the current dictionary at this point. It is rebound in
      // the loop below.
      assert linkedFields.contains(fieldKey);

      // Rebuild impacted field definitions
      linkedFields
          .stream()
          .filter(Predicate.not(fieldKey::equals))
          .forEach(
              linkedField -> this.rebuildFieldDefinitionWithNewType(linkedField, type, transformation));

      // Rebind field to new dictionary
      linkedFields.forEach(linkedField -> {
        this.replaceDictionary(linkedField, currentDictionaryKey, newDictionaryKey);
        this.changeTypeOfDictionarizedField(linkedField, transformation);
      });

      // Indexes over any of these fields are rebuilt from the new dictionary.
      this.rebuildRelatedIndexes(linkedFields);

      // Throws if anything still points to the old dictionary, so every user must have been
      // rebound above.
      this.removePreviousDictionary(currentDictionaryKey);
    } else {
      // not a dictionarized field, just record that we have to change the type
      final String storeName = fieldKey.getStore();
      this.addAction(UpdateFieldsAction.changeType(
          fieldKey,
          this.createStoreMetadataSupplier(storeName),
          this.createAllocationSettingsSupplier(storeName),
          this.createInitializedFieldPredicate(storeName), transformation
      ));
    }
  }

  private FieldDefinition rebuildFieldDefinitionWithNewType(
      final FieldKey fieldKey,
      final String newDataType,
      final ICellFunction transformation) {
    final FieldDefinition currentFieldDefinition = this.getFieldDefinition(fieldKey);
    final FieldDefinition newFieldDefinition =
        currentFieldDefinition.changeType(newDataType, transformation);
    this.structure.addNode(fieldKey, newFieldDefinition);
    return newFieldDefinition;
  }

  private void replaceDictionary(
      final FieldKey fieldKey,
      final DictionaryKey previousDictionaryKey,
      final DictionaryKey newDictionaryKey) {
    this.structure.removeEdge(fieldKey, previousDictionaryKey);
    this.structure.setEdge(fieldKey, newDictionaryKey, EMPTY_EDGE);
  }

  private void changeTypeOfDictionarizedField(
      final FieldKey fieldKey,
      final ICellFunction transformation) {
    final String storeName = fieldKey.getStore();
    final Supplier<IStoreMetadata> storeMetadataSupplier = this.createStoreMetadataSupplier(storeName);
    final Supplier<IAllocationSettings[]> allocationSettingsSupplier = this.createAllocationSettingsSupplier(storeName);
    final IntPredicate initializedFieldPredicate = this.createInitializedFieldPredicate(storeName);
    // Both are fields actions on the same store. addAction therefore combines them with any fields
    // action already queued for that store.
    this.addActions(
        UpdateFieldsAction.updateField(
            fieldKey,
            storeMetadataSupplier,
            allocationSettingsSupplier,
            initializedFieldPredicate,
            this.previousDictionaries.get(fieldKey), this.createDictionarySupplier(fieldKey)

        ),
        UpdateFieldsAction.changeType(
            fieldKey,
            storeMetadataSupplier,
            allocationSettingsSupplier,
            initializedFieldPredicate,
            transformation
        )
    );
  }

  /**
   * Create a unique index on the store.
   *
   * @param storeName the store to index into
   * @param fields the fields to index
   */
  public void addUniqueIndex(String storeName, Collection<String> fields) {
    this.ensureNotFrozen();

    this.addIndex(storeName, StoreIndexType.unique(), fields);
  }

  /**
   * Create a secondary index on the store.
   *
   * @param storeName the store to index into
   * @param fields the fields to index
   */
  @Override
  public void addSecondaryIndex(String storeName, Collection<String> fields) {
    this.ensureNotFrozen();

    this.addIndex(storeName, StoreIndexType.secondary(), fields);
  }

  /**
   * Generic index addition. Builds the dictionary and connects it to the dependencies.
   *
   * @param storeName the store to index into
   * @param type the index type
   * @param fields the indexed fields
   * @return the index key
   */
  protected IndexKey addIndex(String storeName, StoreIndexType type, Collection<String> fields) {
    StructureValidator.validateIndex(this, storeName, fields);

    // Only one key index is allowed per store
    if (type.isKey() && getKeyIndex(storeName).isPresent()) {
      throw new ConflictException("There is already a key index on " + storeName + ".");
    }

    // Index keys use a field set, so [a, b] and [b, a] name the same index. Adding an existing
    // index can only upgrade its type.
    final IndexKey indexKey = new IndexKey(storeName, new HashSet<>(fields));
    if (this.structure.containsKey(indexKey)) {
      this.updateIndex(indexKey, type.getType());
    } else {
      this.createIndex(indexKey, type);
    }

    return indexKey;

  }

  /**
   * Helper method for {@link #addIndex(String, StoreIndexType, Collection)} to create the index and
   * the dictionary.
   *
   * @param indexKey the index key for this index
   * @param indexLink the index type
   */
  protected void createIndex(IndexKey indexKey, StoreIndexType indexLink) {
    String storeName = indexKey.getStore();
    StoreKey storeKey = new StoreKey(storeName);
    int chunkSize = this.getStoreDefinition(storeKey).getChunkSize();

    // connect the index
    final List<String> fieldNames =
        this.getStoreFields(storeName)
            .stream()
            .map(IDataTableField::getName)
            .filter(fieldName -> indexKey.getFields().contains(fieldName))
            .toList();
    final IndexDefinition indexDef =
        new IndexDefinition(
            indexKey,
            chunkSize,
            indexLink.getType(),
            fieldNames
        );
    // The index node must exist before createIndexDictionary, which reads and resets its
    // definition.
    this.structure.addNode(indexKey, indexDef);
    // This edge carries the index type, unlike the other structure edges.
    this.structure.setEdge(storeKey, indexKey, indexLink);
    this.newIndexes.add(indexKey);

    // connect all fields to the index, edges are read in reverse
    for (final String fieldName : indexKey.getFields()) {
      FieldKey fieldKey = new FieldKey(storeName, fieldName);
      // The index-to-field edge lets getRelatedIndexes find the indexes of a field through its
      // incoming edges.
      this.structure.setEdge(indexKey, fieldKey, EMPTY_EDGE);
      // Indexed fields are always dictionarized.
      this.dictionarizeField(new StoreField(storeName, fieldName));
    }

    // create a dictionary for the index
    final DictionaryKey indexDictionaryKey = this.createIndexDictionary(indexKey);
    this.structure.setEdge(indexKey, indexDictionaryKey, EMPTY_EDGE);

    final Supplier<IStoreMetadata> metadataSupplier = this.createStoreMetadataSupplier(storeName);
    this.addActions(
        new UpdateIndexesAction(storeName, metadataSupplier),
        new InitializeIndexAction(
            indexKey,
            metadataSupplier,
            this.getIndexTypeSupplier(indexKey),
            this.getIndexPositionSupplier(indexKey)
        )
    );
  }

  protected void updateIndex(final IndexKey indexKey, final IndexType type) {
    final IndexDefinition indexDef = this.getIndexDefinition(indexKey);
    // Only a more precise type triggers work. Adding an equal or weaker type leaves the index
    // untouched.
    if (!type.isMorePrecise(indexDef.getType())) {
      // nothing to do
      return;
    }

    // Create the new index definition
    final IndexDefinition upgradedDef = indexDef.upgradeType(type);
    this.structure.addNode(indexKey, upgradedDef);
    // Marking the index as updated exempts it from the unique-index conflict checks and from
    // direct reference binding in addJoin.
    this.newIndexes.add(indexKey);

    final String storeName = indexKey.getStore();
    final Supplier<IStoreMetadata> metadataSupplier = this.createStoreMetadataSupplier(storeName);
    this.addActions(
        new UpdateIndexesAction(storeName, metadataSupplier),
        new InitializeIndexAction(
            indexKey,
            metadataSupplier,
            this.getIndexTypeSupplier(indexKey),
            this.getIndexPositionSupplier(indexKey)
        )
    );
  }

  /**
   * Not implemented yet.
   *
   * @param storeName the store to remove the index from
   * @param type the index type
   * @param fields the indexed fields
   * @return the index key of the removed index
   */
  protected IndexKey removeIndex(
      String storeName,
      StoreIndexType type,
      Collection<String> fields) {
    // Always throws UnsupportedOperationException.
    throw new UnsupportedOperationException("Not implemented yet");
  }

  protected Supplier<IndexType> getIndexTypeSupplier(final IndexKey indexKey) {
    return () -> this.getIndexType(indexKey);
  }

  protected IntSupplier getIndexPositionSupplier(final IndexKey indexKey) {
    // The position is the index within the unique or the secondary list of the store metadata,
    // matched by field names regardless of order. For example, unique lists [[0], [2, 1]] where
    // positions 1 and 2 are b and c give position 1 for index {b, c}.
    return () -> {
      // search for the index position in the target store:
      // it is the position in the list of unique or secondary indices
      // fetch all position of the target index fields
      final IStoreMetadata metadata = this.getStoreMetadata(indexKey.getStore());
      final IndexType type = this.getIndexType(indexKey);
      final TIntList[] allIndexedFieldPositions;
      // Only secondary and unique indexes have a position here. Any other type throws.
      switch (type) {
        case SECONDARY -> allIndexedFieldPositions = metadata.getSecondaryFields();
        case UNIQUE -> allIndexedFieldPositions = metadata.getUniqueFields();
        default -> throw new IllegalStateException(type + " " + indexKey);
      }

      final IRecordFormat format = metadata.getStoreFormat().getRecordFormat();
      final Set<String> indexFieldNames = indexKey.getFields();
      for (int i = 0; i < allIndexedFieldPositions.length; i++) {
        final TIntList positions = allIndexedFieldPositions[i];
        final Set<String> names =
            IntStream.of(positions.toArray())
                .mapToObj(format::getFieldName)
                .collect(Collectors.toUnmodifiableSet());

        if (indexFieldNames.equals(names)) {
          return i;
        }
      }

      // the columns were not found...
      throw new InternalServiceException(
          "No index on fields " + indexFieldNames + " in store " + indexKey.getStore());
    };
  }

  /**
   * Create a dictionary link for the dictionary owning an index content.
   * <p>
   * This creates a dictionary definition, but no dictionary instance, and resets the factory of the
   * index definition.
   *
   * @param indexKey the index key to create a dictionary for
   * @return the dictionary key
   */
  protected DictionaryKey createIndexDictionary(IndexKey indexKey) {
    String storeName = indexKey.getStore();
    final DictionaryKey dictionaryKey = this.generateDictionaryKey();

    // index compression is deduced from store configuration
    final StoreDefinition storeDef = this.getStoreDefinition(storeName);
    final IndexDictionaryDefinition dictionaryDef =
        new IndexDictionaryDefinition(
            dictionaryKey,
            indexKey.getFields(),
            storeDef.useIndexCompression()
        );
    // Index dictionaries are not added to newDictionaries, unlike field dictionaries.
    this.structure.addNode(dictionaryKey, dictionaryDef);

    // there might already have been a dictionary for the current index: reset the factory
    final IndexDefinition currentIndexDef = this.getIndexDefinition(indexKey);
    // Any factory built for the previous dictionary would still be bound to it, so it is reset.
    final IndexDefinition resetIndexDef = currentIndexDef.resetFactory();

    this.structure.addNode(indexKey, resetIndexDef);

    return dictionaryKey;
  }

  /**
   * Adds a join on the specified fields of the source and target stores.
   *
   * @param join the join to add
   */
  @Override
  public void addJoin(TableJoin join) {
    addJoin(
        new ReferenceDescription(
            join.getSourceTableName(),
            join.getTargetTableName(),
            join.getName(),
            join.getFieldMappings()
        )
    );
  }

  /**
   * Add a reference to the structure.
   *
   * @param referenceDescription the description of the reference to add
   * @see IReferenceDescription
   */
  @Override
  public void addJoin(IReferenceDescription referenceDescription) {
    this.ensureNotFrozen();

    StructureValidator.validate(this, referenceDescription);

    final String refName = referenceDescription.getName();
    final String ownerStoreName = referenceDescription.getSourceTableName();

    // first, attempt to add the reference on the owner
    final ReferenceKey refKey = new ReferenceKey(refName, ownerStoreName);
    final ReferenceDefinition previousReferenceDef =
        (ReferenceDefinition) this.getNode(refKey);

    // Re-adding an equivalent reference is accepted without further change.
    if (null != previousReferenceDef) {
      if (!previousReferenceDef
          .isEquivalent(referenceDescription)) {
        throw new ConflictException(String
            .format(
                "There is already a reference named %s on %s.", refName, ownerStoreName));
      }
      // An indexed reference re-added on an owner without the matching index is refused.
      if (referenceDescription.isIndexed()) {
        final IndexKey indexKey =
            new IndexKey(
                ownerStoreName,
                referenceDescription.getFieldMappings()
                    .stream()
                    .map(ITableJoin.FieldMapping::getSourceField)
                    .collect(Collectors.toUnmodifiableSet())
            );
        if (!this.structure.containsKey(indexKey)) {
          throw new UnsupportedOperationException("Call addIndex instead.");
        }
      }
      return;
    }

    final String targetStoreName = referenceDescription.getTargetTableName();
    final Set<ITableJoin.FieldMapping> fieldMappings = referenceDescription.getFieldMappings();

    // connect the new reference to the stores and fields
    final ReferenceDefinition referenceDef = ReferenceDefinition.from(referenceDescription);
    this.structure.addNode(refKey, referenceDef);
    this.newReferences.add(refKey);

    // The edge values hold the owner and target field lists. visitStoreAndOwners walks these edges
    // from target to owner.
    this.structure
        .setEdge(new StoreKey(ownerStoreName), refKey, new ReferenceEdge(referenceDef.getOwnerFields()));
    this.structure
        .setEdge(refKey, new StoreKey(targetStoreName), new ReferenceEdge(referenceDef.getTargetFields()));

    // ensure all paired fields share the same dictionary
    final Set<FieldKey> impactedFields = new HashSet<>();
    for (ITableJoin.FieldMapping fieldMapping : fieldMappings) {
      final FieldKey ownerFieldKey = new FieldKey(ownerStoreName, fieldMapping.getSourceField());
      final FieldKey targetFieldKey = new FieldKey(targetStoreName, fieldMapping.getTargetField());
      // Each pair of joined fields must share a dictionary. The fields whose dictionary changed
      // are collected for the index update below.
      final Collection<FieldKey> changes = this.unifyDictionaries(ownerFieldKey, targetFieldKey);
      impactedFields.addAll(changes);
    }

    if (referenceDescription.isIndexed()) {
      // add the corresponding index on the owner
      final StoreIndexType ownerIndexLink = StoreIndexType.secondary();
      final IndexKey ownerIndexKey =
          this.addIndex(ownerStoreName, ownerIndexLink, referenceDef.getOwnerFields());
      this.structure.setEdge(refKey, ownerIndexKey, ownerIndexLink);
    }

    // The target side always gets a unique index. An existing secondary index on those fields is
    // upgraded to unique by addIndex.
    final StoreIndexType targetIndexLink = StoreIndexType.unique();
    final IndexKey targetIndexKey =
        this.addIndex(targetStoreName, targetIndexLink, referenceDef.getTargetFields());
    // Read before this reference's own edge is added, so the new reference does not count as a
    // sharer.
    final boolean isAlreadyShared = this.isSharedIndexDictionary(targetIndexKey);
    this.structure.setEdge(refKey, targetIndexKey, targetIndexLink);

    // rebuild the index dictionaries using the impacted fields
    this.notifyIndexesToUpdateFieldDictionaries(impactedFields);

    final Supplier<IStoreMetadata> ownerStoreMetadataSupplier =
        this.createStoreMetadataSupplier(ownerStoreName);
    final Supplier<IReferenceMetadata> refMetadataSupplier =
        this.createReferenceMetadataSupplier(ownerStoreName, refName);
    // do not bind the reference to the index dictionary if the index is new or updated,
    // nor if its dictionary is shared
    if (!this.newIndexes.contains(targetIndexKey) && !isAlreadyShared) {
      this.addAction(new SetIndexDictionariesConcurrentAction(
          targetIndexKey,
          this.createStoreMetadataSupplier(targetStoreName),
          refMetadataSupplier,
          () -> this.getIndexDictionaryFactory(targetIndexKey)
      ));
    }

    this.addActions(
        new AddReferenceAction(
            ownerStoreName,
            refName,
            ownerStoreMetadataSupplier,
            refMetadataSupplier
        ),
        new InitializeReferenceAction(
            ownerStoreName,
            refName,
            ownerStoreMetadataSupplier,
            refMetadataSupplier
        )
    );
  }

  /**
   * Declare that two fields share the same dictionary. To do so, if necessary, the fields are
   * dictionarized, the dictionaries are merged, etc.
   *
   * @param field1 the first field of the pair
   * @param field2 the second field of the pair
   */
  @Override
  public void useSameDictionary(StoreField field1, StoreField field2) {
    this.ensureNotFrozen();
    // Sharing a dictionary with itself only dictionarizes the field.
    if (field1.equals(field2)) {
      this.dictionarizeField(field1);
      return;
    }

    final FieldKey f1 = FieldKey.fromStoreField(field1);
    final FieldKey f2 = FieldKey.fromStoreField(field2);

    final Optional<DictionaryKey> dic1 = this.getFieldDictionaryKey(f1);
    // Both fields already use the same dictionary. Two fields without a dictionary still go
    // through unification.
    if (dic1.isPresent() && Objects.equals(dic1, this.getFieldDictionaryKey(f2))) {
      // nothing to do
      return;
    }

    // first, unify both fields
    final Collection<FieldKey> impactedFields = this.unifyDictionaries(f1, f2);

    // then, apply changes if indexes already exist
    this.notifyIndexesToUpdateFieldDictionaries(impactedFields);
  }

  @Override
  public void useSameDictionary(StoreField field1, ReachableField field2) {
    final StoreField resolved2 = this.getTargetField(field2);
    this.useSameDictionary(field1, resolved2);
  }

  @Override
  public void useSameDictionary(ReachableField field1, ReachableField field2) {
    final StoreField resolved1 = this.getTargetField(field1);
    // Only the first field is resolved here. The overload called next resolves the second.
    this.useSameDictionary(resolved1, field2);
  }

  /**
   * Merge the dictionaries of the given fields.
   *
   * @param ownerFieldKey the first field to merge
   * @param targetFieldKey the second field to merge
   * @return the fields whose dictionary changed
   */
  protected Collection<FieldKey> unifyDictionaries(
      final FieldKey ownerFieldKey,
      final FieldKey targetFieldKey) {
    final DictionaryKey ownerDic = this.getFieldDictionaryKey(ownerFieldKey).orElse(null);
    final DictionaryKey targetDic = this.getFieldDictionaryKey(targetFieldKey).orElse(null);

    // invert merges when redictionarizing the owner
    final boolean invertedMerge;
    final Collection<FieldKey> collectedImpactedFields;
    if (null != ownerDic && null != targetDic) {
      final Pair<Boolean, Collection<FieldKey>> data =
          this.mergeFieldDictionaries(ownerFieldKey, targetFieldKey, ownerDic, targetDic);
      invertedMerge = data.getLeft();
      collectedImpactedFields = data.getRight();
    } else if (null == ownerDic && null == targetDic) {
      // if neither has a dictionary, dictionarize both fields
      collectedImpactedFields = this.dictionarizeBothFields(ownerFieldKey, targetFieldKey);
      invertedMerge = false;
    } else {
      // only one field has a dictionary
      final FieldKey fieldWithoutDic;
      final DictionaryKey dicKey;
      if (null == targetDic) {
        fieldWithoutDic = targetFieldKey;
        dicKey = ownerDic;
        invertedMerge = false;
      } else {
        fieldWithoutDic = ownerFieldKey;
        dicKey = targetDic;
        invertedMerge = true;
      }

      // dictionarize the field then add it to the existing dictionary
      final FieldDefinition fieldWithoutDicDef = this.markFieldAsDictionarized(fieldWithoutDic);
      final DictionaryConfiguration dicConfig = this.getFieldDictionaryDefinition(dicKey).getConfig();

      // When the configurations are compatible, the field simply joins the existing dictionary.
      // Its other users are unaffected.
      if (dicConfig.isCompatible(fieldWithoutDicDef.getDictionaryConfig())) {
        this.doDictionarizeField(fieldWithoutDic, dicKey);

        // Both branches of this expression give fieldWithoutDic.
        collectedImpactedFields =
            Collections.singleton(fieldWithoutDic == ownerFieldKey ? ownerFieldKey : targetFieldKey);
      } else {
        // the existing dictionary does not match the other field
        final DictionaryConfiguration config =
            DictionaryConfiguration.merge(fieldWithoutDicDef.getDictionaryConfig(), dicConfig);

        // a new dictionary has to be created
        final DictionaryKey newDictionaryKey = this.createFieldDictionaryKey(config);
        this.doDictionarizeField(fieldWithoutDic, newDictionaryKey);

        final Set<FieldKey> impactedFields = new HashSet<>();
        impactedFields.add(fieldWithoutDic);
        // re-bind all fields that were using the old dictionary
        impactedFields.addAll(this.replaceFieldDictionary(dicKey, newDictionaryKey));

        collectedImpactedFields = impactedFields;
      }
    }

    // also alert the persisted dictionary
    this.dictionaryTransaction.mergeDictionaries(
        this.getDictionaryKeyForField(
              invertedMerge ? targetFieldKey : ownerFieldKey
        ),
        this.getDictionaryKeyForField(
              invertedMerge ? ownerFieldKey : targetFieldKey
        )
    );
    return collectedImpactedFields;
  }

  /**
   * Merge the dictionaries of two fields, taking into account compatibility of both dictionary
   * configurations.
   *
   * @param ownerFieldKey the owner field
   * @param targetFieldKey the target field
   * @param ownerDic the owner dictionary (already known for convenience)
   * @param targetDic the target dictionary (already known for convenience)
   * @return whether the merge was inverted and all fields that were using a replaced dictionary
   */
  protected Pair<Boolean, Collection<FieldKey>> mergeFieldDictionaries(
      final FieldKey ownerFieldKey,
      final FieldKey targetFieldKey,
      final DictionaryKey ownerDic,
      final DictionaryKey targetDic) {
    // Same dictionary: nothing is rebound and the merge is not inverted.
    if (ownerDic.equals(targetDic)) {
      return new Pair<>(false, Collections.emptyList());
    }

    final DictionaryConfiguration ownerConfig = this.getFieldDictionaryDefinition(ownerDic).getConfig();
    final DictionaryConfiguration targetConfig =
        this.getFieldDictionaryDefinition(targetDic).getConfig();
    if (ownerConfig.isCompatible(targetConfig)) {
      // both dictionaries are compatible, they only need a re-binding to be merged
      final FieldKey selectedField = this.selectFieldToRedictionarize(
          ownerFieldKey,
          targetFieldKey
      );

      if (selectedField.equals(targetFieldKey)) {
        return new Pair<>(
            false,
            this.replaceFieldDictionary(targetDic, ownerDic)
        );
      } else {
        return new Pair<>(
            true,
            this.replaceFieldDictionary(ownerDic, targetDic)
        );
      }
    }

    // merge both configurations
    final DictionaryConfiguration mergedParams =
        DictionaryConfiguration.merge(ownerConfig, targetConfig);

    // If one configuration already covers the other, that dictionary is kept and the users of the
    // other one move to it.
    if (mergedParams.equals(ownerConfig)) {
      // the fields of the target dictionary should now point to the owner dictionary
      return new Pair<>(false, this.replaceFieldDictionary(targetDic, ownerDic));
    } else if (mergedParams.equals(targetConfig)) {
      // the fields of the owner dictionary should now point to the target dictionary
      return new Pair<>(true, this.replaceFieldDictionary(ownerDic, targetDic));
    } else {
      // a new dictionary has to be created
      final DictionaryKey newDictionaryKey = this.createFieldDictionaryKey(mergedParams);

      final Set<FieldKey> impactedFields = new HashSet<>();
      // re-bind all fields that were using the old dictionary
      impactedFields.addAll(this.replaceFieldDictionary(ownerDic, newDictionaryKey));
      impactedFields.addAll(this.replaceFieldDictionary(targetDic, newDictionaryKey));

      return new Pair<>(false, impactedFields);
    }
  }

  /**
   * Dictionarizes two fields that have no dictionary. To assign them the same dictionary, we take
   * the merge of the configurations of both fields and create a new dictionary from it.
   *
   * @param ownerFieldKey the first field to dictionarize
   * @param targetFieldKey the second field to dictionarize
   * @return the two dictionarized fields
   */
  protected Collection<FieldKey> dictionarizeBothFields(
      final FieldKey ownerFieldKey,
      final FieldKey targetFieldKey) {
    // Both definitions are marked first, because their configurations are merged to build the
    // shared dictionary.
    final FieldDefinition def1 = this.markFieldAsDictionarized(ownerFieldKey);
    final FieldDefinition def2 = this.markFieldAsDictionarized(targetFieldKey);

    final DictionaryConfiguration dicConfig = DictionaryConfiguration
        .merge(def1.getDictionaryConfig(), def2.getDictionaryConfig());

    final DictionaryKey newDictionaryKey = this.createFieldDictionaryKey(dicConfig);
    this.doDictionarizeField(ownerFieldKey, newDictionaryKey);
    this.doDictionarizeField(targetFieldKey, newDictionaryKey);

    return Arrays.asList(ownerFieldKey, targetFieldKey);
  }

  protected Set<FieldKey> replaceFieldDictionary(
      final DictionaryKey toReplace,
      final DictionaryKey successor) {
    // All users of the dictionary move, not only the field that triggered the replacement.
    final Set<FieldKey> impactedFields = this.findFieldsUsingDictionary(toReplace);

    final Set<String> impactedStores = new HashSet<>();
    // update all field references
    for (final FieldKey fieldKey : impactedFields) {
      final String storeName = fieldKey.getStore();

      // Partitioning depends on field dictionaries, so affected stores are repartitioned after the
      // rebinding.
      if (this.isUsedForPartitioning(fieldKey)) {
        impactedStores.add(storeName);
      }

      this.replaceDictionary(fieldKey, toReplace, successor);

      // Only fields that had a dictionary in the initial structure hold encoded values to remap.
      if (this.previousDictionaries.containsKey(fieldKey)) {
        this.addAction(UpdateFieldsAction.updateField(
            fieldKey,
            this.createStoreMetadataSupplier(storeName),
            this.createAllocationSettingsSupplier(storeName),
            this.createInitializedFieldPredicate(storeName),
            this.previousDictionaries.get(fieldKey),
            this.createDictionarySupplier(fieldKey)
        ));
      }
    }

    // remove the replaced dictionary
    this.removePreviousDictionary(toReplace);

    // if the dictionary is used for partitioning, refresh the partitioning
    for (String storeName : impactedStores) {
      final IPartitioningDescription partitioningDesc =
          this.getStoreDefinition(storeName).getPartitioningDescription();
      // The same partitioning description is applied again, which queues a partitioning update and
      // resets its indexes.
      this.doChangePartitioning(storeName, partitioningDesc);
    }

    return impactedFields;
  }

  /**
   * Reset all indexes that were built using the given field dictionaries, queue the rebuild of
   * their dictionaries and rebind the references using them.
   *
   * @param fields the dictionarized fields whose dictionary has been replaced
   */
  protected void notifyIndexesToUpdateFieldDictionaries(final Collection<FieldKey> fields) {
    this.getRelatedIndexes(fields)
        .forEach((IndexKey indexKey) -> {
          // The old index dictionary is replaced before the rebuild action is queued, so the
          // action binds to the new one.
          this.invalidateIndexDictionary(indexKey);
          final String storeName = indexKey.getStore();
          // The map covers every field of the index, including fields whose dictionary did not
          // change.
          final Map<String, RebuildIndexDictionaryAction.DictionaryChange> dictionaryChanges =
              indexKey.getFields()
                  .stream()
                  .collect(Collectors.toUnmodifiableMap(
                      Function.identity(),
                      fieldName -> {
                        final FieldKey fieldKey = new FieldKey(storeName, fieldName);
                        return new RebuildIndexDictionaryAction.DictionaryChange(
                            fieldName,
                            this.previousDictionaries.get(fieldKey),
                            this.createDictionarySupplier(fieldKey),

                                this.createFieldTransformationSupplier(fieldKey)

                        );
                      }
                  ));
          this.addAction(new RebuildIndexDictionaryAction(
              indexKey,
              this.getIndexTypeSupplier(indexKey),
              this.createStoreMetadataSupplier(storeName),
              () -> this.getIndexDictionaryFactory(indexKey),
              dictionaryChanges
          ));
          // References from other stores are rebound to the new index dictionary.
          this.rebindReferencesToTargetIndexDictionary(indexKey);
        });
  }

  private Set<IndexKey> getRelatedIndexes(final Collection<FieldKey> fields) {
    // Indexes point to their fields, so the indexes of a field are the IndexKey sources of its
    // incoming edges.
    return StreamUtil
        .filter(
            fields
                .stream()
                .map(this.structure::getEdgesTo)
                .map(Map::keySet)
                .flatMap(Collection::stream),
            IndexKey.class
        )
        .collect(Collectors.toUnmodifiableSet());
  }

  private Supplier<Optional<ICellFunction>> createFieldTransformationSupplier(FieldKey fieldKey) {
    // Resolved when the plan runs. It takes the first transformer registered for the field in a
    // fields action on its store, or an empty Optional if there is none.
    return () -> StreamUtil
        .filter(this.actions.stream(), IUpdateFieldsAction.class)
        .filter(action -> action.getStoreName().equals(fieldKey.getStore()))
        .flatMap(action -> action.getFieldTransformers().stream())
        .filter(transformer -> transformer.getFieldName().equals(fieldKey.getName()))
        .map(IFieldTransformer::getOrCreateTransformation)
        .findFirst();
  }

  /**
   * Rebind all references pointing to the unique index dictionaries of the target store to the new
   * updated index dictionaries.
   *
   * @param targetStoreName the store to update the incoming references from
   */
  protected void rebindReferencesToTargetIndexDictionary(String targetStoreName) {
    this.getIndexes(targetStoreName, IndexType.UNIQUE)
        .forEach(this::rebindReferencesToTargetIndexDictionary);
  }

  /**
   * Rebind all references pointing to a specific index to the new updated index dictionary.
   *
   * @param indexKey the index to update the incoming references from
   */
  protected void rebindReferencesToTargetIndexDictionary(IndexKey indexKey) {
    String targetStoreName = indexKey.getStore();
    // Self-references and references created in this update are skipped. New references get their
    // InitializeReferenceAction from addJoin.
    this.getReferencesUsingIndex(indexKey)
        .stream()
        .filter(refKey -> !refKey.getOwnerStoreName().equals(targetStoreName))
        .filter(refKey -> !this.newReferences.contains(refKey))
        .forEach(refKey -> {
          // A dictionary is created per partition id from the index factory. The factory is only
          // reachable once the updater is frozen.
          final Function<Integer, IWritableDictionary<?>> indexDictionarySupplier =
              partitionId -> (IWritableDictionary<?>) this.getIndexDictionaryFactory(indexKey)
                  .create(partitionId);
          this.addAction(new RebindTargetDictionaryAction(
              refKey.getOwnerStoreName(),
              refKey.getName(),
              this.createStoreMetadataSupplier(refKey.getOwnerStoreName()),
              indexDictionarySupplier
          ));
        });
  }

  /**
   * Remove the dictionary from the dictionaries to keep track of.
   *
   * @param toReplace the dictionary to remove
   */
  protected void removePreviousDictionary(DictionaryKey toReplace) {
    final Map<IStructureKey, Object> users = this.structure.getEdgesTo(toReplace);
    if (users.isEmpty()) {
      this.doRemoveFieldDictionary(toReplace);
    } else {
      throw new IllegalStateException(
          "Elements are still using the old dictionary: " + users.keySet());
    }
  }

  private Set<FieldKey> findFieldsUsingDictionary(final DictionaryKey dictionaryKey) {
    return StreamUtil
        .filter(this.structure.getEdgesTo(dictionaryKey).keySet(), FieldKey.class)
        .collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Choose the field that can have its dictionary edited with the least impact on the remaining
   * schema.
   *
   * @param ownerFieldKey the first field to analyze
   * @param targetFieldKey the second field to analyze
   * @return the field that is best suited to be updated
   */
  protected FieldKey selectFieldToRedictionarize(
      final FieldKey ownerFieldKey,
      final FieldKey targetFieldKey) {
    // Both fields must already be dictionarized.
    final DictionaryKey ownerDicKey =
        this.getFieldDictionaryKey(ownerFieldKey).orElseThrow();
    final DictionaryKey targetDicKey =
        this.getFieldDictionaryKey(targetFieldKey).orElseThrow();

    // the preferred dictionary candidate is a new dictionary
    if (this.newDictionaries.contains(ownerDicKey) && this.newDictionaries.contains(targetDicKey)) {
      return targetFieldKey;
    } else if (this.newDictionaries.contains(ownerDicKey)) {
      return ownerFieldKey;
    } else if (this.newDictionaries.contains(targetDicKey)) {
      return targetFieldKey;
    }
    // else: no selection can be done using the origin of the dictionaries

    // gather all fields using each dictionary
    final Set<FieldKey> ownerDicFields = this.findFieldsUsingDictionary(ownerDicKey);
    final Set<FieldKey> targetDicFields = this.findFieldsUsingDictionary(targetDicKey);

    final boolean ownerUsedForPartitioning =
        ownerDicFields.stream().anyMatch(this::isUsedForPartitioning);
    final boolean targetUsedForPartitioning =
        targetDicFields.stream().anyMatch(this::isUsedForPartitioning);

    // A dictionary used for partitioning is kept when only one side is used, because replacing it
    // would force a repartitioning.
    if (ownerUsedForPartitioning == targetUsedForPartitioning) {
      // if both or none are used for partitioning, select the dictionary with the lowest score,
      // based on the height of the stores using it
      final Map<String, Integer> storeHeights = this.getStoreHeights();

      final double ownerScore = this.rateDictionary(storeHeights, ownerDicFields);
      final double targetScore = this.rateDictionary(storeHeights, targetDicFields);

      // The lower-scoring dictionary is replaced, and ties replace the target's. For example, an
      // owner dictionary used in stores of heights 2 and 0 scores 101, and a target dictionary
      // used at height 1 scores 10, so the target's is replaced.
      return ownerScore < targetScore ? ownerFieldKey : targetFieldKey;
    } else if (ownerUsedForPartitioning) {
      // the owner should remain untouched as it is involved in the partitioning of its
      // store
      return targetFieldKey;
    } else {
      // the target should remain untouched as it is involved in the partitioning of its store
      return ownerFieldKey;
    }
  }

  /**
   * Create a map indicating for each store its height in the model: the farther the references from
   * it go, the bigger its height.
   * <p>
   * For leaf stores that have no references, the value is zero, and for each parent store, it is
   * increased.
   *
   * @return the height of each store
   */
  protected Map<String, Integer> getStoreHeights() {
    final Map<String, Integer> heights = new HashMap<>();
    // Targets are visited before their owners, so a child's height is known when its parent is
    // computed. For example, with A → B → C, the heights are C=0, B=1 and A=2.
    this.forEachStoreFromTarget(storeName -> {
      // if a child is not found, we assume it's at level -1, so 0
      final int childHeight = this.getStoreReferences(storeName).stream()
          .mapToInt(refDef -> heights.getOrDefault(refDef.getTargetStoreName(), -1))
          .max()
          .orElse(-1);

      heights.put(storeName, childHeight + 1);
    });
    return heights;
  }

  /**
   * Compute the score of a given dictionary based on the height of the stores containing the
   * dictionary fields. The height considered for each store is an exponential (base ten).
   *
   * @param storeHeights the height of each store of the structure
   * @param fields the fields that are using the dictionary
   * @return the score of the dictionary
   */
  protected double rateDictionary(
      Map<String, Integer> storeHeights,
      Collection<FieldKey> fields) {
    // Each field adds 10 to the power of its store's height. Fields in higher stores therefore
    // dominate: one field at height 2 outweighs nine fields at height 1.
    return fields.stream()
        .mapToDouble(fieldKey -> Math.pow(10, storeHeights.get(fieldKey.getStore())))
        .sum();
  }

  /**
   * Detect if the field is used by the partitioning of its store.
   *
   * @param fieldKey the field to inspect
   * @return whether the field is used in the partitioning
   */
  protected boolean isUsedForPartitioning(final FieldKey fieldKey) {
    final IPartitioningDescription partitioningDesc =
        this.getStoreDefinition(fieldKey.getStore()).getPartitioningDescription();
    // A store without a partitioning description uses no field for partitioning.
    return partitioningDesc != null
        && partitioningDesc.isUsedForPartitioning(fieldKey.getName());
  }

  /**
   * Edit the partitioning of a given store. Use {@link #removePartitioning(String)} to remove the
   * partitioning.
   *
   * @param storeName the name of the store we are editing the partitioning
   * @param partitioningDesc the new partitioning configuration, must not be null
   */
  @Override
  public void changePartitioning(String storeName, @NonNull IPartitioningDescription partitioningDesc) {
    // Lombok's @NonNull throws on null. removePartitioning is the path that passes null.
    this.doChangePartitioning(storeName, partitioningDesc);
  }

  /**
   * See {@link #changePartitioning(String, IPartitioningDescription)}.
   *
   * @param storeName the name of the store we are editing the partitioning
   * @param partitioningDesc the new partitioning configuration. If null, the store will be
   *        unpartitioned.
   */
  private void doChangePartitioning(
      String storeName,
      IPartitioningDescription partitioningDesc) {
    this.ensureNotFrozen();

    // redefine store
    final StoreKey storeKey = new StoreKey(storeName);
    StoreDefinition storeDef = this.getStoreDefinition(storeKey);
    // The built partitioning is dropped so it is recomputed from the new description.
    final StoreDefinition resetDef = StoreDefinition.from(storeDef)
        .partitioningDescription(partitioningDesc)
        .partitioning(new LazyResource<>())
        .build();
    this.structure.addNode(storeKey, resetDef);

    this.invalidateNumaSelectors(storeKey);

    // add partitioning action
    this.addAction(new UpdatePartitioningAction(
        storeName,
        this.createStoreMetadataSupplier(storeName),
        this.createStoreInternalsSupplier(storeName),
        this.createAllocationSettingsSupplier(storeName)
    ));

    // update all the indices and their
    // related references
    this.getIndexes(storeName).forEach(this::invalidateIndexDictionary);

    // this also rebinds references
    this.rebindReferencesToTargetIndexDictionary(storeName);

    // ensure all references are kept aligned with the index dictionary
    this.getReferencingStores(storeName).forEach(refDef -> {
      final String ownerStoreName = refDef.getOwnerStoreName();
      final String refName = refDef.getName();
      this.addAction(new InitializeReferenceAction(
          ownerStoreName,
          refName,
          this.createStoreMetadataSupplier(ownerStoreName),
          this.createReferenceMetadataSupplier(ownerStoreName, refName)
      ));
    });
  }

  /**
   * Delete the partitioning of a given store.
   *
   * @param storeName the name of the store we are editing the partitioning
   */
  @Override
  public void removePartitioning(String storeName) {
    this.doChangePartitioning(storeName, null);
  }

  /**
   * Rebuild all dictionaries used by a given store. See {@link #rebuildFieldDictionary} for details
   * about the rebuild process.
   *
   * @param storeName the store whose field dictionaries are rebuilt
   */
  @Override
  public void rebuildAllFieldDictionaries(String storeName) {
    // getStoreFields is the one field getter here without a frozen check, so this works while
    // editing.
    Set<String> fieldNames = this.getStoreFields(storeName).stream()
        .map(IDataTableField::getName)
        .collect(Collectors.toUnmodifiableSet());
    this.rebuildFieldDictionary(storeName, fieldNames);
  }

  /**
   * Rebuild the specified dictionaries in the given store. See {@link #rebuildFieldDictionary} for
   * details about the rebuild process.
   */
  @Override
  public void rebuildFieldDictionary(String storeName, Collection<String> fields) {
    // Each field is rebuilt on its own call. Two fields sharing a dictionary therefore cause two
    // successive replacements.
    fields.forEach(field -> this
        .rebuildFieldDictionary(storeName, field)
    );
  }

  /**
   * Generate a new dictionary for a field. The dictionary experiences the following changes:
   * <ul>
   * <li>The dictionary is edited in the {@link #dictionaryTransaction}</li>
   * <li>All fields using the original dictionary are bound to the newly created one</li>
   * <li>Related indices are rebuilt</li>
   * </ul>
   *
   * @param storeName the store of the field
   * @param fieldName the name of the field to rebuild dictionary
   */
  protected void rebuildFieldDictionary(String storeName, String fieldName) {
    this.ensureNotFrozen();
    final FieldKey initialFieldKey = new FieldKey(storeName, fieldName);

    // if there is no dictionary, nothing to do
    final DictionaryKey dictionaryKey = this
        .getFieldDictionaryKey(initialFieldKey)
        .orElse(null);
    // A field without a dictionary is skipped.
    if (dictionaryKey == null) {
      return;
    }

    final DictionaryConfiguration dictionaryConfiguration =
        this.getFieldDictionaryDefinition(dictionaryKey).getConfig();
    this.dictionaryTransaction.editDictionary(
        this.getDictionaryKeyForField(initialFieldKey),
        dictionaryConfiguration
    );

    // The new dictionary has the same configuration. Only the instance is renewed.
    final DictionaryKey newDict = this.createFieldDictionaryKey(dictionaryConfiguration);
    final Set<FieldKey> impactedFields = this.replaceFieldDictionary(dictionaryKey, newDict);

    // then, apply changes if indexes already exist
    this.rebuildRelatedIndexes(impactedFields);
  }

  private void rebuildRelatedIndexes(final Collection<FieldKey> fields) {
    this.getRelatedIndexes(fields)
        .forEach(this::rebuildIndex);
  }

  /**
   * Rebuild an index and re-initialize the references using it.
   *
   * @param store the store of the index to rebuild
   * @param fields the fields of the index to rebuild
   */
  @Override
  public void rebuildIndex(String store, Set<String> fields) {
    this.rebuildIndex(new IndexKey(store, fields));
  }

  /**
   * Same as {@link #rebuildIndex(String store, Set fields)} but requires an {@link IndexKey} that
   * explicitly references an index in the current schema.
   */
  protected void rebuildIndex(IndexKey indexKey) {
    if (!this.structure.containsKey(indexKey)) {
      throw new IllegalArgumentException(
          "The index you are trying to rebuild does not exist."
      );
    }
    // Marking the index as updated exempts it from the unique-index conflict checks and from
    // direct reference binding in addJoin.
    this.newIndexes.add(indexKey);

    this.invalidateIndexDictionary(indexKey);

    // update index and load tuples in new dictionary to re-bind tuple dictionary
    final String storeName = indexKey.getStore();
    final Supplier<IStoreMetadata> metadataSupplier = this.createStoreMetadataSupplier(storeName);
    this.addActions(
        new UpdateIndexesAction(storeName, metadataSupplier),
        new InitializeIndexAction(
            indexKey,
            metadataSupplier,
            this.getIndexTypeSupplier(indexKey),
            this.getIndexPositionSupplier(indexKey)
        )
    );

    // handle references pointing to those tuples
    this.rebindReferencesToTargetIndexDictionary(indexKey);
    // Every reference using the index is re-initialized, including self-references, which the
    // rebind above skips.
    this.getReferencesUsingIndex(indexKey)
        .forEach((ReferenceKey refKey) ->
            this.addAction(new InitializeReferenceAction(
                refKey.getOwnerStoreName(),
                refKey.getName(),
                this.createStoreMetadataSupplier(refKey.getOwnerStoreName()),
                this.createReferenceMetadataSupplier(
                    refKey.getOwnerStoreName(),
                    refKey.getName()
                )
            ))
        );
  }

  private Set<ReferenceKey> getReferencesUsingIndex(final IndexKey indexKey) {
    return StreamUtil
        .filter(this.structure.getEdgesTo(indexKey).keySet(), ReferenceKey.class)
        .collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Updates the NUMA selector of the store.
   *
   * @param storeName the name of the store to update NUMA selector
   * @param desc the new description of the selector
   */
  @Override
  public void updateNumaSelector(
      final String storeName,
      final INumaSelectorDescription desc) {
    this.ensureNotFrozen();

    final StoreKey storeKey = new StoreKey(storeName);

    // invalidate existing NUMA selectors to trigger a reload on next fetch
    // using the new configuration
    this.invalidateNumaSelectors(storeKey);

    // update the corresponding store
    final StoreDefinition storeDef = this.getStoreDefinition(storeKey);
    final StoreDefinition newStoreDef = StoreDefinition.from(storeDef)
        .numaSelectorDescription(desc)
        .build();

    this.structure.addNode(storeKey, newStoreDef);
  }

  /*
   * Overrides of DatastoreStructure methods, mostly intercepted to provide frozen-checks.
   */

  @Override
  public IDatastoreSchemaMetadata createSchemaMetadata() {
    // Derived metadata depends on the final structure, so it is only available after freezing.
    this.ensureFrozen();
    return super.createSchemaMetadata();
  }

  @Override
  protected IStoreFormat createStoreFormat(String storeName) {
    this.ensureFrozen();
    return super.createStoreFormat(storeName);
  }

  @Override
  protected IRecordFormat createRecordFormat(String storeName) {
    this.ensureFrozen();
    return super.createRecordFormat(storeName);
  }

  @Override
  protected List<FieldDefinition> getStoreFieldDefinitions(String storeName) {
    this.ensureFrozen();
    return super.getStoreFieldDefinitions(storeName);
  }

  @Override
  protected List<IFieldDescription> getStoreFields(String storeName) {
    // Calls the parent's definitions directly, bypassing this class's frozen check, so fields can
    // be listed while editing.
    return super.getStoreFieldDefinitions(storeName).stream()
        .map(FieldDefinition::getDescription)
        .toList();
  }

  @Override
  protected List<String> getStoreFieldNames(String storeName) {
    this.ensureFrozen();
    return super.getStoreFieldNames(storeName);
  }

  protected String getFieldName(final String storeName, final int fieldIndex) {
    this.ensureFrozen();
    // Throws if no field of the store has that index.
    return StreamUtil
        .filter(this.structure.getEdgesFrom(new StoreKey(storeName)).keySet(), FieldKey.class)
        .map(this::getFieldDefinition)
        .filter(fieldDefinition -> fieldDefinition.getIndex() == fieldIndex)
        .map(FieldDefinition::getName)
        .findFirst()
        .orElseThrow();
  }

  @Override
  public IStoreMetadata getStoreMetadata(String storeName) {
    this.ensureFrozen();
    return super.getStoreMetadata(storeName);
  }

  @Override
  public StoreInternals getStoreInternals(String storeName) {
    this.ensureFrozen();
    return super.getStoreInternals(storeName);
  }

  @Override
  public IReferenceMetadata getReferenceMetadata(String ownerStoreName, String referenceName) {
    this.ensureFrozen();
    return super.getReferenceMetadata(ownerStoreName, referenceName);
  }

  @Override
  public IAllocationSettings[] getAllocationSettings(String storeName) {
    this.ensureFrozen();
    return super.getAllocationSettings(storeName);
  }

  @Override
  protected UniqueIndexesPartitionFactory getUniqueIndexesFactory(String storeName) {
    this.ensureFrozen();
    return super.getUniqueIndexesFactory(storeName);
  }

  @Override
  protected SecondaryIndexesPartitionFactory getSecondaryIndexesFactory(String storeName) {
    this.ensureFrozen();
    return super.getSecondaryIndexesFactory(storeName);
  }

  @Override
  protected IPartitionDictionaryFactory getIndexDictionaryFactory(IndexKey indexKey) {
    this.ensureFrozen();
    return super.getIndexDictionaryFactory(indexKey);
  }

  @Override
  public IPartitioning getPartitioning(String storeName) {
    this.ensureFrozen();
    return super.getPartitioning(storeName);
  }

  @Override
  public IDatastoreNumaNodeSelector getNumaSelector(String storeName) {
    this.ensureFrozen();
    return super.getNumaSelector(storeName);
  }

  @Override
  public IApplicationDictionaryProvider.GlobalDictionaryKey getDictionaryKey(final StoreField storeField) {
    // Not frozen-guarded: the key comes from the dictionary transaction.
    return this.dictionaryTransaction
        .toGlobalDictionaryKey(FieldDomainDictionaryKey.of(storeField));
  }

  @Override
  public void updateLocalSchema(final Consumer<? super IDatastoreSchemaUpdater> localSchemaUpdate) {
    // The update is applied directly to this updater.
    localSchemaUpdate.accept(this);
  }

  @Override
  public void checkUnsupportedOperation(final IMultiVersionDatastoreSchema schema) {
    final CheckSupportedActionVisitor checkSupportedActionVisitor
        = new CheckSupportedActionVisitor(schema);
    // Every queued action is checked against the given schema, in queue order.
    this.actions.forEach(
        action -> action.accept(checkSupportedActionVisitor)
    );
  }

}
