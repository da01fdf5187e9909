package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.util.Collection;
import java.util.List;

import lombok.Getter;

/**
 * Time travel service over a set of external tables.
 */
public abstract class ATimeTravelExternalInfoProvider implements ITimeTravelService {

  /** The tables whose versions are given. */
  @Getter protected final Collection<NamedExternalTable> tableNames;

  protected ATimeTravelExternalInfoProvider(final Collection<NamedExternalTable> tableNames) {
    this.tableNames = List.copyOf(tableNames);
  }
}
