/*
 * Gives the timestamps at which a fixed set of external tables is read. build fetches them once
 * through the fetcher, and initTravelInformation stores them, so every later snapshot returns the
 * same information until a new provider is built. A subclass turns on capping at the database
 * clock by overriding shouldClampToDatabaseClock; the database time supplier is read only then.
 */
package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.tech.core.internal.time.ICurrentTimeSupplier;
import com.ixdaro.tech.core.internal.time.INanoTimeSupplier;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads each table at the timestamp fetched when the provider was created.
 */
public class TimestampExternalVersionProvider extends ATimeTravelExternalInfoProvider
    implements ITimeTravelService.ITimestampTimeTravelService {

  protected final ITimeTravelTimestampFetcher timestampFetcher;
  protected final INanoTimeSupplier systemClock;
  protected final ICurrentTimeSupplier databaseTimeSupplier;
  /**
   * Set by initTravelInformation; until that call, snapshots return null.
   */
  private TimeTravelExternalTimestampInformation information;

  public TimestampExternalVersionProvider(
      final Collection<NamedExternalTable> tableNames,
      final ITimeTravelTimestampFetcher timestampFetcher,
      final INanoTimeSupplier systemClock,
      final ICurrentTimeSupplier databaseTimeSupplier) {
    super(tableNames);
    this.timestampFetcher = timestampFetcher;
    this.systemClock = systemClock;
    this.databaseTimeSupplier = databaseTimeSupplier;
  }

  /** @return a provider whose timestamps are fetched now, for every table */
  public static TimestampExternalVersionProvider build(
      final ITimeTravelTimestampFetcher timestampFetcher,
      final Collection<NamedExternalTable> tableNames,
      @Nullable final TimestampExternalVersionProvider previousProvider) {
    // The JVM's own clocks are passed in, so a subclass built this way that caps timestamps
    // compares them against the local wall clock.
    final TimestampExternalVersionProvider provider =
        new TimestampExternalVersionProvider(
            tableNames, timestampFetcher, System::nanoTime, System::currentTimeMillis);
    // With a previous provider, the timestamps come from its updatedTravelInformation, which a
    // subclass may override; the base version fetches afresh, as the first case does.
    provider.initTravelInformation(
        previousProvider == null
            ? timestampFetcher.fetchTimeTravelInformation(tableNames)
            : previousProvider.updatedTravelInformation(timestampFetcher, tableNames));
    return provider;
  }

  /** @return whether the timestamps are capped by the clock of the database */
  protected boolean shouldClampToDatabaseClock() {
    // Off here, so initTravelInformation keeps fetched timestamps unchanged.
    return false;
  }

  /** @return fresh timestamps for the tables */
  public TimeTravelExternalTimestampInformation updatedTravelInformation(
      final ITimeTravelTimestampFetcher fetcher, final Collection<NamedExternalTable> tables) {
    return fetcher.fetchTimeTravelInformation(tables);
  }

  /** Sets the timestamps at which the tables are read. */
  public void initTravelInformation(final TimeTravelExternalTimestampInformation information) {
    if (shouldClampToDatabaseClock()) {
      final Instant now = Instant.ofEpochMilli(databaseTimeSupplier.currentTimeMillis());
      final Map<NamedExternalTable, Instant> clamped = new HashMap<>();
      // Each timestamp later than the database's current time is replaced by that time. For
      // example, with the database at 10:00:00, a table fetched at 10:00:05 is read at 10:00:00,
      // while one at 09:59:00 is unchanged.
      information
          .getTimestampPerTable()
          .forEach((table, instant) -> clamped.put(table, instant.isAfter(now) ? now : instant));
      // The original nanoTime is kept, so capping does not move the recorded moment of the fetch.
      this.information = new TimeTravelExternalTimestampInformation(clamped, information.getNanoTime());
    } else {
      this.information = information;
    }
  }

  @Override
  @Nullable
  public TimeTravelExternalTimestampInformation takeTimeTravelInformationSnapshot() {
    return information;
  }
}
