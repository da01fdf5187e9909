/*
 * Wraps one schema version as a queryable datastore version, building both query managers from the
 * schema's query metadata once at construction. Its epoch is pinned and released in the version
 * history through mark and unmark. Equality and hash code use only the schema version and the
 * history, so two instances built over the same pair are equal.
 */
package com.ixdaro.database.datastore.private_.impl;

import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.internal.IDatastoreVersion;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.IInternalDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.query.IQueryManager;
import com.ixdaro.database.datastore.private_.query.IQueryRunner;
import com.ixdaro.database.datastore.private_.query.impl.QueryManager;
import com.ixdaro.database.datastore.private_.query.impl.QueryManagerAdapter;
import com.ixdaro.database.datastore.private_.query.impl.QueryRunnerAdapter;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.tech.mvcc.api.IVersionHistory;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Base implementation of {@link IDatastoreVersion}.
 *
 *
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class DatastoreVersion implements IDatastoreVersion {

    /** The underlying database schema version */
    @Getter
    @EqualsAndHashCode.Include
    private final IInternalDatastoreSchemaVersion schema;

    /** The datastore schema description */
    private final IDatastoreSchemaDescription databaseSchema;

    /**
     * Included in equality with the schema, so one schema version tracked by two different
     * histories gives unequal instances.
     */
    @EqualsAndHashCode.Include
    private final IVersionHistory<? extends IDatastoreSchemaVersion> versionHistory;

    @Getter
    private final IInternalQueryManager queryManager;

    /**
     * The {@link IQueryManager}
     *
     */
    @Getter
    private final IQueryManager datastoreQueryManager;

    /**
     * The datastore schema version.
     */
    @Getter
    private final int schemaVersion;

    /**
     * Constructs a starting version.
     *
     * @param schema        the underlying schema version
     * @param history       the version history used to mark and unmark this version's epoch
     * @param schemaVersion the datastore schema version
     */
    public DatastoreVersion(
            final IInternalDatastoreSchemaVersion schema,
            final IVersionHistory<? extends IDatastoreSchemaVersion> history,
            final int schemaVersion
    ) {
        this.schema = schema;
        this.versionHistory = history;
        // The schema field has to be assigned before this line because getSchema reads it.
        final IDatastoreSchemaQueryMetadata queryMetadata = this.getSchema().getQueryMetadata();
        this.databaseSchema = queryMetadata.getMetadata().getDatastoreSchemaDescription();
        // Two managers are kept: this one works on the internal schema version directly, while the
        // adapter below works from the description, query metadata and schema version number.
        this.datastoreQueryManager = new QueryManager(schema);
        this.queryManager = new QueryManagerAdapter(this.databaseSchema, queryMetadata, schemaVersion);
        this.schemaVersion = schemaVersion;
    }

    @Override
    public IDatastoreSchemaDescription getDatabaseSchema() {
        return this.databaseSchema;
    }

    @Override
    public IInternalQueryRunner getQueryRunner() {
        // A new runner is created on every call, bound to this version.
        return new QueryRunnerAdapter(this.databaseSchema, this);
    }

    @Override
    public IQueryRunner getDatastoreQueryRunner() {
        // The datastore query manager also serves as its runner, so every call returns the same
        // instance.
        return this.datastoreQueryManager;
    }

    @Override
    public void mark() {
        // mark and unmark both pass the schema's epoch id, so a pair of calls on one instance
        // addresses the same epoch.
        versionHistory.markEpoch(schema.getEpochId());
    }

    @Override
    public void unmark() {
        versionHistory.unmarkEpoch(schema.getEpochId());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[" + this.getEpoch().toHumanString() + "]";
    }

}
