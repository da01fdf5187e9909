package com.ixdaro.tech.concurrency.internal;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Helpers to run fork/join tasks in a given pool and to handle locks and executors. */
public final class ConcurrencyUtils {

	private ConcurrencyUtils() {
	}

	/**
	 * @param pool a pool
	 * @return true if the current thread is a worker of this pool
	 */
	public static boolean inPool(final ForkJoinPool pool) {
		return Thread.currentThread() instanceof ForkJoinWorkerThread worker && worker.getPool() == pool;
	}

	/**
	 * Runs a task in the pool: in the current thread when it is a worker of the pool, else
	 * submitted to the pool.
	 *
	 * @param pool the pool
	 * @param task the task
	 */
	public static void runInPool(final ForkJoinPool pool, final CountedCompleter<?> task) {
		if (inPool(pool)) {
			task.compute();
		} else {
			pool.execute(task);
		}
	}

	/**
	 * Starts a task in the pool: forked when the current thread is a worker of the pool, else
	 * submitted.
	 *
	 * @param pool the pool
	 * @param task the task
	 */
	public static void submitInPool(final ForkJoinPool pool, final ForkJoinTask<?> task) {
		if (inPool(pool)) {
			task.fork();
		} else {
			pool.execute(task);
		}
	}

	/**
	 * Calls {@link CountedCompleter#tryComplete()} on the task from a worker of the pool, so that
	 * the completion work of the task and its parents runs in that pool.
	 *
	 * @param pool the pool
	 * @param task the task
	 */
	public static void completeInPool(final ForkJoinPool pool, final CountedCompleter<?> task) {
		if (inPool(pool)) {
			task.tryComplete();
		} else {
			pool.execute(task::tryComplete);
		}
	}

	/**
	 * Forks all the tasks; outside a fork/join pool, they go to the common pool.
	 *
	 * @param tasks the tasks
	 */
	public static void forkAll(final Collection<? extends ForkJoinTask<?>> tasks) {
		for (final ForkJoinTask<?> task : tasks) {
			task.fork();
		}
	}

	/**
	 * Forks all the tasks but the last, which runs in the current thread when it is a fork/join
	 * worker (saving a hand-over); outside a pool all are forked.
	 *
	 * @param tasks the tasks
	 */
	public static void smartForkAll(final List<? extends ForkJoinTask<?>> tasks) {
		if (tasks.isEmpty()) {
			return;
		}
		final int last = tasks.size() - 1;
		for (int i = 0; i < last; i++) {
			tasks.get(i).fork();
		}
		final ForkJoinTask<?> lastTask = tasks.get(last);
		if (ForkJoinTask.inForkJoinPool() && lastTask instanceof CountedCompleter<?> completer) {
			completer.compute();
		} else {
			lastTask.fork();
		}
	}

	/**
	 * Runs all the tasks and waits for all of them, even when some fail; the first failure is then
	 * rethrown.
	 *
	 * @param tasks the tasks
	 */
	public static void safeInvokeAll(final Collection<? extends CountedCompleter<?>> tasks) {
		forkAll(tasks);
		Throwable failure = null;
		for (final CountedCompleter<?> task : tasks) {
			task.quietlyJoin();
			if (failure == null && task.isCompletedAbnormally()) {
				failure = task.getException();
			}
		}
		if (failure instanceof RuntimeException runtime) {
			throw runtime;
		} else if (failure instanceof Error error) {
			throw error;
		} else if (failure != null) {
			throw new IllegalStateException(failure);
		}
	}

	/**
	 * Locks all the locks in the list order; if one cannot be taken, the ones taken are released.
	 *
	 * @param locks the locks
	 */
	public static void acquireLocks(final List<Lock> locks) {
		final List<Lock> taken = new ArrayList<>(locks.size());
		try {
			for (final Lock lock : locks) {
				lock.lock();
				taken.add(lock);
			}
		} catch (final RuntimeException | Error e) {
			releaseLocks(taken);
			throw e;
		}
	}

	/**
	 * Unlocks all the locks in reverse order.
	 *
	 * @param locks the locks
	 */
	public static void releaseLocks(final List<Lock> locks) {
		for (int i = locks.size() - 1; i >= 0; i--) {
			locks.get(i).unlock();
		}
	}

	/**
	 * Shuts the executors down, waiting at most the given time for each, then forces them.
	 *
	 * @param timeout the time to wait for each executor
	 * @param unit its unit
	 * @param executors the executors
	 */
	public static void stopExecutors(final long timeout, final TimeUnit unit, final ExecutorService... executors) {
		for (final ExecutorService executor : executors) {
			executor.shutdown();
		}
		for (final ExecutorService executor : executors) {
			try {
				if (!executor.awaitTermination(timeout, unit)) {
					executor.shutdownNow();
				}
			} catch (final InterruptedException e) {
				executor.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Prepares a task whose result a thread outside the pool can wait for: the task is created
	 * with a parent completer that completes the result future.
	 *
	 * @param taskFactory creates the task from its parent
	 * @param errorFactory turns a failure of the task into the exception of the future
	 * @param <R> the result type
	 * @param <T> the task type
	 * @return the holder of the task (to run) and of its result
	 */
	public static <R, T extends CountedCompleter<R>> BlockingQueryHolder<R, T> createBlockingTask(
			final Function<CountedCompleter<?>, T> taskFactory,
			final BiFunction<T, Throwable, ? extends Throwable> errorFactory) {
		return new BlockingQueryHolder<>(taskFactory, errorFactory);
	}

	/**
	 * Task and result future prepared by {@link #createBlockingTask}.
	 *
	 * @param <R> the result type
	 * @param <T> the task type
	 */
	public static final class BlockingQueryHolder<R, T extends CountedCompleter<R>> {

		private final CompletableFuture<R> result = new CompletableFuture<>();
		private final T queryTask;

		BlockingQueryHolder(final Function<CountedCompleter<?>, T> taskFactory,
				final BiFunction<T, Throwable, ? extends Throwable> errorFactory) {
			final ResultCompleter parent = new ResultCompleter(errorFactory);
			this.queryTask = taskFactory.apply(parent);
		}

		/** @return the task to run */
		public T getQueryTask() {
			return this.queryTask;
		}

		/** @return the future completed with the result of the task, or its failure */
		public CompletableFuture<R> getResult() {
			return this.result;
		}

		/** Parent of the task, completing the future. */
		private final class ResultCompleter extends CancellableCountedCompleter<Void> {
			private static final long serialVersionUID = 1L;

			private final transient BiFunction<T, Throwable, ? extends Throwable> errorFactory;

			ResultCompleter(final BiFunction<T, Throwable, ? extends Throwable> errorFactory) {
				super((CountedCompleter<?>) null);
				this.errorFactory = errorFactory;
			}

			@Override
			protected void computeSafely() {
				// Never run: the task completes this completer.
			}

			@Override
			protected void onRegularCompletion(final CountedCompleter<?> caller) {
				BlockingQueryHolder.this.result.complete(BlockingQueryHolder.this.queryTask.getRawResult());
			}

			@Override
			public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
				BlockingQueryHolder.this.result.completeExceptionally(
						this.errorFactory.apply(BlockingQueryHolder.this.queryTask, ex));
				return super.onExceptionalCompletion(ex, caller);
			}
		}
	}
}
