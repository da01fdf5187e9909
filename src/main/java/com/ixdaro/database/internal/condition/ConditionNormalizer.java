package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.internal.condition.tree.LeafOperation;
import com.ixdaro.database.internal.condition.visitor.AConditionTreeVisitor;
import com.ixdaro.database.internal.condition.visitor.AndConstantLeafNodeNormalizer;
import com.ixdaro.database.internal.condition.visitor.AndDynamicLeafNodeNormalizer;
import com.ixdaro.database.internal.condition.visitor.AndOrderVisitor;
import com.ixdaro.database.internal.condition.visitor.ComplementLawNormalizer;

import java.util.List;

/**
 * Rewrites a condition into a simpler equivalent one, through its {@link ConditionTree} and the
 * normalizing visitors.
 */
public class ConditionNormalizer {

	/**
	 * Normalizes a condition without changing the type of its operands.
	 *
	 * <p>In order: complement law ({@code AND(x, NOT x)} is false, {@code OR(x, NOT x)} is true),
	 * merge of the equal/in leaves of one field under an AND (constant, then dynamic equal and
	 * dynamic in), and ordering of the AND children by their cost.
	 *
	 * @param condition the condition to normalize
	 * @return the normalized condition
	 */
	public ICondition normalizeConditionWithoutTypeCasting(final ICondition condition) {
		final ConditionTree tree = ConditionTreeUtils.createConditionTree(condition);
		final List<AConditionTreeVisitor> visitors = List.of(
				new ComplementLawNormalizer(),
				new AndConstantLeafNodeNormalizer(),
				new AndDynamicLeafNodeNormalizer(LeafOperation.EQUAL),
				new AndDynamicLeafNodeNormalizer(LeafOperation.IN),
				new AndOrderVisitor());
		for (final AConditionTreeVisitor visitor : visitors) {
			visitor.rewrite(tree);
		}
		return ConditionTreeUtils.mapTreeToCondition(tree);
	}
}
