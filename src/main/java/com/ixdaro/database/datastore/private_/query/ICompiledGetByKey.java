package com.ixdaro.database.datastore.private_.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.datastore.internal.IDatastoreVersion;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Map;

/**
 * Interface implemented by {@link IPreparedGetByKeyQuery} generated internally.
 * <p>
 * On top of {@link IPreparedGetByKeyQuery}, it provides:
 * <ul>
 * <li>{@link #getOriginatingQuery()} provides access to the executed query,</li>
 * <li>{@link #runInVersion(IDatastoreVersion, Map)} and all its variations enable to explicit the version to run it on,</li>
 * </ul>
 */
public interface ICompiledGetByKey extends IPreparedGetByKeyQuery {

	/**
	 * Execute the query with the specified parameters on its current transaction.
	 * 
	 * @param parameters the map of parameters
	 * @return the row matching the specified tuple
	 */
	IRecordReader runInTransaction(final Map<String, Object> parameters);

	/**
	 * Execute the query with the specified parameters on its current transaction.
	 * 
	 * @param parameters the array of parameters
	 * @return the row matching the specified tuple
	 */
	IRecordReader runInTransaction(final Object[] parameters);

	/**
	 * Execute the query with the specified parameters on its current transaction.
	 * 
	 * @param parameters the array of parameters
	 * @param dictionarizeValues whether field values in the returned {@link IRecordReader reader}
	 *            should be left dictionarized, when applicable (<code>true</code>), or undergo
	 *            de-dictionarization (<code>false</code>)
	 * @return the row matching the specified tuple
	 */
	IRecordReader runInTransaction(final Object[] parameters, boolean dictionarizeValues);

	/**
	 * Execute the query with the specified parameters on its current transaction.
	 * 
	 * @param parameters the array of parameters, assumed to be passed dictionarized
	 * @return the row matching the specified tuple
	 */
	IRecordReader runInTransactionWithDictionarizedKey(final int[] parameters);

	/**
	 * Execute the query with the specified parameters on its current transaction.
	 * 
	 * @param parameters the array of parameters, assumed to be passed dictionarized
	 * @param dictionarizeValues whether field values in the returned {@link IRecordReader reader}
	 *            should be left dictionarized, when applicable (<code>true</code>), or undergo
	 *            de-dictionarization (<code>false</code>)
	 * @return the row matching the specified tuple
	 */
	IRecordReader runInTransactionWithDictionarizedKey(final int[] parameters,
			boolean dictionarizeValues);

	/**
	 * Execute the query with the specified parameters on the specified version.
	 * 
	 * @param version the version to run the query onto
	 * @param parameters the map of parameters
	 * @return the row matching the specified tuple
	 */
	IRecordReader runInVersion(final IDatastoreVersion version, final Map<String, Object> parameters);

	/**
	 * Execute the query with the specified parameters on the specified version.
	 * 
	 * @param version the version to run the query onto
	 * @param parameters the array of parameters
	 * @return the row matching the specified tuple
	 */
	IRecordReader runInVersion(final IDatastoreVersion version, final Object... parameters);

	/**
	 * Execute the query with the specified parameters on the specified version.
	 * 
	 * @param version the version to run the query onto
	 * @param parameters the array of parameters
	 * @return the row matching the specified tuple
	 */
	IRecordReader runInVersionWithDictionarizedKey(final IDatastoreVersion version,
			final int... parameters);

	/**
	 * @return the {@link GetByKeyQuery query} that generated this runner
	 */
	GetByKeyQuery getOriginatingQuery();

}
