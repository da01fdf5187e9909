/*
 * Keeps the external database as a chain of versions, each holding a SqlDataSchema built from a
 * schema description. The constructor turns the first description into a schema and hands it to
 * the version accessor factory, which creates the accessor together with its first version.
 * getCurrentSchema reads the master head. addTable and refresh each add a version built from that
 * head.
 */
package com.ixdaro.database.sql.internal;

import com.ixdaro.database.api.IDatabaseSettings;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.api.IDatabaseTimeTravelSettings;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * Base of the external SQL databases: a schema description read through versions.
 *
 * @param <C> the type of the configuration
 * @param <V> the type of the versions
 */
public abstract class ASqlDatabase<C extends ASqlConfiguration, V extends ASqlDataVersion>
    implements ISqlDatabase {

  @Getter protected final C configuration;
  @Getter protected final IDatabaseSettings settings;
  private final DatabaseId databaseId;
  private final ISqlVersionAccessor<V> versionAccessor;

  protected ASqlDatabase(
      final C configuration,
      final IDatabaseSettings settings,
      final InternalSchemaDescription schemaDescription,
      final CreationContext creationContext,
      final ASqlVersionAccessorFactory<V> versionAccessorFactory,
      final Supplier<DatabaseId> databaseIdSupplier) {
    this.configuration = configuration;
    this.settings = settings;
    // Must run before the accessor is created, because toDataSchema reads databaseId, settings and
    // configuration. Moving these assignments below it would build the schema with nulls. A
    // subclass override of toDataSchema runs here, before the subclass's own fields are set.
    this.databaseId = databaseIdSupplier.get();
    this.versionAccessor = versionAccessorFactory.create(toDataSchema(schemaDescription));
  }

  /** @return the schema of that description */
  protected SqlDataSchema toDataSchema(final InternalSchemaDescription schemaDescription) {
    // Settings that do not implement IDatabaseTimeTravelSettings, or that give no description,
    // produce a schema without emulated time travel.
    final EmulatedTimeTravelDescription emulated =
        settings instanceof IDatabaseTimeTravelSettings timeTravelSettings
            ? timeTravelSettings.emulatedTimeTravelDescription()
            : null;
    return new SqlDataSchema(databaseId, schemaDescription, configuration.getDialect(), emulated);
  }

  @Override
  public ISqlVersionAccessor<V> getVersionAccessor() {
    return versionAccessor;
  }

  @Override
  public SqlDataSchema getCurrentSchema() {
    return versionAccessor.getMasterHead().getDatabaseSchema();
  }

  @Override
  public synchronized void addTable(final InternalTableDescription table) {
    // Works on a copy, so the description held by the current version is left untouched.
    final List<InternalTableDescription> tables =
        new ArrayList<>(getCurrentSchema().getSchemaDescription().getTables());
    // This removal turns an add into a replacement. Tables [B, A] with a new B become [A, B'], so
    // a replaced table moves to the end of the list.
    tables.removeIf(t -> t.getLocalName().equals(table.getLocalName()));
    tables.add(table);
    // The new schema goes through toDataSchema, so it carries the database id and the emulated
    // description again. The method is synchronized so that two concurrent calls cannot start from
    // the same head and lose one of the tables.
    versionAccessor.createNextVersion(
        toDataSchema(InternalSchemaDescription.builder().tables(tables).build()));
  }

  @Override
  public synchronized void refresh() {
    // Same schema, new version. Any version-level state, such as the time travel service the
    // version factory builds, is created again for it.
    versionAccessor.createNextVersion(getCurrentSchema());
  }

  /**
   * Does nothing, so the database can be closed any number of times.
   */
  @Override
  public void close() {
    // The configuration (and its connections) belongs to whoever created the database.
  }
}
