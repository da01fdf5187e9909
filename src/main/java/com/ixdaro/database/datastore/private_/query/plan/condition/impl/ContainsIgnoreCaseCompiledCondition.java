/*
 * Evaluates a case-insensitive substring test on one record field. createInstance resolves the
 * single-valued operand against the query parameters and builds an instance that holds the
 * lower-cased substring. The instance's evaluate reads the field value, decoding it through the
 * dictionary when one is set, and checks whether it contains that substring. A null operand turns
 * the test into a null check on the field. Instances never report that they cannot match.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Map;

public class ContainsIgnoreCaseCompiledCondition implements ICompiledCondition {

	/** The index of the field to check. */
	private final int fieldIndex;

	/** The dictionary of the field at <code>fieldIndex</code>, or null if the field is not dictionarized. */
	private final IDictionary<Object> dictionary;

	/** The substring to compare. */
	private final IOperand operand;

	public ContainsIgnoreCaseCompiledCondition(
		final int fieldIndex,
		final IDictionary<Object> dictionary,
		final IOperand operand) {
		this.fieldIndex = fieldIndex;
		this.dictionary = dictionary;
		this.operand = operand;

		// Only one value may be allowed, because createInstance keeps just the first element of
		// the resolved set.
		assert this.operand.hasAtMostOneValue();
	}

	@Override
	public void prepareDictionaries(Map<String, Object> parameters) {
		// No dictionary needs to be prefetched.
	}

	@Override
	public ICompiledConditionInstance createInstance(int partitionId, Map<String, Object> parameters) {
		// If the resolved set were empty, iterator().next() would throw NoSuchElementException.
		final Object resolvedOperand = operand.getValue(parameters).iterator().next();
		if (resolvedOperand == null) {
			return new ContainsIgnoreCaseConditionInstance(dictionary, fieldIndex, null);
		} else {
			return new ContainsIgnoreCaseConditionInstance(dictionary, fieldIndex, resolvedOperand.toString());
		}
	}

	protected static class ContainsIgnoreCaseConditionInstance implements ICompiledConditionInstance {
		protected final IDictionary<Object> dictionary;
		protected final int fieldIndex;
		protected final String lowerCaseSubstring;

		public ContainsIgnoreCaseConditionInstance(
			final IDictionary<Object> dictionary,
			final int fieldIndex,
			final String substring) {
			this.dictionary = dictionary;
			this.fieldIndex = fieldIndex;
			// The substring is lower-cased once here, so evaluate only has to lower-case the
			// record value; for example "Ab" becomes "ab" and matches "xABy".
			this.lowerCaseSubstring = substring != null ? substring.toLowerCase() : null;
		}

		@Override
		public boolean evaluate(final IRecordReader r) {
			// When a dictionary is set, the field stores an int position, which is decoded back
			// into the stored value.
			final Object o =
				this.dictionary != null ? this.dictionary.read(r.readInt(this.fieldIndex)) : r.read(this.fieldIndex);

			if (this.lowerCaseSubstring == null) {
				// A null operand matches only records whose field is null.
				return null == o;
			} else {
				return null != o && o.toString().toLowerCase().contains(lowerCaseSubstring);
			}
		}

		@Override
		public boolean willNeverMatch() {
			return false;
		}
	}
}
