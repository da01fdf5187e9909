package com.ixdaro.database.internal.condition.tree;

import lombok.EqualsAndHashCode;

/**
 * Leaf of a {@link ConditionTree} representing a condition that always returns <code>False</code>.
 *
 */
public class FalseLeafNode extends ALeafNode {

  /**
   * Creates a {@link FalseLeafNode}.
   *
   * @param parent Parent node.
   */
  public FalseLeafNode(final LogicalNode parent) {
    // Every false leaf shares one key, so all false leaves have equal keys whatever their parent.
    super(parent, LeafOperation.FALSE, FalseNodeKey.FALSE_NODE_KEY);
  }

  @Override
  public String toString() {
    return LeafOperation.FALSE.name();
  }

  @Override
  public ConditionNode spawnCopy(final LogicalNode newParent) {
    return new FalseLeafNode(newParent);
  }

  /** Key of a {@link FalseLeafNode}. */
  @EqualsAndHashCode(callSuper = true)
  private static final class FalseNodeKey extends LeafNodeKey {

    /**
     * Single shared key instance. Equality is generated with callSuper, so the LeafNodeKey state
     * also takes part.
     */
    private static final FalseNodeKey FALSE_NODE_KEY = new FalseNodeKey();

    /** Creates a {@link FalseNodeKey}. */
    private FalseNodeKey() {
      super(LeafOperation.FALSE);
    }
  }

  /**
   * Indicates if the current node is a false node.
   *
   * @param node Node to test.
   * @return <code>true</code> if the current node is a false node.
   */
  public static boolean isFalseNode(final ConditionNode node) {
    // The test uses key equality rather than the node's class.
    return node.getNodeKey().equals(FalseNodeKey.FALSE_NODE_KEY);
  }
}
