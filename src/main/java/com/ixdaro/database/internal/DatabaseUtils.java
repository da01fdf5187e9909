package com.ixdaro.database.internal;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.query.QueryBuilderUtils;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.lic.licensing.internal.Licensing;

/**
 * Checks shared by the databases.
 */
public final class DatabaseUtils {

	private DatabaseUtils() {}

	/**
	 * Checks that the licence allows DirectQuery (external databases): it must be installed and
	 * valid.
	 *
	 * @throws LicenseRuntimeException when the licence refuses
	 */
	public static void checkDirectQueryLicense() {
		if (!Licensing.checkLicense()) {
			throw new LicenseRuntimeException(
					"Check that your license is correctly installed: DirectQuery needs a valid license.");
		}
	}

	/**
	 * Checks a distinct query against a schema: its table exists and its fields can be reached from
	 * that table.
	 *
	 * @param query the query
	 * @param schema the schema of the database
	 * @throws com.ixdaro.tech.core.api.exceptions.service.NotFoundException for an unknown table,
	 *     join or field
	 */
	public static void checkQuery(final DistinctQuery query, final IDatabaseSchema schema) {
		schema.getTable(query.getBaseTable());
		QueryBuilderUtils.validateFields(schema, query.getBaseTable(), query.getFields());
	}
}
