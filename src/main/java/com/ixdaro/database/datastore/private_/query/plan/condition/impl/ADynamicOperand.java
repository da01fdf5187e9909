package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;

/**
 * Operand whose value is looked up in the query parameters under parameterName when the query
 * runs. The name is stored without a null check.
 */
public abstract class ADynamicOperand implements IOperand {

	/**
	 * Name of the parameter usable to retrieve the actual value of this operand at compute time.
	 */
	protected final String parameterName;

	protected ADynamicOperand(String parameterName) {
		this.parameterName = parameterName;
	}

}
