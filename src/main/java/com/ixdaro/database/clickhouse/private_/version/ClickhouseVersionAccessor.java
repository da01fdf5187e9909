package com.ixdaro.database.clickhouse.private_.version;

import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ISqlDataVersionFactory;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;

/**
 * Version accessor for the clickhouse database.
 */
public class ClickhouseVersionAccessor extends ASqlVersionAccessor<ClickhouseDataVersion> {

    /**
     * Creates a new {@link ClickhouseVersionAccessor}.
     *
     * @param schema                     Database schema.
     * @param creationContext            Creation context.
     * @param dictionaryProvider         Dictionary provider
     * @param versionFactory             Factory to build data versions from the database
     */
    public ClickhouseVersionAccessor(final SqlDataSchema schema,
                                    final CreationContext creationContext,
                                    final IDomainDictionaryProvider dictionaryProvider,
                                    final ISqlDataVersionFactory<ClickhouseDataVersion> versionFactory) {
        // The database id is taken from the same schema that later seeds the master branch.
        super(
                creationContext,
                dictionaryProvider,
                schema.getDatabaseId(),
                versionFactory);

        // This runs after the parent is set up, so the accessor has a master branch built from
        // this schema from construction on.
        super.createMasterBranch(schema);
    }

}
