package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.IConstantOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionarySetOperand;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * {@link IDictionarySetOperand} for a {@link IConstantOperand} with multiple values.
 */
public class DictionaryConstantSetOperand implements IConstantOperand, IDictionarySetOperand {

	/** The actual operand. */
	protected final Set<Object> values;

	/** The dictionary corresponding to the field the operand belongs to. */
	@Getter
	protected final IDictionary<Object> dictionary;

	/**
	 * Constructor.
	 *
	 * @param ecd A condition with set-of-values operand.
	 * @param dic The dictionary of the condition's field.
	 */
	public DictionaryConstantSetOperand(IConstantCondition ecd, IDictionary<Object> dic) {
		assert dic != null;
		this.dictionary = dic;

		this.values = CollectionUtil.castToSet(ecd.getOperand());
	}

	@Override
	public boolean hasAtMostOneValue() {
		return false;
	}

	@Override
	public Set<Object> getValue(Map<String, Object> parameters) {
		return values;
	}

	@Override
	public boolean canMatch(Map<String, Object> parameters) {
		// This only checks emptiness. Values absent from the dictionary are not checked, so this
		// can be true while getPositions is empty.
		return !values.isEmpty();
	}

	@Override
	public TIntSet getPositions(Map<String, Object> parameters) {
		return getPositions(dictionary, values);
	}

	/**
	 * DictionaryDynamicSetOperand also uses this. Values unknown to the dictionary (position -1)
	 * are dropped. For example, {x, y, z} with y unknown and x, z at 3 and 7 gives {3, 7}. An
	 * empty operand gives an empty set.
	 */
	public static TIntSet getPositions(IDictionary<Object> dictionary, Set<Object> operand) {
		final TIntSet positions = new TIntHashSet();
		for (Object value : operand) {
			final int position = dictionary.getPosition(value);
			if (position != -1) {
				positions.add(position);
			}
		}
		return positions;
	}
}
