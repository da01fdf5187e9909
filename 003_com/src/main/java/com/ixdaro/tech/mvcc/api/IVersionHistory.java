package com.ixdaro.tech.mvcc.api;

import com.ixdaro.tech.mvcc.api.exceptions.AbandonedEpochException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;

import java.util.Map;

/**
 * Interface for classes responsible for managing a {@link IVersion version} history.
 * <p>
 * Implementors are supposed to be responsible for removing no longer accessed versions.
 * </p>
 *
 * @param <V> type of the {@link IVersion versions} that this is a history of
 */
public interface IVersionHistory<V extends IVersion> extends IEpochHistory {

    /**
     * @param branch the name of the branch which current {@link IVersion version} should be returned
     * @return the current version over the given branch
     */
    V getHead(String branch) throws UnknownBranchException;

    /**
     * @return the descriptors of the current head versions.
     */
    Map<String, IHeadInfo<V>> getHeads();


    /**
     * @param branch the name of a branch
     * @return the name of the branch listed as parent of the given branch
     */
    String getParentBranch(String branch);

    /**
     * Retrieves the {@link IVersion version} that was at epoch version on branch specified as argument.
     * Note that calling this method does not guarantee that the required version is still stored by the history.
     *
     * @param branch       of the queried {@link IVersion version}
     * @param epochVersion of the queried {@link IVersion version}
     * @return the required {@link IVersion version} if still held, {@code null} otherwise.
     * @throws AbandonedEpochException if the queried version cannot be returned without a deep {@link #compress()}
     */
    V getVersion(String branch, long epochVersion) throws AbandonedEpochException;

    /**
     * Retrieves the current {@link IVersion version} or the most recent that was at epoch version on branch specified as argument.
     * Note that even if such a version is found for the branch, it doesn't mean that it is directly the head version
     * at the specified epoch since it could actually be an ancestor when requesting a recent epoch.
     * Note also that calling this method does not guarantee that the required version is still stored by the history.
     *
     * @param branch of the queried {@link IVersion}
     * @return The required {@link IVersion} if still held, {@code null} otherwise.
     * @throws UnknownEpochException if the queried epoch version lies beyond the present time on the branch specified
     */
    V getVersion(String branch) throws UnknownEpochException;

    /**
     * Retrieves the {@link IVersion version} that was the current version at the specified epoch on the master branch.
     * Note that calling this method does not guarantee that the required version is still stored by the history.
     *
     * @param epochVersion of the queried version
     * @return the required version if still referenced, {@code null} otherwise.
     * @throws UnknownEpochException if the queried version lies beyond the present time
     */
    V getExactVersion(long epochVersion) throws UnknownEpochException;

    /**
     * Retrieves the version of the specified branch that was at the specified time.
     * Note that calling this method does not guarantee that the required version is still stored by the history.
     *
     * @param branch        to get the exact version of
     * @param timeInMillis  the UNIX time of interest in millis
     * @return the required version if still referenced, {@code null} otherwise
     *
     * @throws AbandonedEpochException if the queried version cannot be returned without a deep {@link #compress()}
     * @throws IllegalArgumentException if the queried version lies <b>after</b> the present time
     */
    V getVersionByTime(String branch, long timeInMillis) throws AbandonedEpochException, IllegalArgumentException;

    /**
     * @return the oldest {@link IVersion version} currently kept in the history
     */
    V getOldestVersion();


    /**
     * Performs an operation on all currently referenced versions.
     *
     * @param procedure to perform on all on currently referenced versions
     */
    void forEachVersion(IVersionProcedure<? super V> procedure);

    /**
     * Takes a written version as parameter for extending the history internals.
     * <p>
     * To keep a short recording time, one shouldn't let its implementation scan {@link IVersionHistory}
     * internal references to infer heads etc. Should instead rely on {@link #onCommit} method which uses
     * metadata gathered from the stored versions and epochs.
     *
     * @param written The committed {@link IVersion}.
     */
    void record(V written);

    /**
     * Takes a committed epoch as parameter to update internals like the current epoch, etc.
     * <p>
     * This can thus be overridden similarly to {@link #record} method.
     *
     * @param committed the committed {@link IEpoch}.
     */
    void onCommit(final IEpoch committed);

    /**
     * Cancel the lock made by the last commit.
     * Useful to let epoch be released while nothing is being recorded.
     */
    void discard();

}
