package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionarySetOperand;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import gnu.trove.set.TIntSet;

import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * {@link IDictionarySetOperand}  for a {@link ADynamicOperand} with multiple values.
 */
@Getter
public class DictionaryDynamicSetOperand extends ADynamicOperand implements IDictionarySetOperand {
	/** The dictionary corresponding to the field the operand belongs to. */
	protected final IDictionary<Object> dictionary;

	/**
	 * Constructor.
	 *
	 * @param parameterName Name of the parameter to be used as operand.
	 * @param dic The dictionary of the condition's field.
	 */
	public DictionaryDynamicSetOperand(String parameterName, IDictionary<Object> dic) {
		super(parameterName);
		assert dic != null;
		this.dictionary = dic;
	}

	@Override
	public boolean hasAtMostOneValue() {
		return false;
	}

	@Override
	public Set<Object> getValue(Map<String, Object> parameters) {
		// The values are resolved from the parameters on each call, so one operand can serve
		// queries with different parameter values.
		return CollectionUtil.castToSet(parameters.get(parameterName));
	}

	@Override
	public TIntSet getPositions(Map<String, Object> parameters) {
		final Set<Object> operand = getValue(parameters);
		// Unknown values are dropped by the shared helper.
		return DictionaryConstantSetOperand.getPositions(this.dictionary, operand);
	}

	@Override
	public boolean canMatch(Map<String, Object> parameters) {
		// This only checks emptiness, so it can be true even when no value is present in the
		// dictionary.
		return !getValue(parameters).isEmpty();
	}

}
