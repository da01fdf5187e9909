package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IBranchInfo;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Snapshot of a branch of a history.
 *
 * @param name the branch name
 * @param parentBranch the parent branch, {@code null} for master
 * @param forkPoint the epoch of the parent the branch forked from, -1 for master
 * @param start the first epoch of the branch
 * @param end the last epoch of the branch
 * @param head the epoch of the head
 */
public record BranchInfo(
		String name, String parentBranch, long forkPoint, long start, long end, long head)
		implements IBranchInfo {

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public long getForkPoint() {
		return this.forkPoint;
	}

	@Override
	public String getParentBranch() {
		return this.parentBranch;
	}

	@Override
	public long getStart() {
		return this.start;
	}

	@Override
	public long getEnd() {
		return this.end;
	}

	@Override
	public long getHead() {
		return this.head;
	}

	/**
	 * @param branches branch infos
	 * @return their names, in order
	 */
	public static Set<String> extractBranchNames(final List<? extends IBranchInfo> branches) {
		final Set<String> names = new LinkedHashSet<>();
		for (final IBranchInfo info : branches) {
			names.add(info.getName());
		}
		return names;
	}

	/**
	 * @param branches branch infos
	 * @return the infos by branch name, in order
	 */
	public static Map<String, IBranchInfo> asMap(final List<? extends IBranchInfo> branches) {
		final Map<String, IBranchInfo> map = new LinkedHashMap<>();
		for (final IBranchInfo info : branches) {
			map.put(info.getName(), info);
		}
		return map;
	}
}
