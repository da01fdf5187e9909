package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Node of a {@link ConditionTree} connecting some children with a logical "AND" or "OR" operator.
 *
 */
public class LogicalNode extends ConditionNode {

  /** Children of the current node. */
  private final List<ConditionNode> children = new ArrayList<>();
  /** Substitute children in case of {@link #kill()}. */
  private final List<ConditionNode> substituteChildren = new ArrayList<>();
  /** Indicates if the node has been destroyed. */
  private boolean alive = true;
  /** Operator used to connect the children together. */
  @Getter private final BooleanOperator operator;

  /**
   * Creates a new {@link LogicalNode}.
   *
   * @param parent Parent of the new node.
   * @param operator Operator used to connect the children together.
   * @param children Children of the current node.
   */
  public LogicalNode(
      final LogicalNode parent,
      final BooleanOperator operator,
      final List<ConditionNode> children) {
    // The key is built from the children passed in, before they are copied. Their keys go into a
    // set, so AND(a, b) and AND(b, a, a) get equal keys.
    super(parent, new LogicalNodeKey(children, operator));
    this.operator = operator;
    // Each child is copied with this node as parent, and the copy recurses through the subtree.
    // The caller's nodes are never shared with this node.
    this.children.addAll(
        children.stream().map(newNodeChild -> newNodeChild.spawnCopy(this)).collect(Collectors.toList()));
  }

  /**
   * Replaces a child of the current node.
   *
   * @param oldNode Child to replace.
   * @param newNode Substitute child.
   */
  public void replaceChild(final ConditionNode oldNode, final ConditionNode newNode) {
    // The first child equal to oldNode is overwritten in place, so the child order is kept.
    assert this.children.contains(oldNode) : "Unknown child";
    this.children.set(this.children.indexOf(oldNode), newNode);
  }

  @Override
  public String toString() {
    return this.operator.name();
  }

  @Override
  public LogicalNode spawnCopy(LogicalNode newParent) {
    // This copies the whole subtree, not just this node.
    return new LogicalNode(newParent, this.operator, this.children);
  }

  /**
   * Adds new substitute children to the current node. Those substitutes will be returned whenever
   * the current object would be killed.
   *
   * @param substituteChildren Substitute children to add.
   */
  public void addSubstituteChildren(final List<ConditionNode> substituteChildren) {
    this.substituteChildren.addAll(substituteChildren);
  }

  /** Sets the node as "dead". */
  public void kill() {
    // A node may be killed only once. A second call throws.
    if (!this.alive) {
      throw new IxdaRoRuntimeException("This node has already been killed.");
    }
    this.alive = false;
  }

  @Override
  public List<ConditionNode> getChildren() {
    // Once killed, the node shows the substitute children added by addSubstituteChildren instead
    // of its own.
    if (this.alive) {
      return this.children;
    } else {
      return this.substituteChildren;
    }
  }

  /** Key of a {@link LogicalNode}. */
  @EqualsAndHashCode
  private static final class LogicalNodeKey implements IConditionNodeKey {

    /** Boolean operator used to connect children. */
    private final BooleanOperator operator;
    /** Keys of this node's children. */
    private final Set<IConditionNodeKey> childKeys;

    /**
     * Creates a new {@link LogicalNodeKey}.
     *
     * @param nodeChildren Children of this node.
     * @param operator Operator used to connect the children together.
     */
    private LogicalNodeKey(final List<ConditionNode> nodeChildren, final BooleanOperator operator) {
      // Collecting into a set drops order and duplicate child keys.
      this.childKeys =
          nodeChildren.stream().map(ConditionNode::getNodeKey).collect(Collectors.toSet());
      this.operator = operator;
    }
  }
}
