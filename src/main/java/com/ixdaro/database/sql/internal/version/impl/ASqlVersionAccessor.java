/*
 * Stores every version of the master branch of one external SQL database in a map by epoch id and
 * keeps the latest as head. createNextVersion builds each version through the factory, numbering
 * epochs from 1 and raising the schema version only when the schema instance changes. getVersion
 * and getMasterHead read what it stored. Subclasses call createMasterBranch to make the first
 * version; before that the head is null.
 */
package com.ixdaro.database.sql.internal.version.impl;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the versions of the master branch of an external SQL database; each new version gets the
 * next epoch.
 *
 * @param <V> the type of the versions
 */
public abstract class ASqlVersionAccessor<V extends ASqlDataVersion> implements ISqlVersionAccessor<V> {

  /**
   * Epochs made here report no shadow branch; the record components serve as getId and getBranch
   * of IEpoch.
   */
  private record Epoch(long getId, String getBranch) implements IEpoch {
    @Override
    public boolean isShadow() {
      return false;
    }
  }

  protected final CreationContext creationContext;
  @Nullable protected final IDomainDictionaryProvider dictionaryProvider;
  protected final DatabaseId databaseId;
  protected final ISqlDataVersionFactory<V> versionFactory;
  /**
   * Keeps every version so getVersion can find past epochs; a concurrent map because reads are not
   * synchronized.
   */
  private final Map<Long, V> versions = new ConcurrentHashMap<>();
  /**
   * Volatile so the unsynchronized getMasterHead sees the head written by createNextVersion.
   */
  private volatile V head;

  protected ASqlVersionAccessor(
      final CreationContext creationContext,
      @Nullable final IDomainDictionaryProvider dictionaryProvider,
      final DatabaseId databaseId,
      final ISqlDataVersionFactory<V> versionFactory) {
    this.creationContext = creationContext;
    this.dictionaryProvider = dictionaryProvider;
    this.databaseId = databaseId;
    this.versionFactory = versionFactory;
  }

  /** Creates the first version of the master branch. */
  protected void createMasterBranch(final SqlDataSchema schema) {
    createNextVersion(schema);
  }

  @Override
  public synchronized V createNextVersion(final SqlDataSchema schema) {
    final V previous = head;
    // The first version gets epoch 1; after epoch 4 comes 5.
    final long epochId = previous == null ? 1 : previous.getEpoch().getId() + 1;
    // Compared by identity: the same SqlDataSchema instance keeps the number (2 stays 2), any
    // other instance, even an equal one, gives 3.
    final int schemaVersion =
        previous == null
            ? 0
            : previous.getDatabaseSchema() == schema
                ? previous.getSchemaVersion()
                : previous.getSchemaVersion() + 1;
    final V version =
        versionFactory.build(
            schema,
            new Epoch(epochId, IEpoch.MASTER_BRANCH_NAME),
            schemaVersion,
            dictionaryProvider,
            previous == null ? null : previous.getTimeTravelService());
    // Stored before head moves, so whoever sees the new head can already look it up by epoch id.
    versions.put(epochId, version);
    head = version;
    return version;
  }

  @Override
  public V getMasterHead() {
    return head;
  }

  @Override
  public V getVersion(final long epochId) {
    final V version = versions.get(epochId);
    if (version == null) {
      // Any epoch id not created by this accessor fails here.
      throw new IxdaRoRuntimeException("Unknown epoch " + epochId + " in database " + databaseId);
    }
    return version;
  }
}
