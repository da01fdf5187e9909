package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.numalib.internal.pool.IThreadPoolSelector;

import java.util.List;
import java.util.function.BiConsumer;

/** Tasks grouped by the NUMA node they should run on (-1: any node). */
public abstract class ATasksPerNumaNode {

	/**
	 * Adds the tasks of another group to this one.
	 *
	 * @param defaultNumaNode node given to the tasks of {@code toMerge} that have none
	 * @param toMerge the tasks to add
	 * @return this
	 */
	public abstract ATasksPerNumaNode merge(int defaultNumaNode, ATasksPerNumaNode toMerge);

	/**
	 * Adds the tasks of another group to this one, keeping their nodes.
	 *
	 * @param toMerge the tasks to add
	 * @return this
	 */
	public ATasksPerNumaNode merge(final ATasksPerNumaNode toMerge) {
		return merge(IThreadPoolSelector.WHATEVER_NUMA_NODE, toMerge);
	}

	/**
	 * @param numaNode the node of the task, -1 for any
	 * @param action the task
	 * @return this
	 */
	public abstract ATasksPerNumaNode add(int numaNode, Runnable action);

	/**
	 * @param action a task that may run on any node
	 * @return this
	 */
	public ATasksPerNumaNode add(final Runnable action) {
		return add(IThreadPoolSelector.WHATEVER_NUMA_NODE, action);
	}

	/** @param consumer receives each task with its node */
	public abstract void forEachTask(BiConsumer<Integer, Runnable> consumer);

	/** @param consumer receives each node with its tasks */
	public abstract void forEachNumaNode(BiConsumer<Integer, List<Runnable>> consumer);
}
