package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IConstantOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.tech.core.internal.trove.impl.QIntEmptySet;
import com.ixdaro.tech.core.internal.trove.impl.QIntSingletonSet;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * {@link IDictionaryOperand} for a {@link IConstantOperand}.
 */
public class DictionaryConstantOperand implements IConstantOperand, IDictionaryOperand {

	/** The actual operand. */
	protected final Object operand;

	/** The dictionary corresponding to the field the operand belongs to. */
	protected final IDictionary<Object> dictionary;

	/**
	 * Constructor.
	 *
	 * @param condition A condition with a single operand object.
	 * @param dictionary The dictionary of the condition's field.
	 */
	public DictionaryConstantOperand(IConstantCondition condition, IDictionary<Object> dictionary) {
		this.operand = condition.getOperand();
		this.dictionary = dictionary;
	}

	@Override
	public boolean hasAtMostOneValue() {
		return true;
	}

	@Override
	public boolean canMatch(Map<String, Object> parameters) {
		// A position of -1 means the constant is absent from the dictionary, so no stored record
		// can hold it.
		return getPosition() != -1;
	}

	@Override
	public TIntSet getPositions(Map<String, Object> parameters) {
		final int position = getPosition();

		if (position != -1) {
			// The result is a single position for the constant, or an empty set when it is absent
			// from the dictionary.
			return new QIntSingletonSet(position);
		} else {
			return QIntEmptySet.INSTANCE;
		}
	}

	/**
	 * This lookup runs on every call. Nothing is cached at construction.
	 */
	protected int getPosition() {
		return this.dictionary.getPosition(this.operand);
	}

	@Override
	public Set<Object> getValue(Map<String, Object> parameters) {
		// The parameters are ignored because the value is fixed when the condition is built.
		return Collections.singleton(operand);
	}

}
