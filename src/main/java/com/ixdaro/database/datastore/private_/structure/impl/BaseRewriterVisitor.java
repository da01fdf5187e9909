/*
 * Rewrites the storage bases of a datastore during a structural transaction, with one visit method
 * per kind of update action; several actions are left empty here. Field updates, index dictionary
 * rebuilds and reference dictionary rebinds go through updateEachBase, which turns each
 * partition's current base into a new spawned base. Field initialization instead writes a column
 * into the existing bases through updateEachBaseInPlace. A partitioning change runs in two
 * parallel phases: first, every previous record-set version is scanned and its rows are sorted
 * into bitmaps keyed by new partition id; then each new partition replays the epochs in ascending
 * order, appending, reindexing and re-referencing its rows. A shared per-chunk counter destroys a
 * source chunk once every new partition has consumed it. Throughout, baseContext links each
 * previous base to the base that replaces it, and datastoreTransaction receives the new
 * partitions.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.IStoreVersion;
import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure;
import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IInternalRecordSetVersion;
import com.ixdaro.database.datastore.private_.IInternalStorePartitionVersion;
import com.ixdaro.database.datastore.private_.IInternalStoreVersion;
import com.ixdaro.database.datastore.private_.IRecordSetBase;
import com.ixdaro.database.datastore.private_.arrays.AArrayCursorWithDefaultValue;
import com.ixdaro.database.datastore.private_.impl.ColumnarRecordSet;
import com.ixdaro.database.datastore.private_.impl.DatastoreBaseRewriteContext;
import com.ixdaro.database.datastore.private_.impl.DatastoreStructuralTransaction;
import com.ixdaro.database.datastore.private_.impl.MultiVersionStorePartition;
import com.ixdaro.database.datastore.private_.impl.PartitionOperationUtil;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.impl.StoreBase;
import com.ixdaro.database.datastore.private_.impl.StoreInternals;
import com.ixdaro.database.datastore.private_.impl.StorePartitionBase;
import com.ixdaro.database.datastore.private_.impl.StorePartitionContent;
import com.ixdaro.database.datastore.private_.impl.StorePartitionVersion;
import com.ixdaro.database.datastore.private_.impl.StoreTransaction;
import com.ixdaro.database.datastore.private_.index.IMultiVersionSecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IMultiVersionUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndexTransaction;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndexTransaction;
import com.ixdaro.database.datastore.private_.query.impl.NoConditionCursorFactory;
import com.ixdaro.database.datastore.private_.record.IRecordProcedure;
import com.ixdaro.database.datastore.private_.record.IVersionedRecordProcedure;
import com.ixdaro.database.datastore.private_.record.flatten.impl.FlattenInstructionCreator;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceTransaction;
import com.ixdaro.database.datastore.private_.reference.IMultiVersionConcreteReference;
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
import com.ixdaro.database.datastore.private_.structure.graph.IndexKey;
import com.ixdaro.database.internal.query.DictionarizedToPlainCursorAdapter;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.impl.QfsBitmap;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.cursor.impl.ChunkCursor;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.core.internal.collections.IdentityHashSet;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.IVersionedRecordReader;

import gnu.trove.list.TIntList;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Execution visitor used to rewrite the bases of the datastore.
 */
public class BaseRewriterVisitor extends AUpdateActionVisitor {

  /** Class logger. */
  private static final Logger LOGGER = Logger.getLogger(BaseRewriterVisitor.class.getName());

  /**
   * Passes the structural transaction and the rewrite context to the superclass; the visit methods
   * below use them through the inherited datastoreTransaction and baseContext.
   */
  public BaseRewriterVisitor(
      final DatastoreStructuralTransaction datastoreTransaction,
      final DatastoreBaseRewriteContext baseContext) {
    super(datastoreTransaction, baseContext);
  }

  /**
   * Left empty: this visitor rewrites no base for this action. The other empty visits below follow
   * the same rule.
   */
  @Override
  public void visit(IAddStoresAction action) {
    // Empty
  }

  @Override
  public void visit(IUpdateFieldsAction action) {
    final String storeName = action.getStoreName();
    LOGGER.info(() -> String.format("Executing IUpdateFieldsAction on %s", storeName));
    // The format and allocation settings are resolved once, outside the per-base lambda, so every
    // partition's base is spawned with the same values.
    final IRecordFormat newRecordFormat = action.getRecordFormat().get();
    final IAllocationSettings[] newAllocationSettings = action.getAllocationSettings().get();
    final Map<Integer, ICellFunction> chunkTransformations = action.getChunkTransformations();
    final IntPredicate initializedFieldPredicate = action.getInitializedFieldPredicate();
    // For each partition, the record-set base is taken out and replaced by its spawn in the new
    // format. The chunk transformations and the initialized-field predicate are forwarded
    // unchanged to spawnToNewFormat.
    updateEachBase(
        storeName,
        PartitionOperationUtil::getRecordSetBase,
        (currentRecordSetBase) ->
            currentRecordSetBase.spawnToNewFormat(
                newRecordFormat,
                newAllocationSettings,
                chunkTransformations,
                initializedFieldPredicate));
  }

  @Override
  public void visit(IUpdateIndexesAction action) {
    // Empty
  }

  @Override
  public void visit(IInitializeIndexAction action) {
    // Empty
  }

  @Override
  public void visit(IAddReferenceAction action) {
    // Empty
  }

  @Override
  public void visit(IInitializeReferenceAction action) {
    // Empty
  }

  @Override
  public void visit(ISetIndexDictionariesConcurrentAction action) {
    // Empty
  }

  @Override
  public void visit(IRebuildIndexDictionaryAction action) {
    final String storeName = action.getStoreName();
    final IndexKey indexKey = action.getIndexKey();
    LOGGER.info(
        () ->
            String.format(
                "Rebuilding index dictionary of store %s on fields: %s",
                storeName, indexKey.getFields()));
    // The index is looked up in the previous store metadata because that is the layout the current
    // index bases were built with.
    final IStoreMetadata previousStoreMetadata = getPreviousStoreMetadata(storeName);
    final IInternalDatastoreStructure.IndexType indexType = action.getIndexType();
    final TIntList[] indexFieldPositions =
        getIndexFieldPositions(previousStoreMetadata, indexType);
    final IRecordFormat recordFormat = previousStoreMetadata.getStoreFormat().getRecordFormat();
    // The position is found by comparing sets of field names; if no index matches,
    // getIndexPosition throws IllegalArgumentException.
    final int previousIndexPosition =
        getIndexPosition(indexKey, indexFieldPositions, recordFormat);
    // Field names stay in the index's own field order, not in set order.
    // buildIndexPointTransformer relies on this order so that transformer i handles coordinate i
    // of an index point.
    final List<String> indexFieldNames =
        IntStream.of(indexFieldPositions[previousIndexPosition].toArray())
            .mapToObj(recordFormat::getFieldName)
            .collect(Collectors.toList());
    // The extractor picks the unique or secondary index at previousIndexPosition in each
    // partition. Each base is spawned with that partition's new dictionary. The point transformer
    // is built inside the lambda, so every partition gets its own transformer array.
    updateEachBase(
        storeName,
        PartitionOperationUtil.getIndexExtractor(indexType, previousIndexPosition),
        (partitionId, currentIndexBase) ->
            currentIndexBase.spawnWithNewDictionary(
                action.getNewDictionary(partitionId),
                buildIndexPointTransformer(action, indexFieldNames)));
  }

  @Override
  public void visit(IRebindTargetDictionaryAction action) {
    final String ownerStoreName = action.getStoreName();
    final String referenceName = action.getReferenceName();
    LOGGER.info(
        () ->
            String.format(
                "Updating the dictionary used by the reference %s in store %s",
                referenceName, ownerStoreName));

    // Fetch the target dictionaries
    final IntFunction<IWritableDictionary<?>> indexDictionaryProvider = action::getNewDictionary;

    // Actually update each base
    updateEachBase(
        ownerStoreName,
        partition -> PartitionOperationUtil.getReferenceBase(partition, referenceName),
        (currentReferenceBase) -> {
          // The dictionary is chosen by the reference's target partition id, not by the owner
          // partition being visited. Two owner partitions that point to the same target partition
          // therefore receive the same dictionary.
          final IWritableDictionary<?> newIndexDictionary =
              indexDictionaryProvider.apply(currentReferenceBase.getTargetPartitionId());
          return currentReferenceBase.spawnWithNewTargetIndexDictionary(newIndexDictionary);
        });
  }

  @Override
  public void visit(IUpdatePartitioningAction action) {
    final String storeName = action.getStoreName();
    LOGGER.info(() -> String.format("Updating partitioning of store %s", storeName));

    // List epoch that have to be re-inserted in the store to migrate
    final List<? extends IInternalStoreVersion> previousStoreVersions =
        baseContext.getPreviousStoreVersions(storeName);
    // Epoch ids are sorted ascending. Both the read phase and the write phase replay versions in
    // this order, so a version is always processed after the earlier versions of the same
    // partition.
    final List<Long> epochIds =
        previousStoreVersions.stream()
            .map(IVersion::getEpochId)
            .sorted()
            .collect(Collectors.toList());

    // Keep tracks of the bases that have been dropped
    final Set<IRecordSetBase> droppedBases =
        Collections.synchronizedSet(IdentityHashSet.create());

    // Compute the number of the partition in which each record will be inserted
    final IStoreMetadata newMetadata = action.getStoreMetadata().get();
    // Each previous record-set version, keyed by identity, maps to bitmaps of its rows grouped by
    // new partition id. Previous bases that are found to be retired are added to droppedBases
    // along the way.
    final Map<IInternalRecordSetVersion, Map<Integer, ? extends IBitmap>>
        newPartitionIdForEachRecord =
            getNewPartitionIdForEachRecord(newMetadata, epochIds, droppedBases);
    // A bitmap is only created when a row is set in it, so this collection holds exactly the new
    // partition ids that receive at least one row. For example, if the rows land only in
    // partitions 0 and 3, just those two partitions are created.
    final Collection<Integer> rewrittenPartitionIds =
        newPartitionIdForEachRecord.values().stream()
            .map(Map::keySet)
            .flatMap(Collection::stream)
            .distinct()
            .collect(Collectors.toList());

    // Create the new partitions
    final StoreInternals newInternals = action.getStoreInternals().get();
    // The result maps each committed new partition version to the epoch id of the previous version
    // it replays.
    final Map<StorePartitionVersion, Long> newPartitionVersions =
        createNewPartitionVersions(
            newMetadata,
            newInternals,
            rewrittenPartitionIds,
            newPartitionIdForEachRecord,
            epochIds,
            droppedBases);
    // Record partition versions
    newPartitionVersions.forEach(
        (partitionVersion, previousEpochId) -> {
          // The parent is the previous store version with the same epoch id. Every epoch id in the
          // result comes from previousStoreVersions, so orElseThrow only fires if that link is
          // broken.
          final IStoreVersion parentVersion =
              previousStoreVersions.stream()
                  .filter(storeVersion -> storeVersion.getEpochId() == previousEpochId)
                  .findAny()
                  .orElseThrow();
          // Registers the new partition version with the action, together with its parent store
          // version.
          action.recordPartitionVersion(partitionVersion, parentVersion);
        });

    // Indicate the deleted partitions
    baseContext.getPreviousStorePartitionBases(storeName).stream()
        .mapToInt(StorePartitionBase::getPartitionId)
        .distinct()
        .filter(previousPartitionId -> !rewrittenPartitionIds.contains(previousPartitionId))
        .forEach(
            deletedPartitionId ->
                baseContext.indicatePartitionHasBeenDeleted(storeName, deletedPartitionId));

    // Indicate that the rewrite of the store is done
    baseContext.unregisterStore(storeName);
  }

  @Override
  public void visit(IInitializeFieldAction action) {
    // Reads the store and field names used for logging and for locating the field below.
    final String storeName = action.getStoreName();
    final String fieldName = action.getFieldName();
    LOGGER.info(() -> String.format("Initializing field %s in store %s", fieldName, storeName));

    // Prepare the cursor that flows out the records to initialize
    final IStoreMetadata storeMetadata = action.getStoreMetadata().get();
    final ISelection selection = action.getSelection();
    // The selection format and the flattening instructions are both derived from the same store
    // metadata and selected fields, so the cursor's rows have the layout of selectionFormat.
    final IRecordFormat selectionFormat =
        SchemaHelper.getFormat(selection.getFields(), storeMetadata);
    final int[] flatteningInstructions =
        FlattenInstructionCreator.createInstructions(storeMetadata, selection.getFields());
    final IDictionaryProvider selectedFieldsDictionaries =
        action.getSelectedFieldsDictionaries().get();
    final NoConditionCursorFactory cursorFactory =
        new NoConditionCursorFactory(
            flatteningInstructions, selectionFormat, selectedFieldsDictionaries, true);

    final IRecordFormat recordFormat = storeMetadata.getStoreFormat().getRecordFormat();
    final int fieldIndex = recordFormat.getFieldIndex(fieldName);
    // The default-value predicate, the default value and the field dictionary are captured once.
    // Each chunk writer passes them to AArrayCursorWithDefaultValue.
    final Predicate<Object> useDefault = (value) -> recordFormat.useDefault(fieldIndex, value);
    final Object defaultValue = recordFormat.getDefault(fieldIndex);
    final IWritableDictionary<Object> fieldDictionary =
        action.getFieldDictionary().get();
    // This factory is given to initializeColumn and wraps any chunk it receives in a
    // ChunkCursor-based array cursor that writes the field.
    final Function<IChunk<?>, IArrayCursor> chunkWriterFactory =
        (chunk) ->
            AArrayCursorWithDefaultValue.create(
                new ChunkCursor(chunk), useDefault, defaultValue, fieldDictionary);

    // Do the actual initialization
    final IDatastoreSchemaUpdater.IInitializeFieldProcedure procedure = action.getProcedure();
    // The procedure is told the selection format before any partition is processed, because every
    // partition feeds it rows in that format.
    procedure.init(selectionFormat);
    // Unlike the other visits, the bases are kept and their column is filled in place, one
    // partition at a time.
    updateEachBaseInPlace(
        storeName,
        PartitionOperationUtil::getRecordSetBase,
        (partitionId, currentRecordSetBase) -> {
          // Prepare an old fashion-view on the records that ignores the modifications that have
          // already been done
          final IDatastoreView datastoreView =
              datastoreTransaction.createDatastoreViewForRecordFlatteningInStructuralTransaction(
                  baseContext, storeName, partitionId, currentRecordSetBase);
          // The cursor has no condition, so it returns every row of the partition. It reads
          // through the view created above, which ignores modifications already made in this
          // transaction.
          final ICursor cursor =
              cursorFactory.createAllRowsCursor(datastoreView, storeName, partitionId);
          // Dictionary-encoded values are converted to plain values with the selected fields'
          // dictionaries before the procedure sees them.
          final DictionarizedToPlainCursorAdapter selectedRecords =
              new DictionarizedToPlainCursorAdapter(cursor, selectedFieldsDictionaries);

          currentRecordSetBase.initializeColumn(
              fieldIndex, selectedRecords, procedure, chunkWriterFactory);
        });
  }

  /**
   * Returns fields in the index of the required type.
   *
   * @param storeMetadata Target store metadata
   * @param indexType Index type
   * @return Fields
   */
  private TIntList[] getIndexFieldPositions(
      final IStoreMetadata storeMetadata, final IInternalDatastoreStructure.IndexType indexType) {
    // The switch covers both index types. The returned array is indexed by index position, and
    // each entry lists the field positions of one index.
    return switch (indexType) {
      case UNIQUE -> storeMetadata.getUniqueFields();
      case SECONDARY -> storeMetadata.getSecondaryFields();
    };
  }

  /**
   * Returns index position corresponding to the target index key.
   *
   * @param indexKey Target index key
   * @param indexFieldPositions Fields indexed in each index
   * @param recordFormat Format of the store used to convert fields ids to field names
   * @return Position of the index in the registry
   */
  private int getIndexPosition(
      final IndexKey indexKey,
      final TIntList[] indexFieldPositions,
      final IRecordFormat recordFormat) {
    final Set<String> fields = indexKey.getFields();
    // Returns the first index whose set of field names equals the key's set, so field order does
    // not matter. For example, an index on fields (b, a) matches a key with fields {a, b}.
    return IntStream.range(0, indexFieldPositions.length)
        .filter(
            i -> {
              final Set<String> indexFields =
                  IntStream.of(indexFieldPositions[i].toArray())
                      .mapToObj(recordFormat::getFieldName)
                      .collect(Collectors.toSet());
              return indexFields.equals(fields);
            })
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Cannot find the index for " + indexKey));
  }

  /**
   * Builds a procedure that translates any index point in the target index.
   *
   * @param action Action to execute
   * @param indexFieldNames Fields names in the index
   * @return Index point transformer
   */
  private BiConsumer<int[], int[]> buildIndexPointTransformer(
      final IRebuildIndexDictionaryAction action, final List<String> indexFieldNames) {
    // Builds one field transformer per indexed field, in index field order.
    final IntUnaryOperator[] transformers =
        indexFieldNames.stream()
            .map(action::createFieldTransformer)
            .toArray(IntUnaryOperator[]::new);
    // Writes into the caller's output array and allocates nothing per call. Coordinate i goes
    // through transformer i; for example, input [3, 7] becomes [t0(3), t1(7)]. The length check is
    // only an assertion, so output must be at least as long as input.
    return (input, output) -> {
      assert transformers.length == input.length : action.getIndexKey();
      for (int i = 0, end = input.length; i < end; i++) {
        output[i] = transformers[i].applyAsInt(input[i]);
      }
    };
  }

  /**
   * For each {@link IInternalRecordSetVersion} owned by the target store version, returns the
   * numbers of the partitions in which the records contained in the versions should go into, after
   * applying the new partitioning.
   *
   * <p>This returns a map <code>(A B C)</code> where
   *
   * <ul>
   *   <li><code>A</code> is an <code>IInternalRecordSetVersion</code> owned by the target store
   *       version
   *   <li><code>B</code> is its associated map where <code>C</code> is a bitmap indicating which
   *       rows of <code>A</code> need to be inserted in the partition with number <code>B</code>.
   * </ul>
   *
   * @return Map identifying where rows should go.
   */
  private Map<IInternalRecordSetVersion, Map<Integer, ? extends IBitmap>>
      getNewPartitionIdForEachRecord(
          final IStoreMetadata newMetadata,
          final List<Long> epochIds,
          final Set<IRecordSetBase> droppedBases) {
    // Read partitions where records where stored and compute where there should go
    final IPartitioning newPartitioning = newMetadata.getPartitioning();
    // Previous partition versions are grouped by partition id, and one reading task is created per
    // partition.
    final Map<Integer, Set<IInternalStorePartitionVersion>> previousPartitionVersionsByPartitionId =
        baseContext.getPreviousStorePartitionVersions(newMetadata.getName());
    // The map is synchronized because the per-partition tasks write into it concurrently. It uses
    // identity keys because version objects are used as keys.
    final Map<IInternalRecordSetVersion, Map<Integer, ? extends IBitmap>>
        newPartitionIdForEachRecord =
            Collections.synchronizedMap(new IdentityHashMap<>());
    // Each task is counted on readingSync before it is submitted, so readingSync.invoke() below
    // does not complete ahead of a task that has not started yet.
    final CompletionSync readingSync = new CompletionSync();
    previousPartitionVersionsByPartitionId.forEach(
        (partitionId, partitionVersions) -> {
          final var task =
              new CancellableCountedCompleter<Void>(readingSync) {

                /**
                 * Auto-generated UID.
                 */
                private static final long serialVersionUID = 60100L;

                @Override
                protected void computeSafely() {
                  // Single-element arrays serve as mutable holders, because the lambdas below
                  // cannot reassign captured locals.
                  final ColumnarRecordSet[] previousRecordSetBase = {null};
                  // Holds the number of rows of the current base that earlier versions have
                  // already classified, so each version only scans its new rows. For example,
                  // versions of sizes 100 and 250 on the same base scan rows 0 to 100 and then 100
                  // to 250.
                  final int[] previousVersionSize = {0};

                  // For each version of the partition, in epoch order
                  epochIds.stream()
                      .map(
                          (epochId) ->
                              partitionVersions.stream()
                                  .filter(
                                      (partitionVersion) ->
                                          partitionVersion.getEpochId() == epochId)
                                  .findAny()
                                  .orElse(null))
                      .forEach(
                          (partitionVersion) -> {
                            // A null version means this partition has no version for the epoch.
                            // The base used until then is recorded as dropped, and the row offset
                            // restarts at 0.
                            if (null == partitionVersion) {
                              // If no version for the given epoch was found, assume that this
                              // base is retired
                              if (null != previousRecordSetBase[0]) {
                                droppedBases.add(previousRecordSetBase[0]);
                                previousVersionSize[0] = 0;
                              }
                              return;
                            }
                            final IInternalRecordSetVersion recordSetVersion =
                                partitionVersion.getRecords();
                            // When the version lives on a different base than the previous one,
                            // the old base is recorded as dropped and scanning restarts at row 0
                            // of the new base.
                            if (null != previousRecordSetBase[0]
                                && previousRecordSetBase[0] != recordSetVersion.getBase()) {
                              // If the base in use has changed, assume that this base is retired
                              droppedBases.add(previousRecordSetBase[0]);
                              // Reset the size of the previous retired base
                              previousVersionSize[0] = 0;
                            }
                            // Use the base owned by the partition version
                            previousRecordSetBase[0] =
                                (ColumnarRecordSet) recordSetVersion.getBase();
                            // Create a procedure that scans records in the version and puts them
                            // into the right bitmap
                            final Map<Integer, IBitmap> bitmapsByNewPartitionId = new HashMap<>();
                            // The rows are read from the base that baseContext gives as the
                            // successor of the version's base, using the version's epoch id, so
                            // the rows seen are those of that epoch.
                            final ColumnarRecordSet currentRecordSetBase =
                                baseContext.getNextBase(previousRecordSetBase[0]);
                            // This version only scans rows from previousVersionSize up to its own
                            // size.
                            final int versionSize = recordSetVersion.size();
                            currentRecordSetBase.rangeScan(
                                recordSetVersion.getEpochId(),
                                previousVersionSize[0],
                                versionSize,
                                (row, scannedRecord) -> {
                                  // Applies the new partitioning to each record. Rows with the
                                  // same new partition id share one lazily created bitmap.
                                  final int newPartitionId =
                                      newPartitioning.getPartitionId(scannedRecord);
                                  bitmapsByNewPartitionId
                                      .computeIfAbsent(newPartitionId, __ -> new QfsBitmap())
                                      .set(row);
                                  // Returning true continues the scan over the whole range.
                                  return true;
                                });
                            // Store the content of the version
                            newPartitionIdForEachRecord.put(
                                recordSetVersion, bitmapsByNewPartitionId);
                            // Update the size
                            previousVersionSize[0] = versionSize;
                          });
                }
              };
          // Raises the pending count before submitting, matching the one completion the task gives
          // on readingSync.
          readingSync.addToPendingCount(1);
          // The task runs on the transaction pool of the partition's first version. The version
          // set must not be empty, since iterator().next() would throw NoSuchElementException.
          partitionVersions
              .iterator()
              .next()
              .getMixedWorkloadPool()
              .getTransactionPool()
              .submit(task);
        });
    // The map is returned only after this call, so by then every reading task has filled its
    // entries.
    readingSync.invoke();

    return newPartitionIdForEachRecord;
  }

  /**
   * Creates the new partitions' based on the provided partitioning, and push them into their new
   * location.
   *
   * @return The resulting partition versions.
   */
  private Map<StorePartitionVersion, Long> createNewPartitionVersions(
      final IStoreMetadata newMetadata,
      final StoreInternals newInternals,
      final Collection<Integer> rewrittenPartitionIds,
      final Map<IInternalRecordSetVersion, Map<Integer, ? extends IBitmap>>
          newPartitionIdForEachRecord,
      final List<Long> epochIds,
      final Set<IRecordSetBase> droppedBases) {
    // Create the multi version mvStorePartitions that will be used
    final int newMaxPartitionId = rewrittenPartitionIds.stream().max(Integer::compare).orElse(-1);
    // The array is indexed by partition id, so it must reach newMaxPartitionId. For example, the
    // ids {0, 3} give a maximum of 3. The maximum is -1 when there are no rewritten partitions.
    final MultiVersionStorePartition[] newMvStorePartitions =
        StoreTransaction.ensurePartitionsCapacity(new MultiVersionStorePartition[0], newMaxPartitionId);

    // Create each new partition
    final Map<StorePartitionVersion, Long> newPartitionVersions =
        Collections.synchronizedMap(new IdentityHashMap<>());
    // This is the number of consumers of each source chunk. A chunk is destroyed once this many
    // partitions have reported it as done.
    final int newPartitionCount = rewrittenPartitionIds.size();
    // Count, for each chunk of each current base, how many new partitions are done with it
    final Map<ColumnarRecordSet, AtomicIntegerArray> chunkCounters = new IdentityHashMap<>();
    // Creates one atomic counter array per successor base, with one slot per chunk. Versions that
    // share a base share one array through computeIfAbsent. The map is complete before any writing
    // task starts, and afterwards the tasks only read it.
    newPartitionIdForEachRecord
        .keySet()
        .forEach(
            recordSetVersion ->
                chunkCounters.computeIfAbsent(
                    baseContext.getNextBase((ColumnarRecordSet) recordSetVersion.getBase()),
                    currentRecordSetBase ->
                        new AtomicIntegerArray(currentRecordSetBase.getNumChunks())));
    // Works like readingSync: the pending count is raised before each submit, and invoke waits for
    // all partition tasks.
    final CompletionSync writingSync = new CompletionSync();
    for (final int partitionId : rewrittenPartitionIds) {
      // Create the base & partition
      final StoreBase previousStoreBase =
          baseContext.getPreviousStoreBase(newMetadata.getName());
      // Each new partition base copies the previous store base's initial-transaction flag and gets
      // its own pool, created for this partition id.
      final StorePartitionBase newPartitionBase =
          new StorePartitionBase(
              newMetadata,
              newInternals,
              partitionId,
              previousStoreBase.isInitialTransactionPossible(),
              previousStoreBase.getPoolFactory().create(partitionId));
      final MultiVersionStorePartition newMvStorePartition =
          MultiVersionStorePartition.create(newPartitionBase, datastoreTransaction);
      // Registered in the array before the task runs, so the array is complete once all tasks are
      // submitted.
      newMvStorePartitions[partitionId] = newMvStorePartition;

      final var task =
          new CancellableCountedCompleter<Void>(writingSync) {

            /** Auto-generated UID. */
            private static final long serialVersionUID = 60100L;

            @Override
            protected void computeSafely() {
              // Every appended row goes into this record-set base and its indexes and references.
              final StorePartitionContent newContent = newPartitionBase.getContent();
              // Extract the content of the base
              final ColumnarRecordSet newRecordSetBase =
                  (ColumnarRecordSet) newContent.getRecords().getBase();
              final IMultiVersionUniqueRecordIndex[] mvUniqueIndexes = newContent.getUniqueIndexes();
              final IUniqueRecordIndexTransaction[] uniqueIndexTransactions =
                  new IUniqueRecordIndexTransaction[mvUniqueIndexes.length];
              final IMultiVersionSecondaryRecordIndex[] mvSecondaryIndexes =
                  newContent.getSecondaryIndexes();
              final ISecondaryRecordIndexTransaction[] secondaryIndexTransactions =
                  new ISecondaryRecordIndexTransaction[mvSecondaryIndexes.length];
              final List<IMultiVersionConcreteReference> mvReferences =
                  newPartitionBase.getReferences();
              final IConcreteReferenceTransaction[] referenceTransactions =
                  new IConcreteReferenceTransaction[mvReferences.size()];

              // Holds the row count of the last version committed in this new partition. The next
              // epoch reindexes these rows before appending more.
              int newVersionSize = 0;

              // For each version that has to be migrated
              final IEpochMapper epochMapper = getEpochMapper();
              // This map is local to the task. It remembers, per source base, the highest chunk id
              // this partition has already counted. Versions of one base cover overlapping chunks,
              // so without it one partition could push a counter past newPartitionCount and
              // destroy a chunk too early.
              final Map<IRecordSetBase, Integer> lastScannedChunkPerBase =
                  new IdentityHashMap<>(chunkCounters.size());
              // Epochs are replayed in ascending order, so the new versions are committed in the
              // same order as the old ones.
              for (final long epochId : epochIds) {
                // Prepare transactions that will be used for appending records
                for (int indexPos = 0; indexPos < mvUniqueIndexes.length; indexPos++) {
                  // deindexAll empties the transaction, so each epoch rebuilds the indexes from
                  // the existing rows plus the rows appended below.
                  final IUniqueRecordIndexTransaction indexTransaction =
                      mvUniqueIndexes[indexPos].getOrCreateTransaction();
                  indexTransaction.deindexAll();
                  uniqueIndexTransactions[indexPos] = indexTransaction;
                }
                for (int indexPos = 0; indexPos < mvSecondaryIndexes.length; indexPos++) {
                  final ISecondaryRecordIndexTransaction indexTransaction =
                      mvSecondaryIndexes[indexPos].getOrCreateTransaction();
                  indexTransaction.deindexAll();
                  secondaryIndexTransactions[indexPos] = indexTransaction;
                }
                for (int refPos = 0; refPos < mvReferences.size(); refPos++) {
                  // Reference transactions are fetched again for each epoch but are not cleared.
                  referenceTransactions[refPos] = mvReferences.get(refPos).getOrCreateTransaction();
                }

                // Start by iterating over the previous version of the new partition to reindex it
                final IRecordProcedure indexRecordProcedure =
                    (row, scannedRecord) -> {
                      // The same procedure reindexes the existing rows and indexes every newly
                      // appended row.
                      for (final IUniqueRecordIndexTransaction uniqueIndexTransaction :
                          uniqueIndexTransactions) {
                        uniqueIndexTransaction.index(scannedRecord, row);
                      }
                      for (final ISecondaryRecordIndexTransaction secondaryIndexTransaction :
                          secondaryIndexTransactions) {
                        secondaryIndexTransaction.index(scannedRecord, row);
                      }
                      return true;
                    };
                // Reindexes the rows already in the new base up to the previous version's size, as
                // seen at the rewritten epoch. On the first epoch the size is 0, so nothing is
                // scanned.
                newRecordSetBase.scan(epochMapper.rewriteEpoch(epochId), newVersionSize, indexRecordProcedure);

                // Stays null when no previous version has this epoch id, and the commit for the
                // epoch is then skipped.
                final IEpoch[] previousEpoch = {null};
                newPartitionIdForEachRecord.entrySet().stream()
                    .filter(entry -> entry.getKey().getEpochId() == epochId)
                    .forEach(
                        entry -> {
                          final IInternalRecordSetVersion recordSetVersion = entry.getKey();
                          final Map<Integer, ? extends IBitmap> newRecordDestinations =
                              entry.getValue();
                          // All versions that share an epoch id are expected to carry the same
                          // IEpoch instance, because one rewritten epoch is committed for all of
                          // them.
                          assert null == previousEpoch[0]
                              || previousEpoch[0] == recordSetVersion.getEpoch();
                          previousEpoch[0] = recordSetVersion.getEpoch();
                          final ColumnarRecordSet previousRecordSetBase =
                              (ColumnarRecordSet) recordSetVersion.getBase();
                          // Rows copied from a retired base are treated differently from rows of a
                          // live base.
                          final boolean isDropped = droppedBases.contains(previousRecordSetBase);
                          final ColumnarRecordSet currentRecordSetBase =
                              baseContext.getNextBase(previousRecordSetBase);
                          // Stream the values to put in this partition
                          final IBitmap rowsToAppend = newRecordDestinations.get(partitionId);
                          // The row procedure is also the chunk-completion listener that drives
                          // the shared chunk counters.
                          final IVersionedRecordProcedure procedure =
                              new IVersionedRecordProcedure() {

                                @Override
                                public void process(
                                    final int row, final IVersionedRecordReader recordReader) {
                                  // Mark the row we are about to copy as deleted if we are copying
                                  // from a retired base
                                  final long previousRowVersion =
                                      isDropped
                                          ? ColumnarRecordSet.markDeleted(epochId + 1L)
                                          : recordReader.getVersion();
                                  // Rows from a dropped base get a version marked deleted at
                                  // epochId + 1, so they stay visible in the replayed epoch and
                                  // disappear from the next one. For example, epoch 5 uses
                                  // markDeleted(6). Other rows keep their own version. Both kinds
                                  // are then mapped through the epoch mapper.
                                  final long newRowVersion =
                                      epochMapper.rewriteEpoch(previousRowVersion);
                                  // Append the value and index it
                                  final int newRow =
                                      newRecordSetBase.appendWithVersion(recordReader, newRowVersion);
                                  // The row is indexed under its new row number, not under its
                                  // source row.
                                  indexRecordProcedure.process(newRow, recordReader);
                                  // Update the references
                                  for (final IConcreteReferenceTransaction refTransaction :
                                      referenceTransactions) {
                                    // Each reference transaction is told about the new row of this
                                    // owner record.
                                    refTransaction.ownerUpdated(recordReader, newRow);
                                  }
                                }

                                @Override
                                public void onChunkCompletion(int chunkId) {
                                  // All the rows of this chunk have been appended
                                  final int lastScannedChunk =
                                      lastScannedChunkPerBase.getOrDefault(currentRecordSetBase, -1);
                                  // Skips chunks this partition has already counted for this base,
                                  // so each partition increments a chunk's counter at most once.
                                  if (chunkId <= lastScannedChunk) {
                                    return;
                                  }
                                  // Update the counter
                                  final int completionNumber =
                                      chunkCounters.get(currentRecordSetBase).incrementAndGet(chunkId);
                                  // With three new partitions, the third increment for a chunk
                                  // reaches newPartitionCount, and that chunk is destroyed.
                                  if (completionNumber >= newPartitionCount) {
                                    // Each partition has been filled, we can destroy the chunk
                                    currentRecordSetBase.destroyChunk(chunkId, false);
                                  }
                                  // Update the tracking variable
                                  lastScannedChunkPerBase.put(currentRecordSetBase, chunkId);
                                }
                              };
                          // Mark the version as discarded
                          recordSetVersion.markAsDiscarded();
                          // Append the records targeted by this partition
                          if (null != rowsToAppend) {
                            // Some records from the version need to be inserted
                            currentRecordSetBase.scan(procedure, rowsToAppend);
                          } else {
                            // No record from this version needs to be inserted, but we still
                            // have to indicate that all their chunks are done, otherwise they
                            // will never be closed
                            final int chunkOrder = currentRecordSetBase.getChunkOrder();
                            // Counts only full chunks. For example, with chunkOrder 10 (1024 rows
                            // per chunk) and a size of 2500, there are 2 full chunks, so ids 0 and
                            // 1 are reported and the partial chunk 2 is left for the cleanup at
                            // the end. A size below 1024 gives -1, and the range is then empty.
                            final int versionLastCompleteChunkId =
                                (recordSetVersion.size() >>> chunkOrder) - 1;
                            // Chunk ids are reported in ascending order, which is what the
                            // highest-chunk tracking in onChunkCompletion expects.
                            IntStream.rangeClosed(0, versionLastCompleteChunkId)
                                .forEachOrdered(procedure::onChunkCompletion);
                          }
                        });
                // No previous version had this epoch, so there is nothing to commit and the next
                // epoch is processed.
                if (previousEpoch[0] == null) {
                  // No partition version were found for the epoch
                  continue; // from for loop
                }
                // Create a new partition version in this mvStorePartition
                final IEpoch rewrittenEpoch = epochMapper.getRewrittenEpoch(previousEpoch[0]);
                newMvStorePartition.ignoreParentTransaction();
                // Commits the appended rows and the rebuilt indexes as a new partition version at
                // the rewritten epoch.
                final StorePartitionVersion newPartitionVersion =
                    newMvStorePartition.commit(rewrittenEpoch);
                // Stored with the original epoch id, which the caller uses to find the parent
                // store version.
                newPartitionVersions.put(newPartitionVersion, epochId);
                // Update the size of the last created version
                newVersionSize = newPartitionVersion.getRecords().size();
              }
              // Done once after all epochs, not after each commit.
              newMvStorePartition.unsetTransactionContext();
            }
          };
      writingSync.addToPendingCount(1);
      // The task runs on the new partition base's own transaction pool.
      newPartitionBase.getMixedWorkloadPool().getTransactionPool().submit(task);
    }
    // When this returns, every partition has been written and all counter increments are done.
    writingSync.invoke();

    // Delete the last incomplete chunks that have not been killed by any partition
    chunkCounters.forEach(
        (currentRecordSetBase, chunkCompletionArray) -> {
          // The last chunk of a base can be partial, and the empty-bitmap path never reports it.
          // It is destroyed here unless all partitions already counted it. This expects every base
          // to have at least one chunk.
          final int lastChunkId = chunkCompletionArray.length() - 1;
          if (chunkCompletionArray.get(lastChunkId) < newPartitionCount) {
            currentRecordSetBase.destroyChunk(lastChunkId, false);
          }
        });

    // Push the new partitions to their new location
    datastoreTransaction.registerNewMvStorePartitions(newMetadata.getName(), newMvStorePartitions);

    // The result maps each new partition version to the epoch id it replays.
    return newPartitionVersions;
  }
}
