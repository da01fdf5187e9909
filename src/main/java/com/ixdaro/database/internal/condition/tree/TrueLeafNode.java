package com.ixdaro.database.internal.condition.tree;

import lombok.EqualsAndHashCode;

/**
 * Leaf of a {@link ConditionTree} representing a condition that always returns <code>True</code>.
 *
 */
public class TrueLeafNode extends ALeafNode {

  /**
   * Creates a {@link TrueLeafNode}.
   *
   * @param parent Parent node.
   */
  public TrueLeafNode(final LogicalNode parent) {
    // Every true leaf shares one key, so all true leaves have equal keys whatever their parent.
    super(parent, LeafOperation.TRUE, TrueNodeKey.TRUE_NODE_KEY);
  }

  @Override
  public String toString() {
    return LeafOperation.TRUE.name();
  }

  @Override
  public ConditionNode spawnCopy(final LogicalNode newParent) {
    return new TrueLeafNode(newParent);
  }

  /** Key of a {@link TrueLeafNode}. */
  @EqualsAndHashCode(callSuper = true)
  private static final class TrueNodeKey extends LeafNodeKey {

    /**
     * Single shared key instance. Equality is generated with callSuper, so the LeafNodeKey state
     * also takes part.
     */
    private static final TrueNodeKey TRUE_NODE_KEY = new TrueNodeKey();

    /** Creates a {@link TrueNodeKey}. */
    private TrueNodeKey() {
      super(LeafOperation.TRUE);
    }
  }

  /**
   * Indicates if the current node is a true node.
   *
   * @param node Node to test.
   * @return <code>true</code> if the current node is a true node.
   */
  public static boolean isTrueNode(final ConditionNode node) {
    // The test uses key equality rather than the node's class.
    return node.getNodeKey().equals(TrueNodeKey.TRUE_NODE_KEY);
  }
}
