package com.ixdaro.database.sql.internal;

import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.database.sql.internal.version.impl.ISqlDataVersionFactory;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;

import jakarta.annotation.Nullable;

/**
 * Builds the version accessor of a database.
 *
 * @param <V> the type of the versions
 */
public abstract class ASqlVersionAccessorFactory<V extends ASqlDataVersion> {

  protected final CreationContext creationContext;
  protected final ISqlDataVersionFactory<V> versionFactory;

  protected ASqlVersionAccessorFactory(
      final CreationContext creationContext, final ISqlDataVersionFactory<V> versionFactory) {
    this.creationContext = creationContext;
    this.versionFactory = versionFactory;
  }

  /** @return the accessor, whose master branch holds a first version of that schema */
  protected abstract ISqlVersionAccessor<V> build(
      SqlDataSchema dataSchema, @Nullable IDomainDictionaryProvider dictionaryProvider);

  /** @return the accessor, whose master branch holds a first version of that schema */
  public ISqlVersionAccessor<V> create(final SqlDataSchema dataSchema) {
    return build(dataSchema, null);
  }
}
