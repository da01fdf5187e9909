package com.ixdaro.database.datastore.private_.selection.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.internal.IMultiVersionDatastoreSchema;
import com.ixdaro.database.datastore.internal.selection.ICompositeSelection;
import com.ixdaro.database.datastore.internal.selection.IContinuousCompositeSelection;
import com.ixdaro.database.datastore.internal.selection.IListenersExceptionsHandler;
import com.ixdaro.database.datastore.internal.selection.ISelectionListener;
import com.ixdaro.database.datastore.internal.selection.ITransactionPublishingScheduler;
import com.ixdaro.database.datastore.internal.selection.impl.SelectionMetadata;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.ISelectionManager;
import com.ixdaro.database.datastore.private_.plan.ITransactionContent;
import com.ixdaro.database.datastore.private_.query.ICompiledQuery;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.database.datastore.private_.query.plan.condition.impl.ConditionCompiler;
import com.ixdaro.database.datastore.private_.record.flatten.impl.FlattenInstructionCreator;
import com.ixdaro.database.datastore.private_.selection.IAsyncCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.selection.ICatchUpListenerSingleBranch;
import com.ixdaro.database.datastore.private_.selection.IDelegateCompositeSelectionListener;
import com.ixdaro.database.datastore.private_.selection.ISelectionMetadata;
import com.ixdaro.database.datastore.private_.selection.IShadowAwareCompositeSelectionListener;
import com.ixdaro.database.internal.schema.RegistrationOptionsInternal;
import com.ixdaro.tech.chunks.internal.pool.impl.VallarelPools;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.time.impl.SystemTimeSupplier;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.internal.util.ListUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.block.FilteredRecordBlock;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IContinuousCompositeSelection} that also supports adding maintained {@link
 * IAsyncCompositeSelectionListener listeners}.
 */
public class AsyncContinuousCompositeSelection
    implements IContinuousCompositeSelection, IAsyncCompositeSelectionListener {

  public static final Logger LOGGER = Logger.getLogger(AsyncContinuousCompositeSelection.class.getName());

  /** Wrapped {@link ICompositeSelection composite selection}. */
  protected volatile ICompositeSelection compositeSelection;

  /**
   * Metadata of all of the underlying selections.
   * <p>
   * The list must be accessed in a concurrent-safe way.
   */
  protected final List<ISelectionMetadata> selectionsMetadata;

  /** The schema. */
  protected final IMultiVersionDatastoreSchema schema;

  /** Flattening instructions for each sub-selection. */
  protected volatile int[][] flatteningInstructions;

  /**
   * {@link #listeners} to remove when the next transaction starts.
   */
  protected final Collection<IAsyncCompositeSelectionListener> toRemoveOnNextTransaction;

  /**
   * Listeners.
   */
  protected final List<IAsyncCompositeSelectionListener> listeners;

  /** Map of the added listeners to the created "composite" listener. */
  protected final ConcurrentMap<ISelectionListener, IAsyncCompositeSelectionListener> singleListeners;


  /**
   * Disabled selections.
   * A selection is present if the corresponding index positioned in the BitSet is set to false,
   * i.e the selection is enabled.
   * A selection is not present if the corresponding index positioned in the BitSet is set to true,
   * i.e the selection is disabled.
   */
  protected final BitSet disabledSelections;

  /**
   * Lock for changing state of disabledSelections.
   */
  protected final ReadWriteLock disabledSelectionsLock;

  /**
   * Whether a transaction is in progress on this selection.
   *
   * <p>MAYBE is used while the state cannot be determined yet.
   */
  protected enum Trilean {
    TRUE, FALSE, MAYBE
  }

  /** Store a Trilean Boolean to apprehend catching up during a transaction. */
  protected AtomicReference<Trilean> inTransaction = new AtomicReference<>(Trilean.MAYBE);

  /**
   * Locks the selection during a transaction.
   */
  protected final Lock transactionLock;

  /**
   * Locks the selection when adding or removing a listener.
   */
  protected final ReadWriteLock addListenerLock;

  protected final Lock addSelectionLock;

  /**
   * Scheduler in charge of fetching transaction content and
   * forwarding the transactional events eventually created to the listeners.
   */
  protected volatile ITransactionPublishingScheduler transactionPublishingScheduler;

  /**
   * {@link ISelectionManager.ISelectionChangeListener} to inform that a selection has changed.
   */
  protected final ISelectionManager.ISelectionChangeListener changeListener;

  /**
   * The {@link IListenersExceptionsHandler} to handle listener exceptions.
   */
  protected final IListenersExceptionsHandler listenersExceptionsHandler;

  /**
   * A manager able to perform maintenance operations.
   */
  protected final ITransactionManager transactionManager;

  /**
   * Constructor for {@link AsyncContinuousCompositeSelection}.
   *
   * @param compositeSelection The underlying composite selection used to compute the selection.
   * @param schema Database schema.
   */
  public AsyncContinuousCompositeSelection(
      final ICompositeSelection compositeSelection,
      final IMultiVersionDatastoreSchema schema,
      final ISelectionManager.ISelectionChangeListener changeListener,
      final ITransactionPublishingScheduler scheduler,
      final ITransactionManager transactionManager,
      final IListenersExceptionsHandler listenersExceptionsHandler
  ) {
    this.compositeSelection = compositeSelection;
    this.schema = schema;
    transactionLock = new ReentrantLock();
    addListenerLock = new ReentrantReadWriteLock();
    addSelectionLock = new ReentrantLock();
    disabledSelections = new BitSet();
    disabledSelectionsLock = new ReentrantReadWriteLock();
    this.toRemoveOnNextTransaction = new LinkedList<>();
    this.listeners = new LinkedList<>();
    this.transactionManager = transactionManager;
    this.singleListeners = new ConcurrentHashMap<>();

    // Reads this.compositeSelection, so it must run after that field is assigned.
    this.flatteningInstructions = createFlatteningInstructions(schema);

    final List<ISelection> underlyingSelections = compositeSelection.getSelections();
    // Synchronized because addSelection appends while readers may call get or size on other
    // threads.
    this.selectionsMetadata = Collections.synchronizedList(new ArrayList<>(underlyingSelections.size()));
    for (final ISelection selection : underlyingSelections) {
      this.selectionsMetadata.add(new SelectionMetadata(selection, schema));
    }

    // A null scheduler falls back to the default one.
    this.transactionPublishingScheduler =
        scheduler == null
            ? new DefaultDatastoreTransactionPublishingScheduler()
            : scheduler;
    this.changeListener = changeListener;
    this.listenersExceptionsHandler = listenersExceptionsHandler;
  }

  @Override
  public int getPriority() {
    return compositeSelection.getPriority();
  }

  @Override
  public ISelection getSelection(final int selectionId) {
    return compositeSelection.getSelections().get(selectionId);
  }

  @Override
  public int getBaseStoreId(final int selectionId) {
    return this.selectionsMetadata.get(selectionId).getBaseStoreId();
  }

  @Override
  public IRecordFormat getRecordFormat(final int selectionId) {
    return this.selectionsMetadata.get(selectionId).getRecordFormat();
  }

  @Override
  public IDictionaryProvider getDictionaries(final int selectionId) {
    return this.selectionsMetadata.get(selectionId).getDictionaries();
  }

  @Override
  public int getSelectionCount() {
    return this.selectionsMetadata.size();
  }

  protected int[][] createFlatteningInstructions(final IMultiVersionDatastoreSchema schema) {
    final List<ISelection> selections = this.compositeSelection.getSelections();
    final int[][] instructions = new int[selections.size()][];
    int i = 0;
    for (final ISelection selection : selections) {
      instructions[i] =
          FlattenInstructionCreator.createInstructions(
              schema.getMetadata().getStoreMetadata(selection.getBaseStore()),
              selection.getFields());
      ++i;
    }
    return instructions;
  }

  @Override
  public void addListener(
      final ISelectionListener listener, final int selectionId, final boolean catchUp) {
    addListener(listener, selectionId, IEpoch.MASTER_BRANCH_NAME, catchUp);
  }

  @Override
  public void addListener(
      final ISelectionListener listener,
      final int selectionId,
      final String branch,
      final boolean catchUp) {
    addListener(listener, selectionId, null, branch, catchUp);
  }

  @Override
  public void addListener(
      final ISelectionListener listener, final int selectionId, final ICondition condition) {
    addListener(listener, selectionId, condition, IEpoch.MASTER_BRANCH_NAME);
  }

  @Override
  public CompletionStage<Void> addListener(
      final ISelectionListener listener,
      final int selectionId,
      final ICondition condition,
      final String branch,
      final boolean catchUp) {
    // Update the conditions list.
    final List<ICondition> conditions;
    // A single-selection condition becomes a list sized to all selections, with only that slot
    // set. The null slots apply no filter. For example, with 3 selections and id 1, the list is
    // [null, condition, null].
    if (condition != null) {
      final int numSelections = this.getSelectionCount();
      conditions = new ArrayList<>(numSelections);
      for (int i = 0; i < numSelections; i++) {
        conditions.add(null);
      }
      conditions.set(selectionId, condition);
    } else {
      conditions = null;
    }
    // Wrap the listener with a composite one and add it to the schema only if the listener is new.
    final IAsyncCompositeSelectionListener cListener =
        new SingleCompositeListener(listener, selectionId);
    // putIfAbsent makes the duplicate check atomic. A second registration of the same listener
    // throws and keeps the first wrapper.
    if (singleListeners.putIfAbsent(listener, cListener) != null) {
      // Fail if this listener already exist
      throw new IllegalArgumentException(
          "The listener " + listener + " has already been registered to this selection.");
    }
    try {
      return addListener(
          cListener,
          conditions,
          RegistrationOptionsInternal.builder()
              .branch(branch)
              .sendInitialView(catchUp)
              .dictionarizedListStream(true)
              .build()
      );
    } catch (final RuntimeException e) {
      singleListeners.remove(listener, cListener);
      removeListener(cListener);
      throw e;
    }
  }

  @Override
  public CompletionStage<Void> addListener(final IAsyncCompositeSelectionListener listener, final String branch) {
    return addListener(listener, null, branch);
  }

  @Override
  public CompletionStage<Void> addListener(
      final IAsyncCompositeSelectionListener inputListener,
      final List<ICondition> conditions) {
    return addListener(inputListener, conditions, IEpoch.MASTER_BRANCH_NAME);
  }

  @Override
  public CompletionStage<Void> addListener(
      final IAsyncCompositeSelectionListener inputListener,
      final List<ICondition> conditions,
      final RegistrationOptionsInternal options
  ) {
    if (inputListener == null) {
      throw new NullPointerException("inputListener");
    }

    // Shares addSelection's lock, so the selection count and metadata read during registration
    // cannot change underneath it.
    addSelectionLock.lock();
    final CompletionStage<Void> attachFuture;
    try {
      attachFuture = this.doAddListenerOnCurrentSelection(inputListener, conditions, options);
    } finally {
      addSelectionLock.unlock();
    }

    return attachFuture;
  }

  @Override
  public void isReadyForListen() {
    // Fast path: once inTransaction has left MAYBE, nothing needs notifying.
    if (this.inTransaction.get() == Trilean.MAYBE) {
      this.addListenerLock.readLock().lock();
      try {
        // The state may have changed before the lock was taken, so check for MAYBE again
        if (this.inTransaction.get() == Trilean.MAYBE) {
          for (final IAsyncCompositeSelectionListener listener : this.listeners) {
            if (listener instanceof CatchUpListenerSingleBranch) {
              ((CatchUpListenerSingleBranch)listener).notifyWasNotInTransaction();
            }
          }
        }
      } finally {
        this.addListenerLock.readLock().unlock();
      }
    }
    // Only moves from MAYBE to FALSE, so a TRUE set meanwhile by transactionStarted is never
    // overwritten.
    this.inTransaction.compareAndSet(Trilean.MAYBE, Trilean.FALSE);
  }

  /**
   * Analyses and compiles a condition for the specified selection. The listener must be aware of
   * this selection producing events, and the condition be "satisfiable" by this selection.
   *
   * @param selectionId The selection on which the condition will be evaluated.
   * @param condition The condition to compile.
   * @return The compiled condition.
   */
  protected ICompiledCondition compileCondition(
      final int selectionId,
      final ICondition condition) {
    final ISelectionMetadata selectionMetadata = this.selectionsMetadata.get(selectionId);
    final IDictionaryProvider dictionaryProvider = selectionMetadata.getDictionaries();
    final List<AliasedField> selectedFields = selectionMetadata.getSelection().getFields();
    final int numFields = selectedFields.size();

    final Map<FieldPath, IDictionary<Object>> dictionaries = new HashMap<>(numFields);
    final Map<FieldPath, Integer> fieldIndexes = new HashMap<>(numFields);

    // The field's position in the selection is used both as its record index and as the dictionary
    // provider's key. Fields without a dictionary get no entry.
    for (int f = 0; f < numFields; f++) {
      final FieldPath fieldPath = selectedFields.get(f).getFieldPath();
      fieldIndexes.put(fieldPath, f);
      final IDictionary<Object> dic = (IDictionary<Object>) dictionaryProvider.getDictionary(f);
      if (dic != null) {
        dictionaries.put(fieldPath, dic);
      }
    }

    return ConditionCompiler
        .compile(condition, fieldIndexes, selectionMetadata.getRecordFormat(), dictionaries);
  }

  /**
   * Wraps the listener in a filtering listener so that it does not receive records that do not
   * respect the condition. If it is not possible or necessary to create a filtering listener, this
   * simply returns the original listener given as input.
   *
   * @param listener The listener to wrap.
   * @param conditions The filtering conditions.
   * @return The wrapped (or not) listener.
   */
  protected IAsyncCompositeSelectionListener wrapListenerForFiltering(
      final IAsyncCompositeSelectionListener listener,
      final List<ICondition> conditions) {
    if (conditions != null) {
      final int numSelections = this.getSelectionCount();
      final List<ICompiledCondition> compiledConditions = new ArrayList<>(numSelections);
      for (int i = 0; i < numSelections; ++i) {
        final ICondition cond = conditions.get(i);
        // Null and TRUE compile to a null condition, which filter() and filterUpdates treat as
        // pass-through. A non-null list is always wrapped, even when every slot is null.
        if (cond == null || BaseConditions.TRUE.equals(cond)) {
          compiledConditions.add(null);
        } else {
          compiledConditions.add(compileCondition(i, cond));
        }
      }
      return new FilteringCompositeSelectionListener(
          listener, compiledConditions);
    } else {
      return listener;
    }
  }

  /**
   * Wraps the listener in a shadow-listeners filtering listener to ensure that they don't receive records of shadows.
   * @param listener The listener to wrap.
   */
  protected IAsyncCompositeSelectionListener wrapListenerForFilteringShadow(final IAsyncCompositeSelectionListener listener) {
    // Shadow-aware listeners receive shadow records unfiltered. All other listeners are wrapped so
    // those records are dropped.
    if (listener instanceof IShadowAwareCompositeSelectionListener && ((IShadowAwareCompositeSelectionListener)listener).isShadowAware()) {
      return listener;
    } else {
      return new ShadowFilterCompositeSelectionListener(listener, false);
    }
  }

  protected CompletionStage<Void> doAddListenerOnCurrentSelection(
      final IAsyncCompositeSelectionListener inputListener,
      final List<ICondition> conditions,
      final RegistrationOptionsInternal options
  ) {
    final CompletableFuture<Void> attachFuture = new CompletableFuture<>();
    final int numSelections = this.getSelectionCount();
    Map<Integer, ICondition> mappedConditions = null;
    if (conditions != null) {
      // One condition slot is required per selection, null slots included.
      if (conditions.size() != numSelections) {
        throw new IllegalArgumentException(
                "The number of conditions does not match the number of selections: "
                        + "expected "
                        + numSelections
                        + " but was "
                        + conditions.size());
      }
      mappedConditions = ListUtil.toMap(conditions);
    }

    // Wrapping order: dictionary-to-plain conversion innermost, then condition filtering, then
    // branch filtering, then the shadow filter outermost. Events pass through them in the reverse
    // order. getRootDelegate unwinds this same chain.
    final IAsyncCompositeSelectionListener listener;
    if (options.isDictionarizedListStream()) {
      listener = inputListener;
    } else {
      listener = new DictionarizedToPlainCompositeSelectionListener(
          inputListener,
          selectionsMetadata
              .stream()
              .map(ISelectionMetadata::getDictionaries)
              .collect(Collectors.toUnmodifiableList())
      );
    }

    IAsyncCompositeSelectionListener filteredListener =
            this.wrapListenerForFiltering(listener, conditions);

    if(null != options.getBranch()) {
      filteredListener = new SingleBranchCompositeSelectionListener(
          filteredListener,
          options.getBranch()
      );
    }

    // Filter out shadow records if necessary
    filteredListener =  this.wrapListenerForFilteringShadow(filteredListener);

    final Consumer<Exception> onAttachEnd =
        error -> {
          if (error == null) {
            attachFuture.complete(null);
          } else {
            attachFuture.completeExceptionally(error);
          }
        };

    if (options.isSendInitialView()) {
      final boolean catchUpMultiBranch;
      // Held across the head-epoch mark and the listener add, so a transaction cannot start
      // between the snapshot the listener catches up from and its registration.
      this.transactionLock.lock(); // if a transaction is started simultaneously.
      try {
        catchUpMultiBranch =
            this.doAddListenerConsiderCatchingUp(
                inputListener, filteredListener, mappedConditions, options.getBranch(),
                attachFuture, onAttachEnd
            );
      } finally {
        this.transactionLock.unlock();
      }

      // Called after transactionLock is released. catchUpMultiBranch takes the lock again inside
      // the maintenance operation.
      if (catchUpMultiBranch) {
        this.catchUpMultiBranch(filteredListener, mappedConditions, onAttachEnd);
      }
    } else {
      // Locks are taken in the same order as in transactionStarted: transactionLock first, then
      // the listener write lock.
      this.transactionLock.lock(); // if a transaction is started simultaneously.
      // Add the listener.
      this.addListenerLock.writeLock().lock();
      try {
        this.listeners.add(filteredListener);
      } finally {
        this.addListenerLock.writeLock().unlock();
        this.transactionLock.unlock();
      }
      attachFuture.complete(null);
    }

    return attachFuture;
  }

  /**
   * Internal method to decide whether the new listener needs to be catched up to the current
   * transaction status.
   *
   * <p>Note that it doesn't catch up a listener on a branch, as it is done using a Process. It
   * returns true if it needs to catch up a listener on any branch.
   *
   * @param inputListener The original listener received as input.
   * @param listener The actual possibly wrapped listener that will be added and be fast-forwarded.
   * @param conditions The conditions of the listener.
   * @param branch The branch of the listener.
   * @return true if it needs tp catch up any branch, false otherwise.
   */
  protected boolean doAddListenerConsiderCatchingUp(
      final IAsyncCompositeSelectionListener inputListener,
      final IAsyncCompositeSelectionListener listener,
      final Map<Integer, ICondition> conditions,
      final String branch,
      final CompletableFuture<Void> attachFuture,
      final Consumer<Exception> onAttachEnd) {
    boolean unmark = true;
    boolean catchUpMultiBranch = false;

    IAsyncCompositeSelectionListener currentListener = listener;
    final long headEpochId;
    try {
      // Marking the head pins that epoch while the listener catches up. An unknown branch is
      // rethrown with context before anything is marked.
      headEpochId = this.schema.getVersionHistory().markHead(branch).getId();
    } catch (final UnknownBranchException e) {
      // Catch this exception to inform that the branch is not valid.
      throw new UnknownBranchException("Cannot add a listener on a branch that does not exist", e);
    }

    try {
      // An epoch id of 0 or less with no transaction running means there is nothing to replay. The
      // future completes at once, but the listener is still added below. MAYBE does not take this
      // path.
      if (headEpochId <= 0 && inTransaction.get() == Trilean.FALSE) {
        // No records are associated with the selection, no update are needed.
        // Since we are not in a transaction, we are sure that the attach will not be concurrent
        // with an active transaction, so we don't return immediately as the listener needs to
        // be added.
        attachFuture.complete(null);
      } else if (branch == null) {
        // A null branch means all branches. That catch-up is left to the caller, which runs it
        // after transactionLock is released.
        catchUpMultiBranch = true;
      } else {
        currentListener = this.startCatchUpSingleBranch(headEpochId, inputListener, currentListener, conditions, branch, onAttachEnd);
        // The mark on headEpochId is not released here once a single-branch catch-up has started.
        unmark = false;
      }
      this.addListenerLock.writeLock().lock();
      try {
        // In the single-branch case the catch-up wrapper is what gets registered, so it receives
        // live transaction events while the fast-forward is still running.
        this.listeners.add(currentListener);
      } finally {
        this.addListenerLock.writeLock().unlock();
      }
    } finally {
      // Runs even when catch-up setup throws, so a mark is never left behind unless a
      // single-branch catch-up took it.
      if (unmark) {
        this.schema.getVersionHistory().unmarkEpoch(headEpochId);
      }
    }
    return catchUpMultiBranch;
  }

  /** Internal method to start catching up a new listener for a single branch. */
  protected IAsyncCompositeSelectionListener startCatchUpSingleBranch(
      final long headEpochId,
      final IAsyncCompositeSelectionListener inputListener,
      final IAsyncCompositeSelectionListener listener,
      final Map<Integer, ICondition> conditions,
      final String branch,
      final Consumer<Exception> onAttachEnd) {
    IAsyncCompositeSelectionListener currentListener;
    currentListener =
        this.wrapInCatchUpListenerSingleBranch(listener, branch, onAttachEnd);
    LOGGER.fine(
        () ->
            "Created "
                + currentListener.getClass().getSimpleName()
                + " for listener "
                + inputListener
                + ".");
    final IInternalDatastoreSchemaVersion headVersion =
        this.schema.getVersionHistory().getVersion(branch, headEpochId);
    // Only an epoch after 0 has content to replay. Otherwise the listener is told there is no
    // fast-forward, for the head epoch.
    if (headEpochId > 0) {
      this.fastForwardToListener(
          (ICatchUpListenerSingleBranch)currentListener, headVersion, conditions);
    } else {
      ((ICatchUpListenerSingleBranch)currentListener).setNoFastForwardProcess(headVersion.getEpoch());
    }
    return currentListener;
  }

  /**
   * Internal method to start catching up a new listener for all branches.
   *
   * @param listener The listener to add.
   */
  protected void catchUpMultiBranch(
      final IAsyncCompositeSelectionListener listener,
      final Map<Integer, ICondition> conditions,
      final Consumer<Exception> onAttachEnd) {
    LOGGER.fine("Preparing a fast-forward on maintenance (likely for a multi fast-forward)");
    final CatchUpListenerMultiBranch catchUpListener = new CatchUpListenerMultiBranch(
        listener,
        this.schema,
        ArrayUtil.toMap(this.flatteningInstructions),
        this.selectionsMetadata,
        onAttachEnd,
        this.transactionManager,
        conditions,
        this.transactionPublishingScheduler
    );

    final CountedCompleter<?> catchUpProcess = catchUpListener.getCatchUpProcess();
    try {
      // The catch-up runs as a maintenance operation with transactionLock held, so no transaction
      // event reaches listeners during invoke(), which runs synchronously. A thread already inside
      // a transaction gets an IllegalStateException, rethrown here with advice.
      this.transactionManager.performMaintenanceOperation(() -> {
        this.transactionLock.lock();
        try {
          catchUpProcess.invoke();
        } finally {
          this.transactionLock.unlock();
        }
      });
    } catch (IllegalStateException e) {
      throw new IllegalStateException(
          "This thread has already started a transaction, it cannot add a listener"
              + " listening on several branches. Try adding the listener in a maintenance operation.",
          e
      );
    }
  }

  /**
   * Wraps the listener in a {@link ICatchUpListenerSingleBranch listener} catching it up on the
   * given branch.
   *
   * @param listener The listener to wrap.
   * @return The listener catching up.
   */
  protected ICatchUpListenerSingleBranch wrapInCatchUpListenerSingleBranch(
      final IAsyncCompositeSelectionListener listener,
      final String branch,
      final Consumer<Exception> onAttachEnd) {

    return new CatchUpListenerSingleBranch(
        listener,
        this.schema,
        branch,
        ArrayUtil.toMap(this.flatteningInstructions),
        this.selectionsMetadata,
        this.inTransaction.get() != Trilean.FALSE,
        onAttachEnd,
        this.transactionManager,
        SystemTimeSupplier.INSTANCE
    );
  }

  /**
   * Fast-forwards the row collection to provide it with the latest state of the datastore.
   *
   * <p>This method may return before the fast-forward is actually completed, in which case it is
   * the responsibility of the user to wait for the fork/join process to be over before adding the
   * listener.
   *
   * @param updateListener The listener to use to fast forward. Must be a
   *                       {@link ICatchUpListenerSingleBranch catcher upper listener}.
   * @param headVersion    The head version of the branch on which the fast forward process takes
   *                       place.
   */
  protected void fastForwardToListener(
      final ICatchUpListenerSingleBranch updateListener,
      final IInternalDatastoreSchemaVersion headVersion,
      final Map<Integer, ICondition> conditions) {
    final IAsyncCompositeSelectionListener fastForwardQueryListener =
        updateListener.getFastForwardQueryListener(headVersion.getEpoch());
    LOGGER.fine(() ->
        "Fast-forward to epoch [" +
        headVersion.getEpochId() +
        "] for listener [" +
        updateListener +
        "] starts.");

    final FastForward fastForward = new FastForward(
        conditions,
        ArrayUtil.toMap(this.flatteningInstructions),
        this.selectionsMetadata,
        headVersion,
        fastForwardQueryListener,
        this.transactionPublishingScheduler,
        null
    );
    updateListener.setFastForwardProcess(fastForward);

    // Either way this returns before the fast-forward finishes. The catch-up listener holds the
    // process through setFastForwardProcess.
    if (ForkJoinTask.inForkJoinPool()) {
      // If we are inside the FJPool, do not join the task, it would be dangerous to wait
      // synchronously for its completion, the process will be joined after the caller has returned
      fastForward.fork();
    } else {
      VallarelPools.commonPool().submit(fastForward);
    }
  }

  /**
   * Determines whether the two listeners are equal. The equality is required among more than
   * basic {@link #equals(Object)}} as the listener and its wrappers compare unequal in Java.
   *
   * @param potentialWrapper Listener to potentially unwrap before checking the equality.
   * @param standard A standard listener, likely unwrapped.
   * @return true if both listeners are equal, false otherwise.
   */
  protected boolean sameListener(
      final IAsyncCompositeSelectionListener potentialWrapper,
      final IAsyncCompositeSelectionListener standard) {
    return standard.equals(getRootDelegate(potentialWrapper));
  }

  /**
   * Recursively unwraps the delegating listeners surrounding the listener. The unwrapping stops at
   * a {@link SingleCompositeListener}, whose delegate is returned.
   *
   * @param listener The listener to unwrap.
   * @return The root instance.
   */
  public static IAsyncCompositeSelectionListener getRootDelegate(
      final IAsyncCompositeSelectionListener listener) {
    if (listener instanceof IDelegateCompositeSelectionListener) {
      final IDelegateCompositeSelectionListener delegateCompositeSelectionListener =
          (IDelegateCompositeSelectionListener) listener;
      // Unwrapping stops at SingleCompositeListener and returns its delegate as is, without going
      // further.
      if (listener instanceof SingleCompositeListener) {
        return delegateCompositeSelectionListener.getDelegate();
      } else {
        return getRootDelegate(delegateCompositeSelectionListener.getDelegate());
      }
    } else {
      return listener;
    }
  }

  @Override
  public void removeListener(final IAsyncCompositeSelectionListener listener) {
    if (listener == null) {
      throw new NullPointerException("Cannot remove a null listener");
    }
    this.addListenerLock.readLock().lock();
    try {
      // Removal only queues the listener. It keeps receiving events until the next
      // transactionStarted applies the queue.
      synchronized (this.toRemoveOnNextTransaction) {
        this.toRemoveOnNextTransaction.add(listener);
      }
    } finally {
      this.addListenerLock.readLock().unlock();
    }
  }

  @Override
  public void removeListener(final ISelectionListener listener)
      throws NullPointerException {
    if (listener == null) {
      throw new NullPointerException("Cannot remove a null listener.");
    }

    final IAsyncCompositeSelectionListener cListener = this.singleListeners.remove(listener);
    if (cListener == null) {
      throw new IllegalArgumentException(
          "The listener " + listener + " has never been registered to this selection.");
    }

    this.removeListener(cListener);
  }

  public List<IAsyncCompositeSelectionListener> getListeners() {
    return Collections.unmodifiableList(this.listeners);
  }

  @Override
  public void transactionStarted(
      final IEpoch startedEpoch,
      final ITransactionInformation tinfo
  ) {
    this.transactionLock.lock();
    try {
      //- LOCK ---------------------------------------------------------------------------------|
      // Given that the transaction lock was acquired, no transaction can start during this block|
      //- LOCK ---------------------------------------------------------------------------------|

      this.addListenerLock.writeLock().lock();
      try {
        // First remove the listeners that need to be removed
        for (final Iterator<IAsyncCompositeSelectionListener> toRemoveIt = this.toRemoveOnNextTransaction.iterator();
             toRemoveIt.hasNext(); ) {
          final IAsyncCompositeSelectionListener toRemove = toRemoveIt.next();
          final Iterator<IAsyncCompositeSelectionListener> existingIt = this.listeners.iterator();
          while (existingIt.hasNext()) {
            if (sameListener(existingIt.next(), toRemove)) {
              existingIt.remove();
              break;
            }
          }
          toRemoveIt.remove();
        }
      } finally {
        this.addListenerLock.writeLock().unlock();
      }
    } finally {
      this.transactionLock.unlock();
    }

    // Runs after transactionLock is released but under the read lock, so the list is stable while
    // start is forwarded. MAYBE is resolved before the state becomes TRUE.
    this.addListenerLock.readLock().lock();
    try {
      if (inTransaction.get() == Trilean.MAYBE) {
        for (final IAsyncCompositeSelectionListener listener : this.listeners) {
          if (listener instanceof CatchUpListenerSingleBranch) {
            ((CatchUpListenerSingleBranch)listener).notifyWasNotInTransaction();
          }
        }
      }

      this.inTransaction.set(Trilean.TRUE);

      for (final IAsyncCompositeSelectionListener listener : this.listeners) {
        try {
          listener.transactionStarted(startedEpoch, tinfo);
        } catch (final Exception ex) {
          // onListenerException may rethrow, which stops the remaining listeners from being told
          // of the start.
          this.onListenerException(listener, ex);
        }
      }
    } finally {
      this.addListenerLock.readLock().unlock();
    }
  }

  @Override
  public void transactionCommitted(
      final IEpoch committedEpoch
  ) {
    this.transactionLock.lock();
    // Commit failures from onListenerException are collected, so every listener is notified. They
    // are thrown together only after inTransaction is reset to FALSE.
    final List<RuntimeException> exceptions = new ArrayList<>();
    try {
      //- LOCK ---------------------------------------------------------------------------------|
      // Given that the transaction lock was acquired, no transaction can start during this block|
      //- LOCK ---------------------------------------------------------------------------------|

      for (final IAsyncCompositeSelectionListener listener : this.getCurrentListeners()) {
        try {
          listener.transactionCommitted(committedEpoch);
        } catch (final Exception ex) {
          try {
            this.onListenerException(listener, ex);
          } catch (final RuntimeException e) {
            exceptions.add(e);
          }
        }
      }
      LOGGER.fine(() -> "Commit epoch " + committedEpoch);
      this.inTransaction.set(Trilean.FALSE);

      if (!exceptions.isEmpty()) {
        final IxdaRoRuntimeException finalException =
            new IxdaRoRuntimeException(
                "An exception occurred while notifying the listeners of the commit");
        exceptions.forEach(finalException::addSuppressed);
        throw finalException;
      }
    } finally {
      this.transactionLock.unlock();
      /*- END LOCK -----------------------------------------------------------------------------*/
    }
  }

  @Override
  public void transactionRolledBack() {
    this.transactionLock.lock();
    final List<RuntimeException> exceptions = new ArrayList<>();
    try {
      //- LOCK ---------------------------------------------------------------------------------|
      // Given that the transaction lock was acquired, no transaction can start during this block|
      //- LOCK ---------------------------------------------------------------------------------|

      for (final IAsyncCompositeSelectionListener listener : this.getCurrentListeners()) {
        try {
          listener.transactionRolledBack();
        } catch (final Exception ex) {
          try {
            this.onListenerException(listener, ex);
          } catch (final RuntimeException e) {
            exceptions.add(e);
          }
        }
      }
      this.inTransaction.set(Trilean.FALSE);

      if (!exceptions.isEmpty()) {
        final IxdaRoRuntimeException finalException =
            new IxdaRoRuntimeException(
                "An exception occurred while notifying the listeners of the rollback");
        exceptions.forEach(finalException::addSuppressed);
        throw finalException;
      }
    } finally {
      this.transactionLock.unlock();
      /*- END LOCK -----------------------------------------------------------------------------*/
    }
  }

  @Override
  public void recordsAddedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent
  ) {
    if (!isEnabled(selectionId)) {
      return;
    }
    // Each listener gets its own interceptor. The parent's pending count is raised by one before
    // dispatch, and tryComplete runs in finally whether the call returned or threw.
    for (final IAsyncCompositeSelectionListener listener : this.getCurrentListeners()) {
      final CompleterErrorInterceptor<?> interceptor =
          new CompleterErrorInterceptor<>(
              parent,
              this,
              listenersExceptionsHandler
          );
      parent.addToPendingCount(1);
      try {
        listener.recordsAddedAsync(selectionId, partitionId, records, interceptor);
      } catch (final Exception ex) {
        interceptor.cancel(ex);
      } finally {
        interceptor.tryComplete();
      }
    }
  }

  @Override
  public void recordsDeletedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent
  ) {
    if (!isEnabled(selectionId)) {
      return;
    }
    for (final IAsyncCompositeSelectionListener listener : this.getCurrentListeners()) {
      final CompleterErrorInterceptor<?> interceptor =
          new CompleterErrorInterceptor<>(
              parent,
              this,
              listenersExceptionsHandler
          );
      parent.addToPendingCount(1);
      try {
        listener.recordsDeletedAsync(selectionId, partitionId, records, interceptor);
      } catch (final Exception ex) {
        interceptor.cancel(ex);
      } finally {
        interceptor.tryComplete();
      }
    }
  }

  @Override
  public void recordsUpdatedAsync(
      final int selectionId,
      final int partitionId,
      final IRecordBlock<? extends IRecordReader> oldValues,
      final IRecordBlock<? extends IRecordReader> newValues,
      final CountedCompleter<?> parent
  ) {
    if (!isEnabled(selectionId)) {
      return;
    }
    for (final IAsyncCompositeSelectionListener listener : this.getCurrentListeners()) {
      final CompleterErrorInterceptor<?> interceptor =
          new CompleterErrorInterceptor<>(
              parent,
              this,
              listenersExceptionsHandler
          );
      parent.addToPendingCount(1);
      try {
        listener.recordsUpdatedAsync(
            selectionId, partitionId, oldValues, newValues, interceptor);
      } catch (final Exception ex) {
        interceptor.cancel(ex);
      } finally {
        interceptor.tryComplete();
      }
    }
  }

  /**
   * Get a snapshot of the listeners list.
   *
   * @return A snapshot of the {@link #listeners}.
   */
  protected List<IAsyncCompositeSelectionListener> getCurrentListeners() {
    this.addListenerLock.readLock().lock();
    try {
      // The copy is taken under the read lock. Callers iterate it without holding any lock,
      // unaffected by concurrent adds or removals.
      return new ArrayList<>(this.listeners);
    } finally {
      this.addListenerLock.readLock().unlock();
    }
  }

  @Override
  public void partitionDroppedAsync(
      final int selectionId,
      final int partitionId,
      final List<int[]> valuesByField,
      final IRecordBlock<? extends IRecordReader> records,
      final CountedCompleter<?> parent
  ) {
    if (!isEnabled(selectionId)) {
      return;
    }
    for (final IAsyncCompositeSelectionListener listener : this.getCurrentListeners()) {
      final CompleterErrorInterceptor<?> interceptor =
          new CompleterErrorInterceptor<>(
              parent,
              this,
              listenersExceptionsHandler
          );
      parent.addToPendingCount(1);
      try {
        listener.partitionDroppedAsync(selectionId, partitionId, valuesByField, records, interceptor);
      } catch (final Exception ex) {
        interceptor.cancel(ex);
      } finally {
        interceptor.tryComplete();
      }
    }
  }

  @Override
  public Exception onSelfFailure(final Throwable error) {
    final List<Exception> listenerErrors = new ArrayList<>();
    for (final IAsyncCompositeSelectionListener listener : this.getCurrentListeners()) {
      final Exception e = listener.onSelfFailure(error);
      if (e != null) {
        listenerErrors.add(e);
      }
    }
    // No failures give null, one failure is returned as is, and several are wrapped with each
    // added as suppressed.
    if (listenerErrors.isEmpty()) {
      return null;
    } else if (listenerErrors.size() == 1) {
      return listenerErrors.get(0);
    } else {
      final RuntimeException err = new RuntimeException("Multiple listener failures");
      listenerErrors.forEach(err::addSuppressed);
      return err;
    }
  }

  @Override
  public void publishTransactionContent(
      final ITransactionContent content,
      final CountedCompleter<?> synch
  ) {
    LOGGER.fine(() -> MessageUtil.formMessage("[{0}]: fetching transaction content {1}", this, content));

    // Go through a scheduler to best adapt the way to fetch the content according the schema.
    final CountedCompleter<Void> fetchingExecutor = this.transactionPublishingScheduler
        .createTransactionPublisher(
            synch,
            content,
            Collections.singletonList(this)
        );

    // The pending count is raised before the publisher is forked or submitted, so synch cannot
    // complete before the publisher is accounted for.
    synch.addToPendingCount(1);
    if (ForkJoinTask.inForkJoinPool()) {
      fetchingExecutor.fork();
    } else {
      VallarelPools.commonPool().submit(fetchingExecutor);
    }
  }

  @Override
  public void stop() {
    // Unregistering comes first, so no new events arrive while catch-up listeners are being
    // stopped.
    this.schema.unregister(this);

    for (final IAsyncCompositeSelectionListener listener : this.listeners) {
      if (listener instanceof ICatchUpListenerSingleBranch) {
        ((ICatchUpListenerSingleBranch)listener).stop();
      }
    }
  }

  @Override
  public int addSelection(final ISelection selection) {
    // If addSelection is called again, it is possible that a listener is added during
    // compositeSelection processing.
    // We must avoid this situation through a lock on addListener.
    this.addSelectionLock.lock();
    try {
      // Update selection list.
      final List<ISelection> newSelections = new ArrayList<>(this.compositeSelection.getSelections());
      newSelections.add(selection);

      // Create a new composite selection with the new sub selections.
      this.compositeSelection = new CompositeSelection(newSelections);

      // Add flattening instructions
      this.flatteningInstructions = createFlatteningInstructions(this.schema);

      // Create metadata.
      final int newSelectionId = this.getSelectionCount();
      this.selectionsMetadata.add(new SelectionMetadata(selection, this.schema));

      // Notify the provider.
      this.changeListener.onSelectionChanged();

      // The scheduler is respawned for the enlarged composite selection and replaces the old one
      // for all later publishing and catch-ups.
      this.transactionPublishingScheduler = this.transactionPublishingScheduler.spawnForNewSchemaSelection(
          this.compositeSelection
      );

      // Only the listeners listening to all selections are notified of the new one
      final List<IAsyncCompositeSelectionListener> listenersToNotify = new ArrayList<>();
      for (final IAsyncCompositeSelectionListener listener : this.getCurrentListeners()) {
        // A null id array means the listener follows every selection, so it is the only kind told
        // about a selection it has never seen.
        if (listener.getSelectionsIdsListenedToOrNull() == null) {
          listenersToNotify.add(listener);
        }
      }

      final int[] newSelectionFlatteningInstructions = this.flatteningInstructions[newSelectionId];

      notifyListenersOfNewSelection(newSelectionId, newSelectionFlatteningInstructions, listenersToNotify);

      return newSelectionId;
    } finally {
      this.addSelectionLock.unlock();
    }
  }

  protected void notifyListenersOfNewSelection(
      final int selectionId,
      final int[] flatteningInstructions,
      final List<IAsyncCompositeSelectionListener> listeners
  ) {
    final String branch = IEpoch.MASTER_BRANCH_NAME;
    final IVersionHistory<? extends IInternalDatastoreSchemaVersion> versionHistory = this.schema.getVersionHistory();
    // Each listener adds one pending count to root before its fast-forward runs. root.invoke then
    // returns only once every fast-forward has completed.
    final CancellableCountedCompleter<Void> root = new CompletionSync();

    final Map<Integer, int[]> flatteningInstructionsBySelId = new HashMap<>();
    final Map<Integer, ICondition> conditions = new HashMap<>();

    flatteningInstructionsBySelId.put(selectionId, flatteningInstructions);
    conditions.put(selectionId, BaseConditions.TRUE);

    listeners.forEach(listener -> {
      root.addToPendingCount(1);
      // compute() runs the fast-forward in the calling thread. Only the master branch head is
      // replayed, and only for the given selection, with an always-true condition.
      new FastForward(
          conditions,
          flatteningInstructionsBySelId,
          this.selectionsMetadata,
          versionHistory.getHead(branch),
          listener,
          this.transactionPublishingScheduler,
          root
      ).compute();
    });

    root.invoke();
  }

  @Override
  public void disableSelection(final int id) {
    this.disabledSelectionsLock.writeLock().lock();
    try {
      this.disabledSelections.set(id);
    } finally {
      this.disabledSelectionsLock.writeLock().unlock();
    }
    for (final IAsyncCompositeSelectionListener listener : this.getCurrentListeners()) {
      listener.disabled(id);
      // Listeners that follow every selection are never removed here. A listener whose listened
      // selections are now all disabled is queued for removal. For example, a listener on [1, 3]
      // is queued once both 1 and 3 are disabled.
      boolean listensToEnabledSelection = false;

      final int[] selectionsIdsListenedToOrNull = listener.getSelectionsIdsListenedToOrNull();
      if(null == selectionsIdsListenedToOrNull) {
        continue;
      }
      for (final int listenedToSelectionId : selectionsIdsListenedToOrNull) {
        if (!this.disabledSelections.get(listenedToSelectionId)) {
          listensToEnabledSelection = true;
          break;
        }
      }
      if (!listensToEnabledSelection) {
        // Removal is deferred: the listener keeps receiving events until the next transaction
        // starts.
        this.removeListener(listener);
      }
    }

    this.changeListener.onSelectionChanged();
  }

  @Override
  public void reenableSelection(final int id) {
    this.disabledSelectionsLock.writeLock().lock();
    try {
      this.disabledSelections.clear(id);
    } finally {
      this.disabledSelectionsLock.writeLock().unlock();
    }

    this.changeListener.onSelectionChanged();

    // Use the flattening instructions at the index of the re-enabled selection.
    final int[] newSelectionFlatteningInstructions = this.flatteningInstructions[id];

    // Notify the already registered listeners, that are listening to the selection (or if they
    // are listening to all of them.)
    final List<IAsyncCompositeSelectionListener> listenersToNotify =
        this.getCurrentListeners()
            .stream()
            .filter(listener -> this.isListenerInterestedBySelection(listener, id))
            .collect(Collectors.toList());

    this.notifyListenersOfNewSelection(id, newSelectionFlatteningInstructions, listenersToNotify);
  }

  protected boolean isListenerInterestedBySelection(
      final IAsyncCompositeSelectionListener listener,
      final int id) {
    return listener.getSelectionsIdsListenedToOrNull() == null
        || ArrayUtil.contains(listener.getSelectionsIdsListenedToOrNull(), id);
  }

  @Override
  public boolean isEnabled(final int selectionId) {
    this.disabledSelectionsLock.readLock().lock();
    try {
      // A set bit means disabled. Ids never touched, including ones beyond the BitSet length, read
      // as false, so selections start enabled.
      return !this.disabledSelections.get(selectionId);
    } finally {
      this.disabledSelectionsLock.readLock().unlock();
    }
  }

  @Override
  public int[] getSelectionsIdsListenedToOrNull() {
    // this composite selection listens to all of its sub selections.
    return null;
  }

  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder();
    b.append(getClass().getName());
    b.append(" [compositeSelection=");
    b.append(this.compositeSelection);
    b.append(", selectionsMetadata=");
    b.append(this.selectionsMetadata);
    b.append("]");
    return b.toString();
  }

  /**
   * Filters a record block using a given condition and return the filtered block, or return null if
   * no record respects the condition.
   *
   * @param records The records to filter
   * @param partitionId The partition the records belong to.
   * @return The filtered records or null if no record passes the filtering
   */
  protected static IRecordBlock<? extends IRecordReader> filter(
      final IRecordBlock<? extends IRecordReader> records,
      final int partitionId,
      final ICompiledCondition condition) {
    // A null condition returns the input block unchanged, with no allocation. When no record
    // passes, the result is null rather than an empty block, so callers must check for null.
    if (null == condition) {
      // if null, then we don't need to allocate something we will not use
      // and we can apply the change set as is.
      return records;
    } else {
      // the condition instance is created for the partition of the records
      final ICompiledConditionInstance condInstance =
          condition.createInstance(partitionId, ICompiledQuery.WITHOUT_PARAMETER);
      final TIntArrayList validPositions = new TIntArrayList();
      // Positions count iteration order in the original block, so the filtered block indexes into
      // it. For example, if records 0, 1 and 2 are read and only 1 and 2 pass, the filtered block
      // is built from [1, 2].
      int position = 0;
      for (final IRecordReader recordReader : records) {
        if (condInstance.evaluate(recordReader)) {
          validPositions.add(position);
        }
        ++position;
      }
      if (validPositions.isEmpty()) {
        return null;
      } else {
        return FilteredRecordBlock.create(records, validPositions);
      }
    }
  }

  /**
   * Filters update record blocks using a given condition and return the filtered blocks, or return
   * null if no record respects the condition.
   *
   * @param oldRecords The old values of the records to filter.
   * @param newRecords The new values of the records to filter.
   * @param partitionId The partition the records belong to.
   * @return The filtered updates.
   */
  protected static FilteredUpdate filterUpdates(
      final IRecordBlock<? extends IRecordReader> oldRecords,
      final IRecordBlock<? extends IRecordReader> newRecords,
      final int partitionId,
      final ICompiledCondition condition) {

    // With no condition nothing is split. The whole change set is reported as updates, and the
    // added and removed blocks stay null.
    if (null == condition) {
      // if null, then we don't need to allocate something we will not use
      // and we can apply the change set as is.
      return new FilteredUpdate(null, null, oldRecords, newRecords);
    } else {
      // The condition instance is created for the partition of the records
      final ICompiledConditionInstance condInstance =
          condition.createInstance(partitionId, ICompiledQuery.WITHOUT_PARAMETER);

      // first collect the positions corresponding to added, removed and updated records
      final TIntArrayList addedPositions = new TIntArrayList();
      final TIntArrayList removedPositions = new TIntArrayList();
      final TIntArrayList updatedPositions = new TIntArrayList();

      final Iterator<? extends IRecordReader> oldRecordsIterator = oldRecords.iterator();
      final Iterator<? extends IRecordReader> newRecordsIterator = newRecords.iterator();

      IRecordReader oldRecord, newRecord;
      boolean oldRecordAccepted, newRecordAccepted;
      // Old and new blocks are walked in lockstep, one position at a time, so both iterators must
      // yield at least oldRecords.size() records. Each position is classified by whether the old
      // value and the new value pass the condition.
      for (int position = 0; position < oldRecords.size(); position++) {
        oldRecord = oldRecordsIterator.next();
        oldRecordAccepted = condInstance.evaluate(oldRecord);

        newRecord = newRecordsIterator.next();
        newRecordAccepted = condInstance.evaluate(newRecord);

        // Both pass: the record stays an update. Only the old value passes: the record leaves the
        // view and counts as a removal. Only the new value passes: it enters the view and counts
        // as an addition. Neither passes: it is dropped. For example, if position 2 passes before
        // the update but not after, 2 lands in removedPositions and is later taken from
        // oldRecords.
        if (oldRecordAccepted) {
          if (newRecordAccepted) updatedPositions.add(position);
          else removedPositions.add(position);
        } else if (newRecordAccepted) {
          addedPositions.add(position);
        }
      }

      // build the filtered blocks from the collected positions
      return new FilteredUpdate(
          addedPositions.isEmpty()
              ? null
              : FilteredRecordBlock.create(newRecords, addedPositions),
          removedPositions.isEmpty()
              ? null
              : FilteredRecordBlock.create(oldRecords, removedPositions),
          updatedPositions.isEmpty()
              ? null
              : FilteredRecordBlock.create(oldRecords, updatedPositions),
          updatedPositions.isEmpty()
              ? null
              : FilteredRecordBlock.create(newRecords, updatedPositions));
    }
  }

  /**
   * Type holding the filtered blocks of an update-operation.
   *
   */
  protected static class FilteredUpdate {

    /** The added records. */
    IRecordBlock<? extends IRecordReader> recordsAdded;

    /** The removed records. */
    IRecordBlock<? extends IRecordReader> recordsRemoved;

    /** The old values of the updated records. */
    IRecordBlock<? extends IRecordReader> recordsUpdatedOldValues;

    /** The new values of the updated records. */
    IRecordBlock<? extends IRecordReader> recordsUpdatedNewValues;

    /**
     * Constructor.
     *
     * @param recordsAdded The added records.
     * @param recordsRemoved The removed records.
     * @param recordsUpdatedOldValues The old values of the updated records.
     * @param recordsUpdatedNewValues The new values of the updated records.
     */
    public FilteredUpdate(
        IRecordBlock<? extends IRecordReader> recordsAdded,
        IRecordBlock<? extends IRecordReader> recordsRemoved,
        IRecordBlock<? extends IRecordReader> recordsUpdatedOldValues,
        IRecordBlock<? extends IRecordReader> recordsUpdatedNewValues) {
      this.recordsAdded = recordsAdded;
      this.recordsRemoved = recordsRemoved;
      this.recordsUpdatedOldValues = recordsUpdatedOldValues;
      this.recordsUpdatedNewValues = recordsUpdatedNewValues;
    }
  }

  protected void onListenerException(final IAsyncCompositeSelectionListener listener, final Exception ex) {
    // The listener first gets a chance to handle the failure itself. A non-null result is thrown,
    // with checked exceptions wrapped. The handler runs only when the listener returns null.
    final Exception le = listener.onSelfFailure(ex);

    if (le != null) {
      if (le instanceof RuntimeException) {
        throw (RuntimeException) le;
      } else {
        throw new IxdaRoRuntimeException("Internal error in listener", le);
      }
    }

    this.listenersExceptionsHandler.handle(listener, ex);
  }
}
