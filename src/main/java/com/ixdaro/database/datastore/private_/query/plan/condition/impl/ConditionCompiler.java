/*
 * Turns a condition description into a tree of compiled conditions, using static, recursive
 * methods. Base conditions are first rewritten by transform, which folds TRUE and FALSE out of AND
 * and OR. They are then dispatched on their implementation code to a compiled condition class,
 * with the field's index, record type and dictionary resolved when exactly one field is involved.
 * AND, OR and NOT children go back through compile, so custom conditions can appear at any depth.
 * Custom conditions receive the dictionaries of their fields and an array mapping their field
 * order to record positions.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.api.condition.ICustomCondition;
import com.ixdaro.database.datastore.private_.query.impl.ComparisonCompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionarySetOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;
import com.ixdaro.database.internal.condition.IBaseCondition;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.condition.IDynamicCondition;
import com.ixdaro.database.internal.condition.ImplementationCode;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConditionCompiler {

	/**
	 * Only static methods are offered, so the constructor is private.
	 */
	private ConditionCompiler() {
	}

	/**
	 * Compiles a {@link ICondition} into an {@link ICompiledCondition}.
	 * 
	 * @param desc  The {@link ICondition} to compile.
	 * @param fieldIndexes  A mapping from all the fields paths of format to their position in the
	 *        fields.
	 * @param format  The format.
	 * @param dictionaries  all the table available dictionaries mapped by fields.
	 * @return The {@link ICompiledCondition}.
	 */
	public static ICompiledCondition compile(final ICondition desc,
			final Map<FieldPath, Integer> fieldIndexes,
			final IRecordFormat format,
			final Map<FieldPath, IDictionary<Object>> dictionaries) {
		// Anything that is not a base condition is taken to be custom; the assert runs only with
		// assertions enabled, and otherwise a foreign type fails at the cast.
		if (desc instanceof IBaseCondition) {
			return compileBaseCondition((IBaseCondition) desc, fieldIndexes, format, dictionaries);
		} else {
			assert desc instanceof ICustomCondition;
			final ICustomCondition customCondition = (ICustomCondition) desc;
			// Dictionaries are handed to the custom condition before it is wrapped.
			provideDictionariesToCondition(customCondition, dictionaries);
			return new CustomCompiledCondition(customCondition,
					createMapping(desc.getFieldPaths(), fieldIndexes));
		}
	}

	/**
	 * Creates a mapping array that can be used by
	 * {@link CustomCompiledCondition#createInstance(int, Map) createInstance}. In practice, it maps
	 * the condition field indexes to the global tuple indexes.
	 */
	private static int[] createMapping(final List<FieldPath> conditionFields,
			final Map<FieldPath, Integer> fieldIndexes) {
		// Position i of the result is the record index of the condition's i-th field: with fields
		// [b, a] and indexes {a=0, b=3} the mapping is [3, 0]. Every field must be present in
		// fieldIndexes, because a missing key unboxes null and throws NullPointerException.
		final int[] mapping = new int[conditionFields.size()];
		for (int i = 0; i < conditionFields.size(); ++i) {
			final int fieldIndex = fieldIndexes.get(conditionFields.get(i));
			mapping[i] = fieldIndex;
		}
		return mapping;
	}

	/**
	 * Injects all dictionaries to the given custom condition.
	 */
	private static void provideDictionariesToCondition(final ICustomCondition customCondition,
			final Map<FieldPath, IDictionary<Object>> dictionariesByField) {
		// The index passed to onDictionary is the field's position in the condition's own field
		// list. Fields without a dictionary are skipped, so the condition may be called for only
		// some positions, or for none.
		for (int i = 0; i < customCondition.getFieldPaths().size(); ++i) {
			final FieldPath field = customCondition.getFieldPaths().get(i);
			final IDictionary<Object> dictionary = dictionariesByField.get(field);
			if (dictionary != null) {
				customCondition.onDictionary(i, dictionary);
			}
		}
	}

	/** Compiles an {@link IBaseCondition} into an {@link ICompiledCondition}. */
	protected static ICompiledCondition compileBaseCondition(final IBaseCondition original,
			final Map<FieldPath, Integer> fieldIndexes,
			final IRecordFormat format,
			final Map<FieldPath, IDictionary<Object>> dictionaries) {
		// transform can return a non-base condition, for example when an AND or OR collapses to a
		// single custom child; the else branch sends that case back through compile.
		final ICondition transformed = transform(original);
		if (transformed instanceof IBaseCondition) {
			final IBaseCondition base = (IBaseCondition) transformed;

			// A constant condition serves as its own operand, while a dynamic one is read from the
			// context under its parameter name. The comparison, LIKE and CONTAINS_IGNORE_CASE
			// branches use this extractor; IN builds its own set operand.
			final IOperand valueExtractor;
			if (base.hasConstantOperand()) {
				valueExtractor = new ObjectConstantOperand((IConstantCondition) base);
			} else {
				final String parameterName = ((IDynamicCondition) base).getParameterName();
				valueExtractor = new ObjectDynamicOperand(parameterName);
			}

			final IDictionary<Object> dictionary;
			final int fieldIndex;
			final int fieldType;
			// Field metadata is resolved only for single-field conditions. Any other field count
			// leaves a null dictionary and -1 for both index and type, values the AND, OR, NOT,
			// TRUE and FALSE branches do not read.
			if (base.getFieldPaths().size() == 1) {
				final FieldPath field = base.getFieldPaths().get(0);
				// The dictionary is null when the field has none, which selects the non-dictionary
				// IN path. The field must be in fieldIndexes or the unboxing on the next line
				// throws.
				dictionary = dictionaries.get(field);
				fieldIndex = fieldIndexes.get(field);
				fieldType = format.getType(fieldIndex);
			} else {
				dictionary = null;
				fieldIndex = -1;
				fieldType = -1;
			}

			final ICompiledCondition condition;
			// Each branch assigns condition exactly once; any code not listed ends in a thrown
			// MatchException.
			switch (base.getImplementationCode()) {
				case AND:
					condition = new AndCompiledCondition(
							compileChildren(base, fieldIndexes, format, dictionaries));
					break;
				case OR:
					condition = new OrCompiledCondition(
							compileChildren(base, fieldIndexes, format, dictionaries));
					break;
				// NOT compiles only its first sub-condition, through compile, so a custom child is
				// accepted as well.
				case NOT:
					condition = new NotCompiledCondition(compile(base.getSubConditions().get(0),
							fieldIndexes,
							format,
							dictionaries));
					break;
				case TRUE:
					condition = new TrueCompiledCondition();
					break;
				case FALSE:
					condition = new FalseCompiledCondition();
					break;
				// The five comparison codes share one class and differ only by the code passed in.
				case G:
				case GE:
				case LE:
				case L:
				case EQ:
					condition = new ComparisonCompiledCondition(fieldIndex,
							fieldType,
							base.getImplementationCode(),
							valueExtractor,
							dictionary);
					break;
				case LIKE:
					condition = new LikeCompiledCondition(fieldIndex, dictionary, valueExtractor);
					break;
				case CONTAINS_IGNORE_CASE:
					condition = new ContainsIgnoreCaseCompiledCondition(fieldIndex,
							dictionary,
							valueExtractor);
					break;
				case IN:
					// The IN operand depends on whether the field has a dictionary and whether the
					// condition is constant or dynamic.
					condition = compileInCondition(dictionary, base, fieldIndex);
					break;
				default:
					throw new MatchException(null, null);
			}

			return condition;
		} else {
			return compile(transformed, fieldIndexes, format, dictionaries);
		}
	}

	@SuppressWarnings("unchecked")
	private static ICompiledCondition compileInCondition(final IDictionary<Object> dictionary,
			final IBaseCondition base,
			final int fieldIndex) {
		// Without a dictionary, the IN test works on raw field values, taking a constant set from
		// the condition or reading a set from the context by parameter name.
		if (dictionary == null) {
			final IOperand operand;
			if (base.hasConstantOperand()) {
				final IConstantCondition constantCond = (IConstantCondition) base;
				operand = new ObjectConstantSetOperand(constantCond);
			} else {
				final String parameterName = ((IDynamicCondition) base).getParameterName();
				operand = new ObjectDynamicSetOperand(parameterName);
			}
			return new InCompiledCondition(fieldIndex, operand);
		}

		// With a dictionary, the set operand is also given the dictionary, and the
		// dictionary-specific compiled condition is used instead.
		final IDictionarySetOperand dictionaryOperand;
		if (base.hasConstantOperand()) {
			dictionaryOperand = new DictionaryConstantSetOperand((IConstantCondition) base,
					dictionary);
		} else {
			final String parameterName = ((IDynamicCondition) base).getParameterName();
			dictionaryOperand = new DictionaryDynamicSetOperand(parameterName, dictionary);
		}
		return new InDictionaryCompiledCondition(fieldIndex, dictionaryOperand);
	}

	/**
	 * Transform an {@link IBaseCondition} into a new {@link ICondition}, simplifying AND and OR
	 * conditions; other conditions are returned as is.
	 * 
	 * @param original  The {@link IBaseCondition} to transform.
	 * @return The transformed {@link ICondition}.
	 */
	protected static ICondition transform(final IBaseCondition original) {
		// Only AND and OR are rewritten; their simplification recurses into base sub-conditions,
		// so nested AND and OR are simplified too.
		switch (original.getImplementationCode()) {
			case AND:
				return simplifyAndCondition(original);
			case OR:
				return simplifyOrCondition(original);
			default:
				return original;
		}
	}

	/**
	 * Drops FALSE operands and returns TRUE as soon as one operand is TRUE. An OR with no
	 * sub-conditions becomes FALSE, as does one whose sub-conditions were all FALSE.
	 */
	protected static ICondition simplifyOrCondition(final IBaseCondition orCond) {
		assert orCond.getImplementationCode() == ImplementationCode.OR;
		final List<ICondition> subConditions = orCond.getSubConditions();
		if (subConditions.isEmpty()) {
			return BaseConditions.FALSE;
		}
		final List<ICondition> filteredConditions = new ArrayList<>();
		// The TRUE and FALSE tests look at each sub-condition before it is transformed, so a
		// nested AND that simplifies to FALSE is kept as a FALSE child rather than dropped.
		// Example: OR(FALSE, x, y) gives OR(x, y), and OR(x, TRUE) returns TRUE at once and
		// discards x.
		for (final ICondition cond : subConditions) {
			if (cond instanceof IBaseCondition
					&& ((IBaseCondition) cond).getImplementationCode() == ImplementationCode.FALSE) {
				continue;
			} else if (cond instanceof IBaseCondition
					&& ((IBaseCondition) cond).getImplementationCode() == ImplementationCode.TRUE) {
				return BaseConditions.TRUE;
			} else {
				if (cond instanceof IBaseCondition) {
					filteredConditions.add(transform((IBaseCondition) cond));
				} else {
					filteredConditions.add(cond);
				}
			}
		}
		// OR(FALSE, x) collapses to x itself, which may be a custom condition; this is why
		// compileBaseCondition falls back to compile.
		if (filteredConditions.isEmpty()) {
			return BaseConditions.FALSE;
		} else if (filteredConditions.size() == 1) {
			return filteredConditions.get(0);
		} else {
			return BaseConditions.or(filteredConditions);
		}
	}

	/**
	 * Mirror of simplifyOrCondition: TRUE sub-conditions are dropped, a FALSE one makes the whole
	 * result FALSE, an empty AND is TRUE, and a single survivor is returned unwrapped. Example:
	 * AND(TRUE, x) gives x, and AND(x, FALSE) gives FALSE.
	 */
	protected static ICondition simplifyAndCondition(final IBaseCondition andCond) {
		assert andCond.getImplementationCode() == ImplementationCode.AND;
		final List<ICondition> subConditions = andCond.getSubConditions();
		if (subConditions.isEmpty()) {
			return BaseConditions.TRUE;
		}
		final List<ICondition> filteredConditions = new ArrayList<>();
		for (final ICondition cond : andCond.getSubConditions()) {
			if (cond instanceof IBaseCondition
					&& ((IBaseCondition) cond).getImplementationCode() == ImplementationCode.TRUE) {
				continue;
			} else if (cond instanceof IBaseCondition
					&& ((IBaseCondition) cond).getImplementationCode() == ImplementationCode.FALSE) {
				return BaseConditions.FALSE;
			} else {
				if (cond instanceof IBaseCondition) {
					filteredConditions.add(transform((IBaseCondition) cond));
				} else {
					filteredConditions.add(cond);
				}
			}
		}
		if (filteredConditions.isEmpty()) {
			return BaseConditions.TRUE;
		} else if (filteredConditions.size() == 1) {
			return filteredConditions.get(0);
		} else {
			return BaseConditions.and(filteredConditions);
		}
	}

	/**
	 * Sub-conditions are compiled in list order and the array keeps that order, which
	 * AndCompiledConditionInstance follows when it evaluates its children.
	 */
	protected static ICompiledCondition[] compileChildren(final IBaseCondition original,
			final Map<FieldPath, Integer> fieldIndexes,
			final IRecordFormat format,
			final Map<FieldPath, IDictionary<Object>> dictionaries) {
		return original.getSubConditions()
				.stream()
				.map(cond -> compile(cond, fieldIndexes, format, dictionaries))
				.toArray(ICompiledCondition[]::new);
	}

}
