/*
 * Builds the BigQuery version accessor by handing the creation context, dictionary provider, the
 * schema's database id and a version factory to the shared SQL accessor base, then creating the
 * master branch from the same schema.
 */
package com.ixdaro.database.bigquery.private_;

import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ISqlDataVersionFactory;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;

public class BigqueryVersionAccessor extends ASqlVersionAccessor<BigqueryDataVersion> {

    //CHECKSTYLE:OFF
    public BigqueryVersionAccessor(
            final SqlDataSchema databaseSchema,
            CreationContext creationContext,
            final IDomainDictionaryProvider dictionaryProvider,
            final ISqlDataVersionFactory<BigqueryDataVersion> versionFactory) {
        super(
                creationContext,
                dictionaryProvider,
                databaseSchema.getDatabaseId(),
                versionFactory);
        // This runs only after the base constructor has stored the database id and factory.
        this.createMasterBranch(databaseSchema);
    }
    //CHECKSTYLE:ON
}
