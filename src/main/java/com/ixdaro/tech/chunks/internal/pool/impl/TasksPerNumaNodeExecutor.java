/*
 * Runs the tasks of an ATasksPerNumaNode on per-node ForkJoinPools chosen by an
 * IThreadPoolSelector, as a counted completer whose pending count rises once for each child it
 * hands to a pool. Without a thread limit, every task becomes its own child completer and is
 * submitted at once. With a limit, one child per node starts at most that many workers, which
 * drain a shared stack of that node's tasks. The selector must be set before execution; the limit
 * and the two callbacks are optional fluent settings.
 */
package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.ConcurrentStack;
import com.ixdaro.tech.numalib.internal.pool.IThreadPoolSelector;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TasksPerNumaNodeExecutor extends CancellableCountedCompleter<Void> {

    private static final Logger LOGGER = Logger.getLogger(TasksPerNumaNodeExecutor.class.getName());
    protected IThreadPoolSelector threadPoolSelector;
    /**
     * A negative value, the default -1, means no limit on concurrent tasks per pool.
     */
    protected int maxThreadsPerPool;
    protected Runnable onCompletion;
    protected Consumer<Throwable> onException;

    private final ATasksPerNumaNode tasks;

    public TasksPerNumaNodeExecutor(CountedCompleter<?> parent, ATasksPerNumaNode tasks) {
        super(parent);
        this.maxThreadsPerPool = -1;
        this.tasks = tasks;
    }

    public static TasksPerNumaNodeExecutor running(ATasksPerNumaNode tasks) {
        return new TasksPerNumaNodeExecutor(null, tasks);
    }

    public TasksPerNumaNodeExecutor setThreadPoolSelector(IThreadPoolSelector threadPoolSelector) {
        this.threadPoolSelector = threadPoolSelector;
        return this;
    }

    public TasksPerNumaNodeExecutor setMaxThreadsPerPool(int maxThreadsPerPool) {
        this.maxThreadsPerPool = maxThreadsPerPool;
        return this;
    }

    public TasksPerNumaNodeExecutor setOnCompletion(Runnable onCompletion) {
        this.onCompletion = onCompletion;
        return this;
    }

    public TasksPerNumaNodeExecutor setOnException(Consumer<Throwable> onException) {
        this.onException = onException;
        return this;
    }

    @Override
    protected void computeSafely() {
        if (this.threadPoolSelector == null) {
            throw new IllegalStateException(
                    "Must set the " + IThreadPoolSelector.class.getSimpleName() + " before executing.");
        }
        this.tasks.forEachNumaNode((numaNode, tasksForPool) -> {
            // The selector maps each node id to the pool that runs all of that node's tasks.
            final ForkJoinPool pool = this.threadPoolSelector.apply(numaNode);
            if (this.maxThreadsPerPool < 0) {
                // execute all tasks at once
                tasksForPool.stream()
                        .map(this::intoCompleter)
                        .forEach(pool::submit);
            } else {
                final CountedCompleter<?> executor = getParallelExecutor(tasksForPool, this.maxThreadsPerPool, pool);
                // The count is raised before submission, so the child's completion always finds a
                // pending unit to consume.
                this.addToPendingCount(1);
                VallarelThreadPool.submitOrFork(pool, executor);
            }
        });
    }

    private CancellableCountedCompleter<Void> intoCompleter(Runnable action) {
        final CancellableCountedCompleter<Void> completer = new CancellableCountedCompleter<Void>(this) {
            @Override
            protected void computeSafely() {
                action.run();
            }
        };
        // Each child is counted as it is created, before pool::submit hands it over, so a fast
        // child cannot complete this parent early.
        this.addToPendingCount(1);
        return completer;
    }

    protected CountedCompleter<?> getParallelExecutor(
            final List<Runnable> tasks,
            final int maxThreadsPerPool,
            final ForkJoinPool pool) {
        return new CancellableCountedCompleter<Void>(this) {
            @Override
            protected void computeSafely() {
                // Every task is wrapped in a TaskHolder on one shared stack before any worker
                // starts, so workers only need to pop.
                final ConcurrentStack<TaskHolder> taskQueue = enqueueTasks();
                // initial submission
                for (int i = 0; i < maxThreadsPerPool; ++i) {
                    TaskHolder holder = taskQueue.pop();
                    if (holder == null) {
                        break;
                    }
                    // Adds one pending unit per worker, matched by the single tryComplete that
                    // each worker calls when it finishes.
                    this.addToPendingCount(1);
                    VallarelThreadPool.submitOrFork(pool, ForkJoinTask.adapt(holder::start));
                }
            }

            private ConcurrentStack<TaskHolder> enqueueTasks() {
                ConcurrentStack<TaskHolder> taskQueue = new ConcurrentStack<>();
                for (Runnable task : tasks) {
                    // Each holder keeps the queue and this completer, so whichever holder starts a
                    // worker can keep popping and signal the right parent.
                    taskQueue.push(new TaskHolder(task, taskQueue, this));
                }
                return taskQueue;
            }
        };
    }

    @Override
    protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
        // Optional hook that runs before the superclass completion handling.
        if (this.onCompletion != null) {
            this.onCompletion.run();
        }
        super.onRegularCompletion(caller);
    }

    @Override
    public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
        // The callback receives the exception before the superclass decides, through its return
        // value, whether the exception propagates further.
        if (this.onException != null) {
            this.onException.accept(ex);
        }
        return super.onExceptionalCompletion(ex, caller);
    }

    protected static class TaskHolder extends ConcurrentStack.ANode<TaskHolder> {
        final ConcurrentStack<TaskHolder> tasks;
        private final CountedCompleter<?> parent;
        final Runnable task;

        protected TaskHolder(
                Runnable task,
                final ConcurrentStack<TaskHolder> taskQueue,
                final CountedCompleter<?> parent) {
            this.task = task;
            this.tasks = taskQueue;
            this.parent = parent;
        }

        /**
         * Runs this holder's task, then keeps popping and running tasks from the shared stack
         * until pop returns null, so one worker serves many tasks.
         */
        protected void start() {
            try {
                TaskHolder taskHolder = this;
                while (taskHolder != null) {
                    try {
                        taskHolder.task.run();
                    } catch (Throwable e) {
                        LOGGER.log(Level.SEVERE,
                                "A task failed with the following exception. Now attempting to execute the remaining tasks.",
                                e);
                    }
                    taskHolder = this.tasks.pop();
                }
            } finally {
                // Placed in finally so the parent is signalled once per worker even if a pop
                // throws.
                this.parent.tryComplete();
            }
        }
    }
}
