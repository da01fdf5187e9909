package com.ixdaro.database.datastore.private_.query.plan;

import com.ixdaro.database.datastore.private_.query.ICompiledOperation;

/**
 * An operation is done by accessing indexes on stores.
 *
 */
public interface IOperation {

	/**
	 * @return this operation cost. The larger values are the more costly they are
	 */
	int getCost();

	/**
	 * @param id id of this {@link IOperation} in the compiled queries list.
	 * @return the compiled version of this {@link IOperation}
	 */
	ICompiledOperation compile(int id);

	/** @return a summary a string representation of this operation */
	String getSummary();
}
