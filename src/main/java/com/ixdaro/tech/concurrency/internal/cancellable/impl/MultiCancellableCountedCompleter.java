package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.numalib.internal.pool.IThreadPoolSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;

/**
 * A completer with several parents: when it completes, its completer is notified as usual and
 * every parent added with {@link #addParent} is notified too, in the pool chosen by the selector
 * for the preferred completion pool id when there is one.
 *
 * @param <T> the result type
 */
public abstract class MultiCancellableCountedCompleter<T> extends CancellableCountedCompleter<T> {

	private static final long serialVersionUID = 1L;

	private final transient IThreadPoolSelector poolSelector;

	private final transient List<CountedCompleter<?>> extraParents = Collections.synchronizedList(new ArrayList<>());

	private final transient List<CountedCompleter<?>> children = Collections.synchronizedList(new ArrayList<>());

	/**
	 * @param completer the main parent
	 * @param poolSelector selects the pool where the extra parents are completed, may be null
	 */
	protected MultiCancellableCountedCompleter(final CancellableCountedCompleter<?> completer,
			final IThreadPoolSelector poolSelector) {
		super(completer);
		this.poolSelector = poolSelector;
	}

	/**
	 * Adds a parent notified when this task completes. The caller raises the parent's pending count.
	 *
	 * @param parent the parent
	 */
	public void addParent(final CancellableCountedCompleter<?> parent) {
		this.extraParents.add(parent);
		if (parent instanceof MultiCancellableCountedCompleter<?> multi) {
			multi.children.add(this);
		}
	}

	/** @return the parents: the completer then the added parents */
	public List<CountedCompleter<?>> getParents() {
		final List<CountedCompleter<?>> parents = new ArrayList<>();
		if (getCompleter() != null) {
			parents.add(getCompleter());
		}
		parents.addAll(this.extraParents);
		return parents;
	}

	/** @return the tasks that added this task as parent */
	public List<CountedCompleter<?>> getChildren() {
		return new ArrayList<>(this.children);
	}

	/** Runs after the completion of this task: notifies the extra parents. */
	@Override
	protected boolean autoComplete() {
		final List<CountedCompleter<?>> parents;
		synchronized (this.extraParents) {
			parents = new ArrayList<>(this.extraParents);
		}
		final ForkJoinPool pool = this.poolSelector != null && this.preferredCompletionPoolId >= 0
				? this.poolSelector.apply(this.preferredCompletionPoolId)
				: null;
		for (final CountedCompleter<?> parent : parents) {
			if (pool != null) {
				ConcurrencyUtils.completeInPool(pool, parent);
			} else {
				parent.tryComplete();
			}
		}
		return super.autoComplete();
	}
}
