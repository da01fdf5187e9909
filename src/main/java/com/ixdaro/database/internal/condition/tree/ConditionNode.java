package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.tech.core.internal.tree.IUndirectedTree;

import lombok.Getter;

/**
 * Base class to describe a node of the {@link ConditionTree}.
 *
 * <p>To add a new kind of node, inherit from this class.
 *
 */
public abstract class ConditionNode implements IUndirectedTree.INode<ConditionNode> {

  /** Parent node of the current node. */
  private final LogicalNode parent;
  /** Unique identifier of the node. */
  @Getter private final IConditionNodeKey nodeKey;

  /**
   * Creates a {@link ConditionNode}.
   *
   * @param parent Parent node of the current node.
   * @param nodeKey Unique identifier of the node.
   */
  ConditionNode(final LogicalNode parent, final IConditionNodeKey nodeKey) {
    // The parent is fixed once the node is built. Moving a node under another parent means making
    // a copy with spawnCopy, not changing this field.
    this.parent = parent;
    this.nodeKey = nodeKey;
  }

  /**
   * Returns null for a root node. ConditionTreeUtils builds every node with a null parent before
   * it is placed under a LogicalNode.
   */
  @Override
  public LogicalNode getParent() {
    return this.parent;
  }

  /**
   * Spawns a copy of current node.
   *
   * @param newParent Parent of the copied node.
   * @return A copy of current node with new parent.
   */
  public abstract ConditionNode spawnCopy(final LogicalNode newParent);
}
