package com.ixdaro.database.datastore.api.observability.impl;

import com.ixdaro.database.datastore.api.observability.IDatastoreHealthEventHandler;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreTransactionStatistics;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.observability.internal.health.AHealthEvent;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/**
 * Health event signalling that a transaction was committed.
 *
 * <p>It encapsulates a {@link IEpoch}, a transaction Id, transaction statistics as well as the
 * transaction duration and the commit duration.
 */
public final class DatastoreTransactionCommitted extends AHealthEvent
    implements IDatastoreHealthEventHandler.IDatastoreHealthEvent {

  /**
   * {@link Set} of {@code String} containing the tags for the current {@link
   * DatastoreTransactionCommitted}.
   *
   * <p>Tags: {@code "datastore"} and {@code "transaction"}.
   */
  private static final Set<String> TAGS =
      ArrayUtil.mutableSet(new String[] {"datastore", "transaction"});

  /** The {@code long} containing the transaction Id. */
  @Getter private final long transactionId;
  /** The {@link IEpoch} produced by the transaction. */
  @Getter private final IEpoch epoch;

  /** The {@link IDatastoreTransactionStatistics} object gathered during the transaction. */
  @Getter private final IDatastoreTransactionStatistics transactionStatistics;

  /** The duration of the transaction (from start to commit) in millis. */
  @Getter private final long transactionDuration;

  /** The duration of the commit phase of the transaction in millis. */
  @Getter private final long commitDuration;

  /**
   * Constructs a {@link DatastoreTransactionCommitted} by providing a {@link
   * IDatastoreSchemaTransactionInformation} and the commit duration.
   *
   * @param transaction The {@link IDatastoreSchemaTransactionInformation} of the transaction.
   * @param commitDuration The duration of the commit duration in millis.
   */
  public DatastoreTransactionCommitted(
      final IDatastoreSchemaTransactionInformation transaction,
      final long commitDuration) {
    this.transactionId = transaction.getId();
    // The epoch is required: a transaction without an epoch fails construction with a
    // NullPointerException instead of producing an event with a null epoch.
    this.epoch = Objects.requireNonNull(transaction.getEpoch());
    // The same transaction object is kept and serves as the statistics; no separate statistics
    // object is built here.
    this.transactionStatistics = transaction;
    // Measured when the event is built, so the event has to be built right after the commit. For
    // example, created at 1000 ms and built at 1250 ms gives 250. It uses the wall clock, so a
    // clock change skews it.
    this.transactionDuration = System.currentTimeMillis() - transaction.getCreationTime();
    this.commitDuration = commitDuration;
  }

  @Override
  public Level getLevel() {
    return Level.INFO;
  }

  @Override
  public Set<String> getTags() {
    // Every event returns the same static set, so any change made through it affects all events of
    // this type.
    return TAGS;
  }

  @Override
  public void accept(final IDatastoreHealthEventHandler handler) {
    handler.onDatastoreTransactionCommitted(this);
  }
}
