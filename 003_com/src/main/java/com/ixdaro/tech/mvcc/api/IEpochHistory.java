package com.ixdaro.tech.mvcc.api;

import com.ixdaro.tech.core.api.collections.IRangeUnion;
import com.ixdaro.tech.mvcc.api.exceptions.AbandonedEpochException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.internal.impl.BranchInfo;

import gnu.trove.set.TLongSet;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Interface for classes responsible for managing an {@link IEpoch epochs} history.
 *
 */
public interface IEpochHistory {

  /**
   * @return the ID of the multi-version objects to which this history relates to.
   */
  String getMultiVersionId();

  /**
   * @return the {@link IRangeUnion range union} of ranges of discarded epochs.
   */
  IRangeUnion getDiscardedRanges();

  /**
   * @return the current {@link IEpoch epoch}.
   */
  long getCurrentEpoch();

  /**
   * @return the epoch of the oldest {@link IEpoch epoch}.
   */
  long getOldestEpoch();

  /**
   * @return the list of {@link IEpoch epochs} that have not been yet released.
   *     <p>Some time may have passed since the last update of a version history so those epochs
   *     might actually have been released since but the history wasn't updated yet. A discarding
   *     operation triggered by a removal which would not update the version history won't have any
   *     effect on the result of this method. To get up to date results, one must call {@link
   *     IVersionHistory#discard()} even if the data has not grown recently.
   */
  TLongSet getNotReleasedEpochs();

  /**
   * @return the list ordered chronologically of epochs that have been marked.
   */
  Set<Long> getMarkedEpochs();

  /**
   * Mark the given {@link IEpoch epoch }.
   *
   * <p>This prevents them from being discarded, even if no longer the {@link
   * IEpochHistory#getOldestEpoch() oldest} version in this history.
   *
   * @param epoch a present or past epoch to mark
   * @throws AbandonedEpochException if the epochId corresponds to an epoch that has been
   *     discarded already.
   */
  void markEpoch(final long epoch) throws AbandonedEpochException;

  /**
   * Removes the given epoch from the set of marked epochs.
   *
   * @param epochId an epoch already marked with {@link IEpochHistory#markEpoch}
   */
  void unmarkEpoch(long epochId);

  /**
   * Mark {@link IEpoch epoch} corresponding to the {@link IEpochHistory#getCurrentEpoch() current
   * epoch}.
   *
   * @return {@link IEpoch epoch} corresponding to the marked {@link IEpochHistory#getCurrentEpoch()
   *     present epoch}
   */
  default IEpoch markHead() {
    // The no-argument form always marks the master branch head, so implementations only need to
    // provide markHead(String). The returned epoch stays protected from discarding until it is
    // passed to unmarkEpoch, as for any epoch given to markEpoch.
    return markHead(IEpoch.MASTER_BRANCH_NAME);
  }

  /**
   * Mark {@link IEpoch epoch} corresponding to the {@link IEpochHistory#getCurrentEpoch() current
   * epoch}.
   *
   * @param branch the name of the branch to mark the head of.
   * @return {@link IEpoch epoch} corresponding to the marked {@link IEpochHistory#getCurrentEpoch()
   *     present epoch}
   */
  IEpoch markHead(String branch) throws UnknownBranchException;

  /**
   * Releases all releasable epochs between the given branch's {@link
   * IVersionHistory#getParentBranch(String) parent} and the branch's head. This method will do
   * nothing when the given branch was already released.
   *
   * @param branch the branch to release
   * @param releasableEpochs the predicate determining which epoch can be released both on the given
   *     branch's and its ancestors'; if the current epoch is not {@link
   *     Predicate#test(Object)}-able, nothing will be actually released.
   * @throws NullPointerException if either argument is {@code null}.
   */
  void releaseEpochs(String branch, Predicate<IHistoryNode> releasableEpochs)
      throws NullPointerException;

  /**
   * Releases all versions from the given startEpoch to the given endEpoch both on the given branch
   * and its ancestors. The eventually non-long start and end epochs will be rounded within the
   * branch epochs range.
   *
   * <p>Note that, on the one hand, end epochs on when the branch was forked from its ancestor
   * <b>are not</b> considered as releasable. To release these last ones, one have to explicitly
   * release all the branch epochs. On the other hand, at least one version will be kept on each
   * branch (often the head version).
   *
   * <p>As this can be the method which can be used to release whole data of an {@link IVersionHistory},
   * particular attention must be given to its implementation in subclasses.
   *
   * @param branch the branch from which epochs should be released
   * @param startEpoch the first epoch to be released
   * @param endEpoch the last epoch to be released
   * @throws NullPointerException if {@code branch} is {@code null}.
   */
  void releaseEpochs(final String branch, final long startEpoch, final long endEpoch)
      throws NullPointerException;

  /**
   * @return an unmodifiable view of all the {@link IBranchInfo branches} that are currently active
   *     and/or kept for history.
   */
  List<? extends IBranchInfo> getBranches();

  /**
   * @return all the currently active and/or historised branch names
   * @see IEpochHistory#getBranches()
   */
  default Set<String> getBranchNames() {
    // Names are taken from getBranches() on each call, so they cover the same active and
    // historised branches and implementations need supply only the branch list.
    return BranchInfo.extractBranchNames(getBranches());
  }

  /**
   * Removes the given branch from the set of active branches.
   *
   * <p>Note that when at least another branch exists, the (only) first child branch of the released
   * branch becomes a child of the former branch parent and master if no other branch is left.
   *
   * @param branch the name of a branch to be released.
   * @throws IllegalArgumentException if trying to release the current master branch.
   */
  void releaseBranch(String branch) throws IllegalArgumentException;

  /**
   * Tries to discard every {@link IHistoryNode nodes of the history} verifying the given
   * predicate. Nothing is done if the current oldest node is not {@link Predicate#test(Object)}-able.
   *
   * <p>Note that nodes which are currently referenced won't be kept. In fact, very few such nodes
   * remain thanks to the references garbage collection.
   *
   * @param discardablePredicate the predicate of discardable nodes
   */
  void forceDiscardEpochs(Predicate<IHistoryNode> discardablePredicate);

  /**
   * Removes previous epochs if they came before the {@link #markEpoch(long) marked} ones others
   * than the {@link IHeadInfo#getVersion() head} version, even if they were not yet fully {@link
   * #releaseEpochs(String, long, long) released}. This method releases no more epochs than {@link
   * #forceDiscardEpochs(Predicate)}.
   */
  void compress();

  /**
   * Unlinks the given history from its underlying storage and dispose all internal structures.
   *
   * <p>Note that this only impacts the history, not all its underlying version and value chunks.
   */
  void close();

}
