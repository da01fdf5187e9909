package com.ixdaro.database.datastore.api;

import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.IEditInstructions;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpochManager;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;

import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/**
 * This interface provides access to different APIs to interact with the datastore.
 *
 * <p>It permits to edit the datastore through its {@link ITransactionManager transaction manager}.
 * It also gives access to the {@link IEpochManager epoch manager}.
 *
 * <p>It also permits to access historical data and the schema definition of the datastore.
 */
public interface IDatastore extends IDatabase, AutoCloseable {

  /**
   * Returns the transaction manager associated with this data store.
   *
   * @return the TransactionManager
   */
  ITransactionManager getTransactionManager();

  /**
   * Executes the given edit instruction.
   *
   * <p>This is basically equivalent to:
   * <pre>{@code
   * datastore.getTransactionManager().performInTransaction(instructions);
   * }</pre>
   *
   * @param instructions Instructions to execute
   * @return The transaction information, empty if the transaction was ignored.
   */
  default Optional<IDatastoreSchemaTransactionInformation> edit(
      IEditInstructions instructions) {
    // No properties and no failure handler are passed, so error handling is left to the
    // transaction manager's single-argument method.
    return this.getTransactionManager().performInTransaction(instructions);
  }

  /**
   * Executes the given edit instructions on a given branch.
   *
   * <p>The branch is passed to the transaction manager as the "BRANCH" transaction property. A
   * null branch leaves the property unset.
   *
   * @param branch       The branch in which the edit instruction should be executed
   * @param instructions The instructions to execute
   * @return The transaction information, empty if the transaction was ignored.
   * @throws IllegalArgumentException if the branch is the empty string
   */
  default Optional<IDatastoreSchemaTransactionInformation> edit(
      String branch, IEditInstructions instructions) {

    // The properties object is passed even when empty, which is the case for a null branch.
    final Properties properties = new Properties();
    if (null != branch) {
      // The empty name is rejected before the transaction manager is reached, so nothing is
      // started. A null branch, by contrast, means no branch property at all.
      if (branch.isEmpty()) {
        throw new IllegalArgumentException("The empty string is not a valid branch name.");
      }
      // The key must stay "BRANCH" for the transaction manager to pick up the branch.
      properties.setProperty("BRANCH", branch);
    }
    // Branch level exceptions are always rethrown to the user
    return getTransactionManager().performInTransaction(instructions,
            e -> { throw new IxdaRoRuntimeException("Edit instruction failed.", e); },
            properties);
  }

  /**
   * (Re-)Builds the index described by the given parameters.
   * <p>
   * If an index already exists with the given information, it is cleared before loading all the records.
   * If no such index exists, it is created.
   *
   * @param indexName  The name of the index to (re)build.
   * @param fieldNames The fully qualified names of the fields the index should load.
   */
  void rebuildIndex(String indexName, Set<String> fieldNames);

  /**
   * Redeclared so callers of a datastore get the datastore-specific schema description type.
   */
  @Override
  IDatastoreSchemaDescription getCurrentSchema();

  /**
   * Returns the epoch manager associated with this data store.
   *
   * @return the epoch manager associated with this data store
   */
  IEpochManager getEpochManager();

  /**
   * Returns the history of the data store versions.
   *
   * @return the history of the data store versions
   */
  IVersionHistory<?> getVersionHistory();

  /**
   * Returns the {@link IBranchPermissionsManager permission contract} for the branches of this
   * data store.
   *
   * @return the {@link IBranchPermissionsManager permission contract} associated with this data
   * store
   */
  IBranchPermissionsManager getBranchPermissionsManager();

  /**
   * Closes the data store and frees all associated resources.
   */
  @Override
  void close();

}
