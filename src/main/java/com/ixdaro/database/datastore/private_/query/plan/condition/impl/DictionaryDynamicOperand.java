package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.tech.core.internal.trove.impl.QIntEmptySet;
import com.ixdaro.tech.core.internal.trove.impl.QIntSingletonSet;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * {@link IDictionaryOperand} for a {@link ADynamicOperand}.
 */
public class DictionaryDynamicOperand extends ADynamicOperand implements IDictionaryOperand {
	/** The dictionary corresponding to the field the operand belongs to. */
	protected final IDictionary<Object> dictionary;

	/**
	 * Constructor.
	 *
	 * @param parameterName Name of the parameter to be used as operand.
	 * @param dictionary The dictionary of the condition's field.
	 */
	public DictionaryDynamicOperand(String parameterName, IDictionary<Object> dictionary) {
		super(parameterName);
		this.dictionary = dictionary;
	}

	@Override
	public boolean hasAtMostOneValue() {
		return true;
	}

	@Override
	public TIntSet getPositions(Map<String, Object> parameters) {
		final int position = getPosition(parameters);

		if (position != -1) {
			return new QIntSingletonSet(position);
		} else {
			return QIntEmptySet.INSTANCE;
		}
	}

	protected int getPosition(Map<String, Object> parameters) {
		// The parameter is read by name on every call. A missing parameter yields null, which is
		// passed to the dictionary as is.
		return this.dictionary.getPosition(parameters.get(parameterName));
	}

	@Override
	public Set<Object> getValue(Map<String, Object> parameters) {
		// Collections.singleton accepts null, so a missing parameter gives a set holding one null
		// element.
		return Collections.singleton(parameters.get(parameterName));
	}

	@Override
	public boolean canMatch(Map<String, Object> parameters) {
		// This gives the same answer as getPositions being non-empty.
		return getPosition(parameters) != -1;
	}

}
