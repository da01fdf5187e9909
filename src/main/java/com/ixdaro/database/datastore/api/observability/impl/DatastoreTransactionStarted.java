package com.ixdaro.database.datastore.api.observability.impl;

import com.ixdaro.database.datastore.api.observability.IDatastoreHealthEventHandler;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.observability.internal.health.AHealthEvent;

import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/**
 * Health event signalling that a datastore transaction has been started.
 *
 * <p>It encapsulates a transaction Id, a branch name, the tables impacted as well as the timestamp
 * at which the transaction started (in millis).
 */
public final class DatastoreTransactionStarted extends AHealthEvent
    implements IDatastoreHealthEventHandler.IDatastoreHealthEvent {

  /**
   * {@link Set} of {@code String} containing the tags for the current {@link
   * DatastoreTransactionStarted}.
   *
   * <p>Tags: {@code "datastore"} and {@code "transaction"}.
   */
  private static final Set<String> TAGS =
      ArrayUtil.mutableSet(new String[] {"datastore", "transaction"});

  /** The transaction Id of the opened transaction. */
  @Getter private final long transactionId;

  /** The timestamp (in millis) at which the transaction was started. */
  @Getter private final long startTime;

  /** The branch that is the subject of the transaction. */
  @Getter private final String branch;

  /** The {@link Set} of {@link String} representing the stores that are impacted by the transaction. */
  @Getter private final Set<String> stores;

  /**
   * Constructs a {@link DatastoreTransactionStarted} by providing an {@link
   * IDatastoreSchemaTransactionInformation} and a {@link Set} of {@link String} representing the
   * stores.
   *
   * @param information The {@link IDatastoreSchemaTransactionInformation} acquired when the
   *     transaction started.
   * @param stores The {@link Set} of {@link String} representing the stores that are impacted by the
   *     transaction.
   */
  public DatastoreTransactionStarted(
      final IDatastoreSchemaTransactionInformation information, final Set<String> stores) {
    this.transactionId = information.getId();
    // The creation time is the same value DatastoreTransactionCommitted subtracts from the current
    // time to compute its transaction duration.
    this.startTime = information.getCreationTime();
    this.branch = information.getBranch();
    // The caller's set is kept as given. Later changes to it show up in the event and in its log
    // output.
    this.stores = stores;
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  @Override
  public Set<String> getTags() {
    // Every event returns the same static set, so a change made through it affects all events of
    // this type.
    return TAGS;
  }

  @Override
  public void accept(final IDatastoreHealthEventHandler handler) {
    // Dispatches to the started callback, which by default forwards to onUnknownEvent.
    handler.onDatastoreTransactionStarted(this);
  }
}
