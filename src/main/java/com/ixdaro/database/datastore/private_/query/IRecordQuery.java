package com.ixdaro.database.datastore.private_.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.ListQuery;

import java.util.List;

/**
 * Interface for objects that represent queries that can be prepared. It is basically holding the
 * information on which an executor must operate the planning process (source store, selected
 * fields, condition, etc.).
 *
 */
public interface IRecordQuery {

	/** This value indicates that the number of results is not limited. */
	int NO_SIZE_LIMIT = 0;
	/** This value indicates that a operation must run on a whole store. */
	int WHOLE_STORE = -1;

	/**
	 * @return the name of the store on which the query is done
	 */
	String getStoreName();

	/**
	 * @return the partition id, or {@link #WHOLE_STORE} if the query runs on the whole store
	 */
	int getPartitionId();

	/**
	 * @return the {@link ICondition} to filter the store on
	 */
	ICondition getCondition();

	/** Get the policy to retrieve paths outside the store. */
	IOuterReferencePolicy getOuterReferencePolicy();

	/**
	 * @return a list of {@link AliasedField aliased field} detailing the fields on which the query
	 *         is done
	 * @see #toListQuery()
	 */
	List<AliasedField> getSelectedFields();

	/**
	 * @return <code>0</code> or the value of the maximum amount of rows to match before stopping
	 */
	int getLimit();

	/**
	 * @return a representation of this query as a {@link ListQuery}
	 */
	ListQuery toListQuery();
}
