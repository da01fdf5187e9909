package com.ixdaro.database.internal.condition.tree;

/**
 * Key of a {@link ConditionNode}: two nodes with equal keys describe the same condition.
 */
public interface IConditionNodeKey {
}
