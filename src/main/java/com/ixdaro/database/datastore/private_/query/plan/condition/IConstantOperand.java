/*
 * Marker subtype of IOperand that declares no methods of its own.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition;

public interface IConstantOperand extends IOperand {
}
