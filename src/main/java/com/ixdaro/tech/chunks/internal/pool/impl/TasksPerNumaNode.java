/*
 * Collects runnables grouped by NUMA node id in a hash map of lists and keeps the order in which
 * tasks were added within each node. The order across nodes follows the hash map and is not fixed.
 */
package com.ixdaro.tech.chunks.internal.pool.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class TasksPerNumaNode extends ATasksPerNumaNode{

    protected final Map<Integer, List<Runnable>> tasks;
    public TasksPerNumaNode() {
        this.tasks = new HashMap<>();
    }

    public static TasksPerNumaNode empty() {
        return new TasksPerNumaNode();
    }


    @Override
    public TasksPerNumaNode merge(int defaultNumaNode, ATasksPerNumaNode toMerge) {
        // Copies the tasks of toMerge into this instance. For example, with default node 2, the
        // tasks {-1:[a], 0:[b]} end up with a under node 2 and b under node 0.
        toMerge.forEachTask((nodeToMerge, taskToMerge) -> {
            // -1 means no NUMA node: the task goes to the default one
            final int numaNode = nodeToMerge == -1
                    ? defaultNumaNode
                    : nodeToMerge ;
            add(numaNode, taskToMerge);
        });
        return this;
    }

    @Override
    public TasksPerNumaNode add(int numaNode, Runnable action) {
        // A node's list is created on its first add, so every key holds at least one task.
        this.tasks.computeIfAbsent(numaNode, k -> new ArrayList<>()).add(action);
        return this;
    }

    @Override
    public void forEachTask(BiConsumer<Integer, Runnable> consumer) {
        this.tasks.forEach((node, tasksPerNode) -> tasksPerNode.forEach(task -> consumer.accept(node, task)));
    }

    @Override
    public void forEachNumaNode(BiConsumer<Integer, List<Runnable>> consumer) {
        this.tasks.forEach(consumer);
    }
}
