package com.ixdaro.tech.mvcc.api.policy;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochHistory;

/**
 * Decides which epochs an epoch manager releases after each commit.
 */
@FunctionalInterface
public interface IEpochManagementPolicy {

	/**
	 * Called for each history of the epoch manager once an epoch was committed.
	 *
	 * @param history the history
	 * @param committedEpoch the committed epoch
	 */
	void onCommit(IEpochHistory history, IEpoch committedEpoch);

	/** Keeps every epoch until it is released explicitly. */
	IEpochManagementPolicy KEEP_ALL_EPOCHS = (history, epoch) -> {
		// Nothing released
	};

	/**
	 * Keeps only the head of the committed branch: its older epochs are released (a marked epoch
	 * stays readable until unmarked).
	 */
	IEpochManagementPolicy KEEP_LAST_EPOCH = (history, epoch) -> {
		if (history.getBranchNames().contains(epoch.getBranch())) {
			history.releaseEpochs(epoch.getBranch(), node -> node.getEpoch().getId() < epoch.getId());
		}
	};
}
