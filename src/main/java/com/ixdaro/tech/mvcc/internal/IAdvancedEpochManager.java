package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochManager;
import com.ixdaro.tech.mvcc.api.IHasId;
import com.ixdaro.tech.mvcc.api.IVersionHistory;

import java.util.Map;

/**
 * Extension of {@link IEpochManager} that exposes some methods needed for default implementations
 * of {@link IMaterializedTransaction}.
 * 
 */
public interface IAdvancedEpochManager extends IEpochManager {

	/**
	 * Creates a version history.
	 * 
	 * <p>
	 * A version history in state <em>stopped</em> should not be used anymore (i.e. no lock,
	 * publish, etc).
	 * 
	 * @param <V>
	 *            the type of version of the history created
	 * 
	 * @param historyId
	 *            id of the version history created
	 * @param lifecycleHandler
	 *            the handler of the {@link IVersion version} lifecycle events
	 * @return the version history created
	 */
	<V extends ISquashableVersion<V>> IVersionHistory<V> createVersionHistory(IHasId historyId,
			IVersionLifecycleHandler<V> lifecycleHandler);

	/**
	 * Registers or updates a version history.
	 * 
	 * @param history
	 *            the history to add
	 */
	void addOrUpdateVersionHistory(IVersionHistory<?> history);

	/**
	 * Releases a version history. It will be removed from the epoch manager. Locks on it can still
	 * be kept but it is not resolvable in the epoch manager anymore. It will not receive
	 * {@link IVersionHistory#publish(IHasDeltas, IEpoch, Set) publish(...)} from the epoch manager
	 * anymore.
	 * 
	 * An error is raised if the version history was not found or already released.
	 * 
	 * @param historyId
	 *            id of the version history to release
	 */
	void releaseHistory(String historyId);

	/**
	 * Called when a transaction is committed. Commits the version histories of all elements that
	 * were modified
	 * 
	 * @param epoch
	 *            the epoch of the transaction that is being committed
	 */
	void onCommit(IEpoch epoch);

	/**
	 * Starts the epoch manager. Following methods can then be called :
	 * <ul>
	 * <li>{@link #getHistory(String)}</li>
	 * <li>{@link #getHistories()}</li>
	 * <li>{@link #createVersionHistory(IHasId, com.ixdaro.tech.mvcc.api.IEpochManager.IVersionLifecycleHandler)}</li>
	 * <li>{@link #onCommit(IEpoch)}</li>
	 * </ul>
	 */
	void start();

	/**
	 * @return <code>true</code> if started, <code>false</code> otherwise
	 */
	boolean isStarted();

	/**
	 * Stops the epoch manager. Following methods will throw a {@link IllegalStateException}:
	 * <ul>
	 * <li>{@link #createVersionHistory(IHasId, com.ixdaro.tech.mvcc.api.IEpochManager.IVersionLifecycleHandler)}</li>
	 * <li>{@link #onCommit(IEpoch)}</li>
	 * </ul>
	 */
	void stop();

	/**
	 * Redeclared with a map keyed by strings, the same type as the ids taken by releaseHistory.
	 * The start javadoc lists this method among those usable once the manager is started.
	 */
	@Override
	Map<String, ? extends IVersionHistory<?>> getHistories();
}
