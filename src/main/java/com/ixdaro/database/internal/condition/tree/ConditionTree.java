package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.tech.core.internal.tree.IUndirectedTree;
import com.ixdaro.tech.core.internal.tree.UndirectedTreeUtils;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Tree representation of a condition meant to reduce the condition.
 *
 * <p>To add a new kind of node, it should inherit from the class {@link ConditionNode}.
 *
 */
@AllArgsConstructor
public class ConditionTree implements IUndirectedTree<ConditionNode> {

  /** Root of the tree. */
  @Getter private ConditionNode root;

  @Override
  public void replaceNode(
      final ConditionNode oldNode,
      final ConditionNode newNode) {
    // The new node must already be built under the same parent as the old one. This is only
    // checked when assertions are enabled.
    assert oldNode.getParent() == newNode.getParent();

    // A null parent means the old node is the root, so the root field is swapped instead of a
    // child slot.
    if (null == newNode.getParent()) {
      assert this.root == oldNode;
      this.root = newNode;
    } else {
      oldNode.getParent().replaceChild(oldNode, newNode);
    }

    // Leaves have no children to hand over, so nothing else is needed.
    if (!(oldNode instanceof LogicalNode)) {
      return;
    }

    final LogicalNode oldLogicalNode = (LogicalNode) oldNode;
    // After kill, getChildren on the old node returns the new node's children. Code still holding
    // the old node then walks the replacement's subtree.
    oldLogicalNode.addSubstituteChildren(newNode.getChildren());
    oldLogicalNode.kill();
  }


  @Override
  public String toString() {
    return UndirectedTreeUtils.getStringRepresentation(this);
  }
}
