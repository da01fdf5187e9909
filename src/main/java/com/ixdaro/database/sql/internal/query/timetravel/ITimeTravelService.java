package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import jakarta.annotation.Nullable;

import java.util.Collection;

/**
 * Gives the versions of the external tables read by a version of a database.
 */
public interface ITimeTravelService {

  /** @return the versions of the tables, or {@code null} when there are none */
  @Nullable
  ITimeTravelInformation takeTimeTravelInformationSnapshot();

  /** Service reading the tables at timestamps. */
  interface ITimestampTimeTravelService extends ITimeTravelService {}

  /** Service reading the tables at version numbers. */
  interface IVersionTimeTravelService extends ITimeTravelService {}

  /** Reads the current timestamps of tables. */
  interface ITimeTravelTimestampFetcher {
    TimeTravelExternalTimestampInformation fetchTimeTravelInformation(
        Collection<NamedExternalTable> externalTables);
  }

  /** Reads the current version numbers of tables. */
  interface ITimeTravelVersionFetcher {
    @Nullable
    ATimeTravelTableVersionInformation fetchTimeTravelInformation(
        Collection<NamedExternalTable> externalTables);
  }
}
