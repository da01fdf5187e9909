/*
 * Exercises condition normalization: merging leaves on one field, detecting contradictions and
 * tautologies, ordering leaves by cost, and refusing malformed comparisons. Most tests pass a
 * condition built with BaseConditions through normalizeConditionWithoutTypeCasting and compare the
 * result with an expected condition or with the TRUE or FALSE constants. Type alignment is tested
 * apart from this. It builds a ConditionTree, rewrites it with TypeAlignmentVisitor against a
 * one-table schema, and maps it back to a condition.
 */
package com.ixdaro.database.internal.condition;

import static com.ixdaro.database.api.conditions.BaseConditions.and;
import static com.ixdaro.database.api.conditions.BaseConditions.equal;
import static com.ixdaro.database.api.conditions.BaseConditions.greaterOrEqual;
import static com.ixdaro.database.api.conditions.BaseConditions.in;
import static com.ixdaro.database.api.conditions.BaseConditions.isNull;
import static com.ixdaro.database.api.conditions.BaseConditions.lessOrEqual;
import static com.ixdaro.database.api.conditions.BaseConditions.not;
import static com.ixdaro.database.api.conditions.BaseConditions.or;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.internal.condition.visitor.TypeAlignmentVisitor;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConditionNormalizerTest {

	private static final FieldPath A = FieldPath.of("a");
	private static final FieldPath B = FieldPath.of("b");

	/**
	 * JUnit creates a new test instance for each test method, so every test gets its own
	 * normalizer.
	 */
	private final ConditionNormalizer normalizer = new ConditionNormalizer();

	@Test
	void mergesEqualAndInOnOneFieldAndPutsCheapLeavesFirst() {
		// The range on b is costlier than an equality, so the merged equality on a comes first.
		final ICondition condition = and(lessOrEqual(B, 9), and(in(A, 1, 2), equal(A, 1)));
		// in(A, 1, 2) and equal(A, 1) intersect to {1}, giving equal(A, 1). The nested and is
		// flattened, so the result has just two leaves.
		assertEquals(and(equal(A, 1), lessOrEqual(B, 9)), this.normalizer.normalizeConditionWithoutTypeCasting(condition));
	}

	@Test
	void disjointValuesOfOneFieldGiveFalse() {
		// a = 1 and a in {2, 3} share no value, so the whole conjunction is false whatever b is.
		final ICondition condition = and(equal(A, 1), in(A, 2, 3), greaterOrEqual(B, 0));
		assertTrue(BaseConditions.isFalseCondition(this.normalizer.normalizeConditionWithoutTypeCasting(condition)));
	}

	@Test
	void nullCheckOrItsNegationIsTrue() {
		// Every row has a that is either null or not null, so the disjunction covers all rows.
		final ICondition condition = or(isNull(A), not(isNull(A)));
		assertTrue(BaseConditions.isTrueCondition(this.normalizer.normalizeConditionWithoutTypeCasting(condition)));
	}

	@Test
	void nullCheckKeepsTheNullOfAnIn() {
		// a in {null, 2} combined with a is null leaves only the null value, which comes back as
		// isNull(A).
		assertEquals(isNull(A), this.normalizer.normalizeConditionWithoutTypeCasting(and(in(A, null, 2), isNull(A))));
	}

	@Test
	void operandsAreAlignedOnTheFieldTypes() {
		// A single field a of type LONG is enough for TypeAlignmentVisitor to resolve A's type in
		// table t.
		final IDataTableField longField = new IDataTableField() {
			@Override
			public String getName() {
				return "a";
			}

			@Override
			public IFieldType getType() {
				return StandardTypes.LONG;
			}
		};
		final IDatabaseSchema schema = new IDatabaseSchema() {
			@Override
			public Collection<? extends IDataTable> getTables() {
				return List.of(new IDataTable() {
					@Override
					public String getName() {
						return "t";
					}

					@Override
					public List<String> getKeyFieldNames() {
						return List.of();
					}

					@Override
					public List<? extends IDataTableField> getFields() {
						return List.of(longField);
					}
				});
			}

			@Override
			public Collection<? extends ITableJoin> getJoins() {
				return List.of();
			}

			@Override
			public DatabaseId getDatabaseId() {
				return DatabaseId.create("test");
			}

			@Override
			public boolean hasExternalTable() {
				return false;
			}
		};
		// The visitor rewrites the tree in place, so the same tree is mapped back afterwards. The
		// int operands 1, 2 and 0 become the longs 1L, 2L and 0L.
		final ConditionTree tree = ConditionTreeUtils.createConditionTree(and(in(A, 1, 2), greaterOrEqual(A, 0)));
		new TypeAlignmentVisitor(schema, "t").rewrite(tree);
		assertEquals(and(in(A, 1L, 2L), greaterOrEqual(A, 0L)), ConditionTreeUtils.mapTreeToCondition(tree));
		// A string operand cannot be aligned to the LONG field, so rewriting this tree throws.
		final ConditionTree wrong = ConditionTreeUtils.createConditionTree(equal(A, "x"));
		assertThrows(IllegalArgumentException.class, () -> new TypeAlignmentVisitor(schema, "t").rewrite(wrong));
	}

	@Test
	void comparisonWithSubConditionsIsRefused() {
		// This EQ comparison on A also carries equal(B, 1) as a sub-condition, which a comparison
		// leaf may not have, so normalization throws.
		final ICondition broken = new ConstantCondition(List.of(A), new ICondition[] {equal(B, 1)}, 1, ImplementationCode.EQ);
		assertThrows(IllegalArgumentException.class, () -> this.normalizer.normalizeConditionWithoutTypeCasting(broken));
	}
}
