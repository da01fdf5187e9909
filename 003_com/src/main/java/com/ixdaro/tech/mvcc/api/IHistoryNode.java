package com.ixdaro.tech.mvcc.api;

/**
 * Represents a past, present or future epoch from an {@link IEpochHistory history}. Used for
 * tracking rollbacks, branch info, etc.
 */
public interface IHistoryNode {

  /**
   * @return the epoch of this node
   */
  IEpoch getEpoch();

  /**
   * @return the name of the branch whose modifications are tracked
   * @see com.ixdaro.tech.mvcc.api.IEpoch#MASTER_BRANCH_NAME
   */
  String getBranch();

  /**
   * @return the name of the parent branch from which the branch is derived
   * @see com.ixdaro.tech.mvcc.api.IEpoch#MASTER_BRANCH_NAME
   */
  String getParentBranch();

  /**
   * @return {@code true} if this node is absolutely released, {@code false} if no thread ever
   *     released this epoch
   * @see IEpochHistory#releaseBranch(String)
   */
  boolean isReleased();

  /**
   * @return the UNIX epoch time of releasing if this node has been at least once released, the
   *     current UNIX time otherwise
   */
  long getReleaseTimestamp();

}
