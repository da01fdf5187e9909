package io.vallarel.directquery.bigquery.private_;

import com.ixdaro.database.bigquery.api.BigqueryDatabaseSettings;
import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.internal.BigqueryDatabase;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;

import io.vallarel.runtime.private_.directquery.ASqlCompositeDatabaseHolder;

/**
 * BigQuery database holder.
 *
 */
public class BigqueryDatabaseHolder extends ASqlCompositeDatabaseHolder {
	/**
	 * Both values are kept so that every database created by this holder shares one connection
	 * configuration and one set of settings.
	 */
	private final BigqueryConfiguration configuration;
	private final BigqueryDatabaseSettings settings;

	public BigqueryDatabaseHolder(final BigqueryConfiguration configuration, final BigqueryDatabaseSettings settings) {
		this.configuration = configuration;
		this.settings = settings;
	}

	/**
	 * Creates a SQL external database.
	 *
	 * @param context The creation context to use
	 * @return A new ready to use SQL database
	 */
	protected ISqlDatabase createEmptyExternalDatabase(CreationContext context) {
		// Each call returns a new database whose schema starts empty.
		return new BigqueryDatabase(this.configuration, this.settings, InternalSchemaDescription.emptySchema(), context);
	}
}
