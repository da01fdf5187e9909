/*
 * Writes a log line for each datastore transaction start and commit event. Events reach it through
 * IDatastoreHealthEvent.accept, which casts the handler and calls the matching method. The logger,
 * level and message prefix come from ILoggingHealthEventHandler. Both datastore callbacks are
 * overridden, so only events of other kinds reach onUnknownEvent.
 */
package com.ixdaro.database.datastore.api.observability.impl;

import com.ixdaro.database.datastore.api.observability.IDatastoreHealthEventHandler;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.ILoggingHealthEventHandler;

/** A logging handler of datastore events. */
public final class LoggingDatastoreHealthEventHandler
    implements IDatastoreHealthEventHandler, ILoggingHealthEventHandler {

  @Override
  public void onDatastoreTransactionStarted(final DatastoreTransactionStarted t) {
    // The message is built inside a supplier, so the string concatenation is handed to the logger
    // rather than done up front.
    LOGGER.log(
        getLogLevel(t),
        () ->
            getGenericLog(t)
                .append(" Transaction Started ")
                .append(" transaction_id=")
                .append(t.getTransactionId())
                .append(" on_stores=")
                .append(t.getStores())
                .toString());
  }

  @Override
  public void onDatastoreTransactionCommitted(final DatastoreTransactionCommitted t) {
    // Both durations are in milliseconds; transaction_duration was fixed when the event was
    // constructed, not when this line is logged.
    LOGGER.log(
        getLogLevel(t),
        () ->
            getGenericLog(t)
                .append(" Transaction Committed ")
                .append(" transaction_id=")
                .append(t.getTransactionId())
                .append(" transaction_duration=")
                .append(t.getTransactionDuration())
                .append("ms")
                .append(" commit_duration=")
                .append(t.getCommitDuration())
                .append("ms")
                .toString());
  }

  @Override
  public void onUnknownEvent(final IHealthEvent e) {
    // A non-datastore event passed here fails loudly instead of being silently dropped.
    throw new IllegalStateException("This handler only accepts datastore events.");
  }
}
