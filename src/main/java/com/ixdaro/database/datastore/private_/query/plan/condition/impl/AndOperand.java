/*
 * Concrete AAndOperand with no added behaviour; it intersects the values and positions of two
 * operands.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;

public class AndOperand extends AAndOperand {

    public AndOperand(final IOperand left, final IOperand right) {
        super(left, right);
    }

}
