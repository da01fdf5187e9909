/*
 * Wraps a multi-version datastore schema and exposes its versions, branch heads, query access,
 * continuous selections, memory statistics and JMX operations on top of it. Each schema version
 * handed out is wrapped through createVersion, and only the most recent wrapper is cached, behind
 * a weak reference that is checked against the schema's current epoch. The transaction manager is
 * built once in the constructor through an overridable factory, and schemaTransactionManager later
 * casts it back to AlterableTransactionManager. On close, the transaction manager, data streamer
 * and schema are shut down in that order, and the epoch manager is stopped last.
 */
package com.ixdaro.database.datastore.internal.impl;

import com.ixdaro.database.api.DatabasePrinter;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreVersion;
import com.ixdaro.database.datastore.internal.IInternalDatastore;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.query.impl.DatastoreQueryHelper;
import com.ixdaro.database.datastore.internal.selection.ICompositeSelection;
import com.ixdaro.database.datastore.internal.selection.IContinuousCompositeSelection;
import com.ixdaro.database.datastore.internal.selection.IContinuousSelection;
import com.ixdaro.database.datastore.internal.selection.ITransactionPublishingScheduler;
import com.ixdaro.database.datastore.internal.structure.IDatastoreSchemaUpdater;
import com.ixdaro.database.datastore.internal.transaction.IDatastoreStructuralSchemaTransactionManager;
import com.ixdaro.database.datastore.internal.transaction.IInternalTransactionManager;
import com.ixdaro.database.datastore.internal.transaction.impl.AlterableTransactionManager;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IMultiVersionStore;
import com.ixdaro.database.datastore.private_.impl.DatastoreVersion;
import com.ixdaro.database.datastore.private_.impl.SmartSchemaPrinter;
import com.ixdaro.database.datastore.private_.query.impl.QueryManagerAdapter;
import com.ixdaro.database.datastore.private_.selection.impl.AsyncContinuousCompositeSelection;
import com.ixdaro.database.datastore.private_.selection.impl.CompositeSelection;
import com.ixdaro.database.datastore.private_.selection.impl.ContinuousSelection;
import com.ixdaro.database.datastore.private_.view.impl.DatastoreDataStreamer;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.schema.DatabaseSchemaUtil;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IVersionAccessor;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.api.IVersionProcedure;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.impl.HeadInfo;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * Implementation of {@link IInternalDatastore}.
 *
 * @see IInternalDatastore
 */
public class Datastore implements IInternalDatastore {

  /** Multi-version datastore schema. */
  @Getter
  protected final IMultiVersionDatastoreSchema schema;

  /**
   * Taken from the creation context at construction and also served to callers through the version
   * accessor.
   */
  @Getter
  private final IBranchPermissionsManager branchPermissionsManager;

  /**
   * Weak cache of the wrapper for the most recent version; it is null until the first
   * getMostRecentVersion call, and the garbage collector may clear it, after which the wrapper is
   * rebuilt; volatile so a replacement made by one thread is seen by others.
   */
  private volatile WeakReference<IDatastoreVersion> latest;

  @Getter
  private final IInternalTransactionManager transactionManager;

  @Getter
  private final DatastoreDataStreamer dataStreamer;

  /**
   * Constructor.
   *
   * @param schema          Multi-version datastore schema
   * @param creationContext context
   */
  public Datastore(
      final IMultiVersionDatastoreSchema schema,
      final CreationContext creationContext) {
    this.schema = schema;
    this.branchPermissionsManager = creationContext.getBranchPermissionsManager();
    this.latest = null;
    // The factory runs inside the constructor after schema is assigned, so an override can read
    // this.schema but not fields declared in its own subclass, which are not yet initialised.
    this.transactionManager = createTransactionManager(this.schema);
    // Created last and given this, so the streamer receives an instance whose other final fields
    // are already set.
    this.dataStreamer = DatastoreDataStreamer.create(this);
  }

  /**
   * Returns the transaction manager to use to alter this schema's structure.
   *
   * @param schemaTransactionManager the schema the transaction manager works on.
   * @return the transaction manager to use to alter this schema's structure.
   */
  protected IInternalTransactionManager createTransactionManager(
      final IMultiVersionDatastoreSchema schemaTransactionManager
  ) {
    // schemaTransactionManager casts the result to AlterableTransactionManager, so an override has
    // to return that type or a subclass of it.
    return new AlterableTransactionManager(schemaTransactionManager);
  }

  @JmxAttribute(desc = "Epoch of the current version")
  public long getCurrentEpoch() {
    // Reads the epoch straight from the schema rather than through the cached wrapper.
    return this.schema.getMostRecentVersion().getEpochId();
  }

  @JmxAttribute(desc = "Epoch of the oldest version")
  public long getOldestEpoch() {
    return this.schema.getVersionHistory().getOldestEpoch();
  }

  @Override
  public IDatastoreVersion getMostRecentVersion() {
    // Reads the volatile field once into a local so the null check and get() act on the same
    // reference even if another thread swaps it.
    final WeakReference<IDatastoreVersion> currentRef = this.latest;
    if (currentRef != null) {
      final IDatastoreVersion currentVersion = currentRef.get();
      // The cache is used only if the wrapper is still reachable and its epoch equals the schema's
      // current one; for example, a cached epoch 12 after the schema has moved to 13 falls through
      // and a new wrapper is built.
      if (currentVersion != null && currentVersion.getEpochId() == this.schema.getMostRecentVersion()
          .getEpochId()) {
        return currentVersion;
      }
    }
    // The schema is asked again here, so the new wrapper may be for a later epoch than the one
    // compared above; concurrent callers may each build a wrapper, and the last assignment is what
    // stays cached.
    final IDatastoreVersion version = createVersion(this.schema.getMostRecentVersion());
    this.latest = new WeakReference<>(version);
    return version;
  }

  @Override
  public IDatastoreVersion getHead(final String branch) throws UnknownBranchException {
    // Builds a new, uncached wrapper on each call; an unknown branch surfaces as
    // UnknownBranchException from the schema.
    return createVersion(this.schema.getHead(branch));
  }

  @Override
  public Map<String, IDatabaseVersion> getHeads() {
    // Built from getHeadInfos, so every head is wrapped; the returned map cannot be modified.
    return getHeadInfos().entrySet()
        .stream()
        .collect(
            Collectors
                .toUnmodifiableMap(Map.Entry::getKey, entry -> entry.getValue().getVersion()));
  }

  @Override
  public Map<String, IHeadInfo<IDatastoreVersion>> getHeadInfos() {
    // Each head's schema version goes through createVersion, and its parent branch is copied into
    // a new HeadInfo.
    return this.schema.getHeadInfos()
        .entrySet()
        .stream()
        .collect(
            Collectors.toUnmodifiableMap(
                Map.Entry::getKey,
                entry ->
                    new HeadInfo<>(
                        Datastore.this.createVersion(entry.getValue().getVersion()),
                        entry.getValue().getParentBranch())));
  }

  @Override
  public IDatastoreVersion getVersion(final long epochId) throws UnknownEpochException {
    // Like getHead, wraps a fresh version on each call; an unknown epoch propagates as
    // UnknownEpochException.
    return createVersion(this.schema.getVersion(epochId));
  }

  /**
   * Creates a {@link IDatastoreVersion} version and returns it.
   *
   * @param schemaVersion The version of the {@link IMultiVersionDatastoreSchema schema}
   * @return The newly created version
   */
  protected IDatastoreVersion createVersion(final IInternalDatastoreSchemaVersion schemaVersion) {
    // Every version getter in this class passes through here, so a subclass can change the wrapper
    // type for all of them; the version history and schema version come from the shared schema.
    return new DatastoreVersion(schemaVersion,
        this.schema.getVersionHistory(), this.schema.getSchemaVersion());
  }

  @Override
  public IDatastoreSchemaDescription getCurrentSchema() {
    // The description comes from the query metadata's schema metadata.
    return getQueryMetadata().getMetadata().getDatastoreSchemaDescription();
  }

  @Override
  public IInternalQueryManager getQueryManager() {
    // A new adapter on each call; the description and the metadata are read from the schema by two
    // separate calls.
    return new QueryManagerAdapter(getCurrentSchema(), this.getQueryMetadata(), this.schema.getSchemaVersion());
  }

  @Override
  public IDatastoreSchemaQueryMetadata getQueryMetadata() {
    return this.schema.getQueryMetadata();
  }

  @Override
  public IAdvancedEpochManager getEpochManager() {
    return this.schema.getEpochManager();
  }

  @Override
  public IDatastoreStructuralSchemaTransactionManager<IDatastoreSchemaUpdater> schemaTransactionManager() {
    // Succeeds only if createTransactionManager returned an AlterableTransactionManager; any other
    // type fails here with ClassCastException.
    return (AlterableTransactionManager) getTransactionManager();
  }

  @Override
  public IContinuousSelection register(final ISelection selection) {
    // A single selection is wrapped as a composite and registered with no partition scheduler, and
    // the continuous result is then wrapped back into a single-selection view.
    final IContinuousCompositeSelection ccSelection = register(
        new CompositeSelection(selection),
        /* partitionScheduler= */ null
    );
    return new ContinuousSelection(ccSelection);
  }

  @Override
  public IContinuousCompositeSelection register(
      final ICompositeSelection selection,
      final ITransactionPublishingScheduler partitionScheduler) {
    // Uses this datastore's own transaction manager; the selection is registered with the schema
    // before it is returned.
    final IContinuousCompositeSelection ccSelection =
        createCompositeContinuousSelection(
            selection,
            this.transactionManager,
            partitionScheduler);
    this.schema.register(ccSelection);
    return ccSelection;
  }

  /**
   * Creates a {@link IContinuousCompositeSelection} and returns it.
   *
   * @param compositeSelection  The selection which will be registered
   * @param transactionManager  The transaction manager to use
   * @param partitionScheduler  The publication scheduler to use
   * @return The newly registered {@link IContinuousCompositeSelection}.
   */
  protected IContinuousCompositeSelection createCompositeContinuousSelection(
      final ICompositeSelection compositeSelection,
      final ITransactionManager transactionManager,
      final ITransactionPublishingScheduler partitionScheduler) {
    // The change listener and the listener exception handler both come from the schema;
    // partitionScheduler may be null, as register(ISelection) passes.
    return new AsyncContinuousCompositeSelection(
        compositeSelection,
        this.schema,
        this.schema.getSelectionChangeListener(),
        partitionScheduler,
        transactionManager,
        this.schema.getListenersExceptionsHandler());
  }

  @JmxChildren
  public Map<String, Object> getChildren() {
    // Builds a new map on each call; the keys serve as JMX child labels.
    final Map<String, Object> children = new HashMap<>();
    children.put("Datastore schema", this.schema);
    children.put("Field dictionaries", this.schema.getDictionaryManager());
    children.put("Transaction Manager", this.transactionManager);
    children.put("Epoch Manager", getEpochManager());
    return children;
  }

  @JmxOperation(desc = "printStoresSizes", name = "printStoresSizes", params = {})
  public void printStoresSizes() {
    // Prints table sizes for the most recent version only.
    DatabasePrinter.printTableSizes(getMostRecentVersion());
  }

  @Override
  public void rebuildIndex(String storeName, Set<String> fields) {
    // Runs the index rebuild as a structural schema update, so it depends on the cast in
    // schemaTransactionManager.
    this.schemaTransactionManager().updateSchema(b -> b.rebuildIndex(storeName, fields));
  }

  @Override
  public DatabaseId getId() {
    return this.schema.getId();
  }

  @Override
  public IVersionAccessor getVersionAccessor() {
    // Returns a new stateless accessor on each call; every method delegates to this datastore.
    return new DatastoreVersionAccessor();
  }

  private class DatastoreVersionAccessor implements IVersionAccessor {

    @Override
    public Set<String> getBranches() {
      // Branch names are taken from getHeads, which wraps every head just to produce the key set.
      return Datastore.this.getHeads().keySet();
    }

    @Override
    public IBranchPermissionsManager getBranchPermissionsManager() {
      return Datastore.this.getBranchPermissionsManager();
    }

    @Override
    public IInternalDatabaseVersion getHead(String branch) throws UnknownBranchException {
      // castToInternal only widens the type, because an IDatastoreVersion is already an
      // IInternalDatabaseVersion.
      return castToInternal(Datastore.this.getHead(branch));
    }

    @Override
    public Map<String, IInternalDatabaseVersion> snapshotHeads() {
      // Snapshot taken through getHeadInfos, keeping each branch name mapped to its wrapped head
      // version.
      return CollectionUtil.mapValues(Datastore.this.getHeadInfos(),
          headInfo -> castToInternal(headInfo.getVersion()));
    }

    @Override
    public IInternalDatabaseVersion getVersion(long epochId) throws UnknownEpochException {
      return castToInternal(Datastore.this.getVersion(epochId));
    }

    private IInternalDatabaseVersion castToInternal(IDatastoreVersion datastoreVersion) {
      return datastoreVersion;
    }

    @Override
    public void forEachVersion(IVersionProcedure<IInternalDatabaseVersion> procedure) {
      // Each version in the history is looked up again by its epoch, so the procedure receives
      // wrappers built by createVersion rather than the history's own objects.
      Datastore.this.getVersionHistory()
          .forEachVersion(version -> procedure.execute(getVersion(version.getEpochId())));
    }
  }

  @Override
  public void close() {
    // Transaction manager first, then streamer, then schema, so that transactions stop before the
    // structures they use are closed.
    try {
      this.transactionManager.stop();
      this.dataStreamer.close();
      this.schema.close();
    } catch (DatastoreTransactionException e) {
      // Only DatastoreTransactionException is caught; when it is thrown, the remaining close steps
      // are skipped, and the default handler rethrows it wrapped.
      onStopFailure(e);
    } finally {
      // Runs even when a close step or onStopFailure throws, so the epoch manager is always
      // stopped.
      getEpochManager().stop();
    }
  }

  /**
   * Processes the cases when the datastore could not be stopped. In the default implementation a
   * {@link IxdaRoRuntimeException} is thrown. Override this in inheriting class for custom
   * behaviour.
   *
   * @param e the exception that was thrown while stopping.
   * @throws IxdaRoRuntimeException always, in the default implementation
   */
  protected void onStopFailure(final Exception e) {
    // Keeps the original exception as the cause.
    throw new IxdaRoRuntimeException("Could not stop datastore.", e);
  }

  @Override
  public IVersionHistory<?> getVersionHistory() {
    // Finds this datastore's history in the epoch manager's histories by the id value of getId().
    return (IVersionHistory<?>) getEpochManager().getHistories().get(this.getId().getId());
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    final Collection<AMemoryStatistic> stats = new ArrayList<>();
    final IDatastoreSchemaMetadata metadata = this.getQueryMetadata().getMetadata();
    // Store ids are walked from 0 to the store count minus one, taking the most recent version of
    // each store.
    for (int storeId = 0; storeId < metadata.getStoreCount(); storeId++) {
      final IMultiVersionStore store = this.schema.getStore(storeId);
      final AMemoryStatistic stat = store.getMostRecentVersion()
              .getMemoryStatistic(blockIdsCollector);
      stats.add(stat);
      final String storeName = metadata.getStoreMetadata(storeId).getName();
      // The store's dictionary statistics are appended under its store statistic, matched by store
      // name.
      stat.append(this.schema.getDictionaryManager().getMemoryStatisticForStore(storeName));
    }
    // Epoch and branch are read by separate calls, so a commit in between could make them describe
    // different versions.
    return new DefaultMemoryStatistic.Builder()
        .withChildren(stats)
        .withName("Datastore")
        .withCurrentDate()
        .withAttribute("epoch", this.getCurrentEpoch())
        .withAttribute("branch", getMostRecentVersion().getEpoch().getBranch())
        .withCreatorClasses(this.getClass())
        .build();
  }

  @Override
  public AMemoryStatistic getMemoryStatisticForTable(final String tableName) {
    // Unlike getMemoryStatistic, no block collector is passed; the table's dictionary statistic is
    // appended afterwards.
    final AMemoryStatistic stat =
        this.schema.getStore(tableName).getMostRecentVersion().getMemoryStatistic();
    stat.append(getDictionaryMemoryStatisticForTable(tableName));
    return stat;
  }

  @Override
  public AMemoryStatistic getDictionaryMemoryStatisticForTable(final String tableName) {
    return this.schema.getDictionaryManager().getMemoryStatisticForStore(tableName);
  }

  @JmxOperation(
      desc =
          "Execute a query on the datastore. Criteria of the form "
              + "fieldA=value1,ref1/fieldB=value2. "
              + "Fields of the form fieldA,ref1/fieldB. Can be empty, in this case all fields will be returned",
      params = {"baseStore", "branch", "criteria", "fields"})
  public Collection<String> executeQuery(
      final String baseStore, final String branch, final String criteria, final String fields) {
    // Conditions and fields share the comma; for example "fieldA=1,ref1/fieldB=x" gives two
    // equality conditions.
    final String conditionSeparator = ",";
    final String fieldSeparator = ",";
    final String operandSeparator = "=";
    // A null or empty branch falls back to the master branch.
    final String queriedBranch = (null != branch && !branch.isEmpty()) ? branch : IEpoch.MASTER_BRANCH_NAME;
    // The head of that branch serves both to parse operands and to run the query.
    final IDatastoreVersion datastoreVersion = this.getHead(queriedBranch);

    // conditions
    final ICondition condition;
    if (null != criteria && !criteria.isEmpty()) {
      final String[] strConditions = criteria.split(conditionSeparator);
      final ICondition[] conditions = new ICondition[strConditions.length];

      for (int i = 0; i < strConditions.length; i++) {
        final String strCondition = strConditions[i];
        // A condition without "=" yields one element, so reading index 1 throws inside the try
        // below and is reported as IllegalArgumentException.
        final String[] strConditionOperands = strCondition.split(operandSeparator);
        final String path = strConditionOperands[0];

        final Object operand;
        try {
          // The string is parsed against the queried version's schema from baseStore along path,
          // so the operand gets the field's type.
          operand =
              DatastoreQueryHelper.parseStrOperand(
                  datastoreVersion.getSchema(),
                  baseStore,
                  path,
                  strConditionOperands[1]);
        } catch (Exception e) {
          throw new IllegalArgumentException(
              "Could not parse condition '" + strCondition + "' for path " + path + ".", e);
        }
        // Every condition is an equality, and all of them are joined with AND.
        conditions[i] = BaseConditions.equal(DeprecatedDatabaseApi.toPath(path), operand);
      }

      condition = BaseConditions.and(conditions);
    } else {
      // Without criteria every record of the base store matches.
      condition = BaseConditions.TRUE;
    }

    // fields, navigate all graph if no fields
    final List<AliasedField> selectedFields;
    if (fields != null && !fields.isEmpty()) {
      // Each expression is used both as the alias and as the path, so "ref1/fieldB" is returned
      // under the name "ref1/fieldB".
      selectedFields = Stream.of(fields.split(fieldSeparator))
          .map(fieldExpression -> AliasedField.create(fieldExpression, DeprecatedDatabaseApi.toPath(fieldExpression)))
          .toList();
    } else {
      // With no fields given, every field reachable from the base store is used, taken from the
      // current schema rather than the queried branch's version.
      selectedFields = DatabaseSchemaUtil.getAllReachableFields(
          this.getCurrentSchema(), baseStore);
    }

    // query
    final ListQuery query =
        (this.getQueryManager()
            .listQuery()
            .forTable(baseStore)
            .withCondition(condition)
            .withAliasedFields(selectedFields))
            .toQuery();

    // result
    Collection<String> strResult;
    // Try-with-resources closes the cursor even if reading a record throws.
    try (final ICursor result = datastoreVersion.getQueryRunner().listQuery(query).run()) {
      strResult = new ArrayList<>();

      final IRecordFormat recordFormat = result.getRecordFormat();
      final int fieldCount = recordFormat.getFieldCount();

      boolean first = true;
      StringBuilder sb = new StringBuilder();

      while (result.next()) {
        // The header row of field names is written once, before the first record; with no matching
        // records the result is an empty collection without a header.
        if (first) {
          for (int i = 0; i < fieldCount; i++) {
            if (i != 0) {
              sb.append(",");
            }
            sb.append(recordFormat.getFieldName(i));
          }
          strResult.add(sb.toString());

          first = false;
        }

        final IRecordReader r = result.getRecord();
        // Each data row gets a fresh builder, so the header text is not carried over.
        sb = new StringBuilder();
        for (int i = 0; i < fieldCount; i++) {
          if (i != 0) {
            sb.append(",");
          }
          // Values are appended through their string form, so a null field prints as "null".
          sb.append(r.read(i));
        }
        strResult.add(sb.toString());
      }
    }

    return strResult;
  }

  @JmxOperation(
      name = "Summary of latest version in the master branch",
      desc = "Collect all information about the latest version (slow)",
      params = {})
  public String summary() {
    // The schema is printed into an in-memory buffer, which is decoded with the platform default
    // charset.
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final PrintStream ps = new PrintStream(baos);
    SmartSchemaPrinter.printSchema(getMostRecentVersion(), ps);
    return baos.toString();
  }
}
