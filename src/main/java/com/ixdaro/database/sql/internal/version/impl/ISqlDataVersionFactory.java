/*
 * Called by the version accessor to build each new version from its schema, epoch and schema
 * number.
 */
package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.sql.internal.query.timetravel.ITimeTravelService;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

/**
 * Builds the versions of a database.
 *
 * @param <V> the type of the versions
 */
public interface ISqlDataVersionFactory<V extends ASqlDataVersion> {

  /**
   * previousTimeTravelService is null for the first version, otherwise that of the head being
   * replaced.
   */
  V build(
      SqlDataSchema schema,
      IEpoch epoch,
      int schemaVersion,
      @Nullable IDomainDictionaryProvider dictionaryProvider,
      @Nullable ITimeTravelService previousTimeTravelService);
}
