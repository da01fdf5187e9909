package com.ixdaro.database.datastore.api.transaction;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.database.datastore.internal.NoTransactionException;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Optional;
import java.util.Properties;

/**
 * Manages the life cycle of the transaction of a {@link com.ixdaro.database.api.IDatastore}.
 *
 */
public interface ITransactionManager extends ITransactionalWriter {

  /** The metadata property key for the branch. */
  String BRANCH = "BRANCH";
  /** The metadata property key for the parent branch. */
  String PARENT_BRANCH = "PARENT_BRANCH";

  /** The default identifier of the {@link ITransactionManager}. */
  String IDENTIFIER = "Transaction Manager";

  /**
   * Removes the tuples that match the {@link ICondition} in the given store. If the condition can be
   * evaluated, it allows to perform a more selective and efficient deletion.
   *
   * @param storeName the name of the store to delete tuples from.
   * @param condition the condition that describes the subset of tuples to be removed.
   * @throws DatastoreTransactionException if the deletion operation fails.
   * @throws NoTransactionException if no transaction is open.
   */
  void removeWhere(String storeName, ICondition condition)
      throws DatastoreTransactionException, NoTransactionException;

  /**
   * Truncates the content of a given store.
   *
   * @param storeName the name of the table to remove elements from.
   * @throws DatastoreTransactionException if the deletion operation fails.
   * @throws NoTransactionException if no transaction is open.
   */
  default void truncate(final String storeName)
      throws DatastoreTransactionException, NoTransactionException {
    // Truncation is a removeWhere with the always-true condition. It needs an open transaction,
    // and overriding removeWhere changes it too.
    removeWhere(storeName, BaseConditions.TRUE);
  }

  /**
   * Updates the tuples that match the {@link ICondition} according to an {@link
   * IUpdateWhereProcedure}.
   *
   * <p>The selection specifies at which level we compute the condition and can improve performances
   * in certain cases
   *
   * @param selection the selection where we should evaluate the trigger when computed at commit
   *     time
   * @param condition the condition obtaining to evaluate the trigger when computed at commit time
   * @param procedure the procedure to apply on at commit time
   * @throws NoTransactionException If no transaction was ongoing.
   */
  void updateWhere(ISelection selection, ICondition condition, IUpdateWhereProcedure procedure);

  /**
   * Registers a evaluated on transactional data at commit time.
   *
   * @param storeName the store the update where has an impact.
   * @param priority the priority of the trigger; priorities less than 40 are reserved for built-in
   *     transaction managers processing steps; eviction is set at priority priority 0
   * @param selection the selection where we should evaluate the trigger
   * @param condition the condition obtaining to evaluate the trigger
   * @param procedure the procedure to apply when the condition is met
   * @throws DatastoreTransactionException fails if a commit time update where or an insertion time
   *     update where trigger already exists for the datastore
   */
  void registerCommitTimeUpdateWhereTrigger(
      String storeName,
      int priority,
      ISelection selection,
      ICondition condition,
      IUpdateWhereProcedure procedure)
      throws DatastoreTransactionException;

  /**
   * Registers an insertion time evaluated trigger.
   *
   * @param storeName the store the update where has an impact.
   * @param priority the priority of the trigger; priorities less than 40 are reserved for built-in
   *     transaction managers processing steps; eviction is set at priority priority 0
   * @param selection the selection where we should evaluate the trigger
   * @param condition the condition obtaining to evaluate the trigger
   * @param procedure the procedure to apply when the condition is met
   * @throws DatastoreTransactionException fails if a commit time update where or an insertion time
   *     update where trigger already exists for the datastore
   */
  void registerInsertionTimeUpdateWhereTrigger(
      String storeName,
      int priority,
      ISelection selection,
      ICondition condition,
      IUpdateWhereProcedure procedure)
      throws DatastoreTransactionException;

  /**
   * Unregisters a specific commit time update where.
   *
   * <p>If no trigger with such a name was registered, this method will have no effect
   *
   * @param storeName the store that the update where has an impact on
   * @param triggerName the name of the update where to unregister
   * @throws DatastoreTransactionException fails if no trigger with that name could be found or if
   *     the name given corresponds to an insertion time update where trigger or to an ordinary
   *     commit time trigger.
   */
  void unregisterCommitTimeUpdateWhereTrigger(String storeName, String triggerName)
      throws DatastoreTransactionException;

  /**
   * Unregisters a specific insertion time update where.
   *
   * <p>If no trigger with such a name was registered, this method will have no effect
   *
   * @param storeName the store that the update where has an impact on
   * @param triggerName the name of the update where to unregister
   * @throws DatastoreTransactionException fails if no trigger with that name could be found or if
   *     the name given corresponds to insertion time update trigger or to a commit time trigger
   */
  void unregisterInsertionTimeUpdateWhereTrigger(String storeName, String triggerName)
      throws DatastoreTransactionException;

  /**
   * Revert the datastore to a previous database version. This assumes that the transaction used was
   * created with {@link #startTransaction(String...)} or {@link #startTransaction(Properties,
   * String...)}. Immediately after a successful revert, the current branch will be the branch
   * associated to the provided database version, and this version will be the current database
   * version.
   *
   * @param target the future version of the data.
   * @throws DatastoreTransactionException if the revert fails or if a transaction was created
   *     without providing the required properties.
   */
  IDatastoreSchemaTransactionInformation revertToVersion(IDatabaseVersion target)
      throws DatastoreTransactionException;

  /**
   * Starts a transaction on the given branch, with no parent branch specified, and with the given
   * stores impacted by the transaction. The given branch must already exist.
   *
   * <p>When a specific branch is given in the properties, the datastore is expected to start the
   * transaction on this branch. If this branch is already in transaction, the operation will fail
   * but if this branch is allowed to start transactions even when already in transaction, then
   * nested transactions should be managed.
   *
   * @param branch The branch to start the transaction on.
   * @param storeNames the names of the store to which the transaction should be restricted
   * @return The transaction Id.
   * @throws DatastoreTransactionException if the creation of the query transaction fails.
   * @throws IllegalArgumentException is the branch is null or empty of if an empty set of store is
   *     specified
   */
  default long startTransactionOnBranch(final String branch, final String... storeNames)
      throws IllegalArgumentException, DatastoreTransactionException {
    // A null parent leaves PARENT_BRANCH unset. A null branch is also accepted here:
    // startTransactionFromBranch then sets no property, and the transaction starts with empty
    // properties.
    return startTransactionFromBranch(branch, null, storeNames);
  }

  /**
   * Starts a transaction on the given branch, with the given parent and with the given stores
   * impacted by the transaction. The given branch to create may not already exist.
   *
   * <p>When a specific branch is given in the properties, the datastore is expected to start the
   * transaction on this branch. If this branch is already in transaction, the operation will fail
   * but if this branch is allowed to start transactions even when already in transaction, then
   * nested transactions should be managed.
   *
   * @param branch The branch to start the transaction on.
   * @param parent The name of the parent branch.
   * @param storeNames the names of the store to which the transaction should be restricted
   * @return The transaction Id.
   * @throws DatastoreTransactionException if the creation of the query transaction fails.
   * @throws IllegalArgumentException if the branch name is null or empty, or if the parent branch
   *     name is specified but not the branch name, or if an empty set of store is specified
   */
  default long startTransactionFromBranch(
      final String branch, final String parent, final String... storeNames)
      throws IllegalArgumentException, DatastoreTransactionException {
    // A fresh Properties object per call. Only the keys set below are passed, so an absent BRANCH
    // key means no branch was given.
    final Properties properties = new Properties();
    // A null branch is allowed only together with a null parent, and in that case the properties
    // stay empty.
    if (null != branch) {
      // The empty string is rejected explicitly, while a null branch is not.
      if (branch.isEmpty()) {
        throw new IllegalArgumentException("The empty string is not a valid branch name.");
      }
      properties.setProperty(BRANCH, branch);
      // The parent is recorded only alongside a branch. The key is left out rather than given a
      // null value, because Properties rejects null values.
      if (null != parent) {
        properties.setProperty(PARENT_BRANCH, parent);
      }
    } else if (null != parent) {
      // A parent without a branch is rejected before any transaction is started, so nothing needs
      // to be rolled back.
      throw new IllegalArgumentException("Branch cannot be null when parent is specified.");
    }
    // Store names pass through unchanged. An empty or unknown store list is left for
    // startTransaction to check.
    return startTransaction(properties, storeNames);
  }

  /**
   * Resets a branch to the state of it's parent branch if the parent branch is explicitly
   * specified, or to it's previous version. If the branch is not in use then the branch will created
   * but will be in an empty state as long as the branch hierarchy has a starting point.
   *
   * @param branch The branch to reset
   * @param parent The parent branch. Can be set to null if you want to reset the branch to a
   *     previous version.
   * @param autoCommit Specifies whether the transaction should be committed directly.
   * @throws DatastoreTransactionException if the reset fails or if a transaction was created without
   *     providing the required properties.
   * @throws IllegalArgumentException if the branch name is null or empty, or if you try to reset to
   *     the same parent.
   * @throws UnknownBranchException the parent branch specified does not exist yet.
   * @return true if the reset has happen and false if it has not moved.
   */
  boolean resetBranch(String branch, String parent, boolean autoCommit)
      throws DatastoreTransactionException, IllegalArgumentException, UnknownBranchException;

  /**
   * Starts a transaction with the given properties on the given stores.
   *
   * @param properties the (optional) properties used on the transaction (for example to specify on
   *     which branch the transaction must occur).
   * @param storeNames the names of the store to which the transaction should be restricted
   * @return The transaction Id.
   * @throws DatastoreTransactionException if the creation of the query transaction fails.
   */
  long startTransaction(Properties properties, String... storeNames)
      throws DatastoreTransactionException;

  /**
   * Starts a transaction with the given properties.
   *
   * @param properties the (optional) properties used on the transaction (for example to specify on
   *     which branch the transaction must occur).
   * @return The transaction Id.
   * @throws DatastoreTransactionException if the creation of the query transaction fails.
   */
  default long startTransaction(final Properties properties) throws DatastoreTransactionException {
    // With no explicit stores, the transaction covers every table of the schema. For example, a
    // schema with tables A and B starts it on A and B. The list is read at call time.
    return startTransaction(properties, getSchemaDescription().getTableNames().toArray(new String[0]));
  }

  /**
   * Starts a transaction with the default parameters.
   *
   * @return The transaction Id.
   * @throws DatastoreTransactionException if the creation of the query transaction fails.
   */
  long startTransaction() throws DatastoreTransactionException;

  /**
   * Starts a transaction on the specified store with the default parameters
   *
   * @param storeNames the names of the store to which the transaction should be restricted
   * @return The transaction Id.
   * @throws DatastoreTransactionException if the creation of the query transaction fails.
   */
  long startTransaction(String... storeNames) throws DatastoreTransactionException;

  /**
   * Commits the current transactions with all the changes made in the transactional state.
   *
   * @return the transaction information of the transaction that was committed.
   * @throws DatastoreTransactionException if the commit fails.
   * @throws NoTransactionException if no transaction is open.
   */
  IDatastoreSchemaTransactionInformation commitTransaction()
      throws DatastoreTransactionException, NoTransactionException;

  /**
   * Rollbacks the current transaction, removing all changes made in the transactional state.
   *
   * @return the rolled back transaction id.
   * @throws DatastoreTransactionException if the rollback fails.
   * @throws NoTransactionException if no transaction is open.
   */
  long rollbackTransaction() throws DatastoreTransactionException, NoTransactionException;

  /**
   * Performs a maintenance operation, requiring no running transactions, in an atomic way. Any
   * transaction created while the maintenance is running will wait for the maintenance to finish
   * before starting. Transaction can also be processed during the maintenance, by specifying the end
   * transaction id that will be used when the operation is finished.
   *
   * @param maintenanceOperation the maintenance operation to perform.
   * @throws IllegalStateException if a transaction is running.
   */
  void performMaintenanceOperation(final Runnable maintenanceOperation)
      throws IllegalStateException;

  /**
   * Performs clean operations before shutting down the database.
   *
   * @throws DatastoreTransactionException if some clean operations fail.
   */
  void stop() throws DatastoreTransactionException;

  /**
   * Gets the query runner associated to this transaction manager. It may be used to run queries
   * outside a transaction. Note that changes made to the datastore content (commit) or database
   * content (stop) while this transaction manager is used will impact the underlying datastore
   * and no transaction path is maintained.
   *
   * @return The query runner.
   */
  IQueryRunner getQueryRunner();

  /**
   * Performs a set of instruction in an implicit transaction and handle exceptions thrown during
   * the life cycle of the transaction.
   *
   * <p>This new transaction is started from the end of the transaction of the branch {@code
   * manager.branch}.
   *
   * <p>The {@code instructions} are executed on a proxy {@link ITransactionManager} that does not
   * provide access to any transaction control method (e.g. performMaintenanceWhereYielding,
   * start/commit/cancelTransaction, stop, ...).
   *
   * <p>If it fails, it's transaction is first rolled back then the {@link
   * ITransactionExceptionHandler#onRollbackFailure(DatastoreTransactionException)} method is
   * called. If the rollback succeeded then the {@link
   * ITransactionExceptionHandler#onExceptionInInstructions(DatastoreTransactionException)} method is
   * called.
   *
   * <p>If it succeeded then the transaction is committed. If the commit fails then the {@link
   * ITransactionExceptionHandler#onCommitFailure(DatastoreTransactionException)} method is called.
   *
   * <p>If any of {@link ITransactionExceptionHandler} method succeeds, then no exceptions are
   * thrown by this method.
   *
   * @param instructions the {@link IEditInstructions} to perform.
   * @param exceptionHandler specifies what to do when an exception is thrown during the edit.
   * @param branchProperties specifies the branches to work on.
   * @param storeNames the names of the stores that the transaction is allowed to access
   * @return The {@link IDatastoreSchemaTransactionInformation} obtained after the transaction was
   *     committed if it was successfully committed or {@link Optional#empty()} otherwise.
   */
  Optional<IDatastoreSchemaTransactionInformation> performInTransaction(
      final IEditInstructions instructions,
      final ITransactionExceptionHandler exceptionHandler,
      final Properties branchProperties,
      final String... storeNames);

  /**
   * Performs a set of instruction in an implicit transaction and handle exceptions thrown during
   * the life cycle of the transaction.
   *
   * <p>This new transaction is started from the end of the transaction of the branch {@code
   * manager.branch}.
   *
   * <p>The {@code instructions} are executed on a proxy {@link ITransactionManager} that does not
   * provide access to any transaction control method (e.g. performMaintenanceWhereYielding,
   * start/commit/cancelTransaction, stop, ...).
   *
   * <p>If it fails, it's transaction is first rolled back then the {@link
   * ITransactionExceptionHandler#onRollbackFailure(DatastoreTransactionException)} method is
   * called. If the rollback succeeded then the {@link
   * ITransactionExceptionHandler#onExceptionInInstructions(DatastoreTransactionException)} method is
   * called.
   *
   * <p>If it succeeded then the transaction is committed. If the commit fails then the {@link
   * ITransactionExceptionHandler#onCommitFailure(DatastoreTransactionException)} method is called.
   *
   * <p>If any of {@link ITransactionExceptionHandler} method succeeds, then no exceptions are
   * thrown by this method.
   *
   * @param instructions the {@link IEditInstructions} to perform.
   * @param exceptionHandler specifies what to do when an exception is thrown during the edit.
   * @param storeNames the names of the stores that the transaction is allowed to access
   * @return The {@link IDatastoreSchemaTransactionInformation} obtained after the transaction was
   *     committed if it was successfully committed or {@link Optional#empty()} otherwise.
   */
  default Optional<IDatastoreSchemaTransactionInformation> performInTransaction(
      final IEditInstructions instructions,
      final ITransactionExceptionHandler exceptionHandler,
      final String... storeNames) {
    // An empty Properties carries neither BRANCH nor PARENT_BRANCH, the same as
    // startTransactionFromBranch(null, null, storeNames).
    return performInTransaction(instructions, exceptionHandler, new Properties(), storeNames);
  }

  /**
   * Performs a set of instruction in an implicit transaction and handle exceptions thrown during
   * the life cycle of the transaction.
   *
   * <p>This new transaction is started from the end of the transaction of the branch {@code
   * manager.branch}.
   *
   * <p>The {@code instructions} are executed on a proxy {@link ITransactionManager} that does not
   * provide access to any transaction control method (e.g. performMaintenanceWhereYielding,
   * start/commit/cancelTransaction, stop, ...).
   *
   * <p>When an exception occurs in the {@code instructions} then the transaction is rolled back.
   *
   * <p>If any exception occurred then an {@link IxdaRoRuntimeException} is thrown.
   *
   * @param instructions the {@link IEditInstructions} to perform.
   * @param storeNames the names of the stores that the transaction is allowed to access
   * @return The {@link IDatastoreSchemaTransactionInformation} obtained after the transaction was
   *     committed if it was successfully committed or {@link Optional#empty()} otherwise.
   */
  default Optional<IDatastoreSchemaTransactionInformation> performInTransaction(
      final IEditInstructions instructions, final String... storeNames) {
    // Only onExceptionInInstructions is supplied here. Start, rollback and commit failures use the
    // interface defaults, each of which throws an IxdaRoRuntimeException.
    return performInTransaction(
        instructions,
        e -> {
          // Rethrows instead of returning. Per the performInTransaction contract, returning
          // normally would make a failed edit look like an empty result.
          throw new IxdaRoRuntimeException("Edit instruction failed.", e);
        },
        storeNames);
  }

  /**
   * Performs a set of instruction in an implicit transaction and handle exceptions thrown during
   * the life cycle of the transaction.
   *
   * <p>This new transaction is started from the end of the transaction of the branch {@code
   * manager.branch}.
   *
   * <p>The {@code instructions} are executed on a proxy {@link ITransactionManager} that does not
   * provide access to any transaction control method (e.g. performMaintenanceWhereYielding,
   * start/commit/cancelTransaction, stop, ...).
   *
   * <p>When an exception occurs in the {@code instructions} then the transaction is rolled back.
   *
   * <p>If any exception occurred then an {@link IxdaRoRuntimeException} is thrown.
   *
   * @param instructions the {@link IEditInstructions} to perform.
   * @return The {@link IDatastoreSchemaTransactionInformation} obtained after the transaction was
   *     committed if it was successfully committed or {@link Optional#empty()} otherwise.
   */
  default Optional<IDatastoreSchemaTransactionInformation> performInTransaction(
      final IEditInstructions instructions) {
    // Defaults to every table of the schema, read at call time, so the instructions may write to
    // any store.
    return performInTransaction(
        instructions, getSchemaDescription().getTableNames().toArray(new String[0]));
  }

  /**
   * Adds a new transaction listener to the datastore.
   *
   * @param listener the listener to add.
   */
  void addTransactionListener(ITransactionListener listener);

  /**
   * Removes a transaction listener from the datastore.
   *
   * @param listener the listener to remove.
   * @throws IllegalArgumentException if there was no listener to remove.
   */
  void removeTransactionListener(ITransactionListener listener) throws IllegalArgumentException;

  /** Representation of the "Update Where" procedure. */
  interface IUpdateWhereProcedure {

    /**
     * Initializes the update procedure with the formats of the input and output records. The output
     * format can be a subset of the input format.
     *
     * @param parsedFormat The input record format
     * @param outputRecordFormat the output record format
     */
    void init(IRecordFormat parsedFormat, IRecordFormat outputRecordFormat);

    /**
     * Executes the procedure on the state of the data
     *
     * @param input the actual record to update
     * @param output where to write the result of the update
     */
    void execute(final IArrayReader input, final IArrayWriter output);
  }
}
