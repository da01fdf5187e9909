/*
 * Combines two operands as an intersection. The value set and the dictionary position set are each
 * the elements common to both sides. The combination can match only when both sides can match and
 * their shared values are non-empty.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public abstract class AAndOperand implements IDictionaryOperand {

	protected final IOperand left;
	protected final IOperand right;

	protected AAndOperand(final IOperand left, final IOperand right) {
		this.left = Objects.requireNonNull(left, "No left operand");
		this.right = Objects.requireNonNull(right, "No right operand");
	}

	@Override
	public boolean canMatch(final Map<String, Object> queryProperties) {
		// Short-circuits left to right, so the intersection is built only when both sides can
		// match; left {1,2} and right {3} can each match, but the empty intersection cannot.
		return left.canMatch(queryProperties)
				&& right.canMatch(queryProperties)
				&& !getValue(queryProperties).isEmpty();
	}

	@Override
	public boolean hasAtMostOneValue() {
		// An intersection with a side holding at most one value also holds at most one value.
		return left.hasAtMostOneValue() || right.hasAtMostOneValue();
	}

	@Override
	public TIntSet getPositions(Map<String, Object> queryProperties) {
		// Both sides must be dictionary operands or the casts throw ClassCastException; retainAll
		// runs on a copy, not on the set that left returned.
		final TIntSet intersection =
				new TIntHashSet(((IDictionaryOperand) left).getPositions(queryProperties));
		intersection.retainAll(((IDictionaryOperand) right).getPositions(queryProperties));

		return intersection;
	}

	@Override
	public Set<Object> getValue(Map<String, Object> queryProperties) {
		// Example: left {1,2,3} and right {2,3,4} give {2,3}.
		final Set<Object> intersection = new HashSet<>(left.getValue(queryProperties));
		intersection.retainAll(right.getValue(queryProperties));

		return intersection;
	}
}
