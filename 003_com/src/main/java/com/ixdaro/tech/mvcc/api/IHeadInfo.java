package com.ixdaro.tech.mvcc.api;

/**
 * Descriptor of a head, associated to a {@link IVersionHistory} at a given {@link
 * IEpochHistory#getCurrentEpoch() epoch}.
 *
 * @param <V> Type of the versions that information relates to.
 */
public interface IHeadInfo<V extends IVersion> {

  /**
   * @return the current version, itself.
   */
  V getVersion();

  /**
   * @return the current branch on which the version is modified.
   */
  String getBranch();

  /**
   * @return the parent branch of any branch but the master, which has no parent.
   */
  String getParentBranch();
}
