package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

/**
 * A {@link CancellableCountedCompleter} that keeps track of its sub-completers.
 *
 * @param <T> the type of the result of the task
 */
public abstract class CancellableCountedCompleterWithChildren<T> extends CancellableCountedCompleter<T> {

	private static final long serialVersionUID = 60106L;
	
	/**
	 * The default logger.
	 */
	private static final Logger LOGGER = TechLoggerConstants.CONCURRENCY_LOGGER;

	/**
	 * The legacy logger, passed along with {@link #LOGGER} to {@link LoggerSwitcher}.
	 */
	@SuppressWarnings("deprecation")
	private static final java.util.logging.Logger OLD_LOGGER = java
		.util.logging.Logger.getLogger(CancellableCountedCompleterWithChildren.class.getName());


	/** Carriage return. */
	public static final String NEWLINE = System.lineSeparator();

	/**
	 * The list of the sub-completers of this completers.<br/>
	 * Can be {@code null}.<br/>
	 * <b>Should never change once initialized.</b>
	 *
	 * @see #getChildren()
	 * @see #CHILDREN_OFFSET
	 */
	protected volatile transient List<CancellableCountedCompleter<?>> children = null;

	protected CancellableCountedCompleterWithChildren(final CountedCompleter<?> greaterCompleter) {
		super(greaterCompleter);
	}

	protected CancellableCountedCompleterWithChildren(final CountedCompleter<?> greaterCompleter, final IInterruptor interruptor) {
		super(greaterCompleter, interruptor);
	}

	protected CancellableCountedCompleterWithChildren(final IInterruptor interruptor) {
		super(interruptor);
	}

	/** Safe initialization of {@link #children} by a compare-and-swap. */
	public List<CancellableCountedCompleter<?>> getOrCreateChildrenList() {
		List<CancellableCountedCompleter<?>> tempChildren;
		// compareAndSwapObject allows us to make sure another thread hasn't built the list just before this one.
		while ((tempChildren = this.children) == null &&
			(!casChildren(this, null, tempChildren = doCreateChildrenList()))) {
			;
		}
		return tempChildren;
	}

	/** Creates the list used to store the children. */
	protected List<CancellableCountedCompleter<?>> doCreateChildrenList() {
		// Synchronized because children can be added from several threads at once.
		return Collections.synchronizedList(new ArrayList<>());
	}

	/** Increments the pending count of this task and adds the child to the list of children. */
	public void addChild(final CancellableCountedCompleter<?> child) {
		if (child == null) {
			throw new NullPointerException("child");
		}
		if (child == this) {
			throw new IllegalStateException("Cannot add self as child: " + this);
		}
		//noinspection ConstantConditions
		if (this.children == null) {//IntelliJ warning is wrong, it can be null
			this.children = getOrCreateChildrenList();
		}
		this.children.add(child);
		// The pending count follows the number of added children; removeChild undoes both steps.
		incrementCountAfterAddingChild();
	}

	/**
	 * Increments the pending count of {@code parent} and adds {@code child} to its list of children if the former is a {@link CancellableCountedCompleterWithChildren}
	 * and the later a {@link CancellableCountedCompleter}.<br/>
	 * Otherwise, only increments the pending count of {@code parent}.
	 *
	 * @param parent parent of the new child
	 * @param child new child
	 */
	public static void addChild(final CountedCompleter<?> parent, final CountedCompleter<?> child) {
		if (parent instanceof CancellableCountedCompleterWithChildren && child instanceof CancellableCountedCompleter) {
			((CancellableCountedCompleterWithChildren)parent).addChild((CancellableCountedCompleter<?>)child);
		} else {
			// Parents that do not track children only get the count increment, so the child must
			// still complete them through tryComplete.
			parent.addToPendingCount(1);
		}
	}

	/** Procedure when {@code child} is added to the list of children. Can be overridden by subclasses. */
	protected void incrementCountAfterAddingChild() {
		addToPendingCount(1);
	}

	/**
	 * Removes the {@code child} from the list of children and calls
	 * {@link #decrementCountAfterRemovingChild()} if {@code child} was part of it. Otherwise, throws an {@link IllegalStateException}.
	 */
	public void removeChild(final CancellableCountedCompleter<?> child) throws IllegalStateException {
		// A child removed once is no longer in the list, so removing it again throws.
		if (this.children != null && this.children.remove(child)) {
			decrementCountAfterRemovingChild();
		} else {
			throw new IllegalStateException("The given child had never been added: " + child);
		}
	}

	/**
	 * Procedure called when the pending count of this is decremented.
	 * Decrements {@link #getPendingCount() this}'s pending count unless the latter is zero.
	 */
	protected void decrementCountAfterRemovingChild() {
		// Throws instead of leaving the count at zero silently when more children are removed than
		// were added.
		safeDecrementPendingCountUnlessZero(this);
	}

	/**
	 * Adds this to the list of children of {@code parent} if the latter is a {@link CancellableCountedCompleterWithChildren}.<br/>
	 * Otherwise, increments {@link #getPendingCount() parent}'s pending count by one.
	 *
	 * @param parent new parent
	 */
	protected void addAsParentChild(final CountedCompleter<?> parent) {
		if (parent instanceof CancellableCountedCompleterWithChildren) {
			((CancellableCountedCompleterWithChildren)parent).addChild(this);
		} else {
			parent.addToPendingCount(1);
		}
	}

	/**
	 * @return the list of the children of this completer, or an empty list if there is none
	 */
	public List<CancellableCountedCompleter<?>> getChildren() {
		return this.children != null ? this.children : Collections.emptyList();
	}

	/**
	 * Position of the {@link #children} field reference inside instances of {@link CancellableCountedCompleterWithChildren}.
	 * Used with {@link #casChildren(CancellableCountedCompleterWithChildren, List, List)}}.
	 */
	private static final long CHILDREN_OFFSET = UnsafeUtil.getFieldOffset(
		CancellableCountedCompleterWithChildren.class,
		"children");

	/**
	 * Attempts to set the field {@link #children} to the provided {@code updated} value,
	 * iff the field is holding the {@code expected} value.
	 * This is all done as a {@link UnsafeUtil#compareAndSwapObject(Object, long, Object, Object) unsafe operation}.
	 *
	 * @param caller {@link CancellableCountedCompleterWithChildren} whose {@link #children} field needs update.
	 * @param expected {@link #children} expected
	 * @param updated {@link #children} updated
	 *
	 * @return {@code true} if field modification was successful; {@code false} otherwise
	 *
	 * @see UnsafeUtil#compareAndSwapObject(Object, long, Object, Object)
	 */
	protected static boolean casChildren(
		CancellableCountedCompleterWithChildren<?> caller,
		List<CancellableCountedCompleter<?>> expected,
		List<CancellableCountedCompleter<?>> updated) {
		// The field is a plain volatile reference, so the atomic update goes through its offset.
		return UnsafeUtil.compareAndSwapObject(caller, CHILDREN_OFFSET, expected, updated);
	}

	/**
	 * Determines if this completer has completed its work.
	 * By default, this is the case when it is done.

	 * @return true if it has completed all of its work and its result can be retrieved.
	 */
	public boolean hasCompletedWork() {
		return isDone();
	}

	/**
	 * Prints the tree of the current pending tasks.
	 *
	 * @see #visitCompletersRecursively(CompleterVisitor)
	 */
	public String printPendingCompleters() {
		final PrinterVisitor consumer = new PrinterVisitor();
		visitCompletersRecursively(consumer);
		consumer.completeVisit();
		return consumer.getOuput();
	}

	/**
	 * Visits recursively all children of this completer.
	 * The {@code visitor} is reused and called each step with the completer which is currently
	 * being visited, its id and its level in the tree of completers; it returns the children to visit next.
	 */
	public void visitCompletersRecursively(final CompleterVisitor visitor) {
		// Depth-first traversal using the deque as a stack.
		final Deque<Object> deque = new ArrayDeque<>();
		deque.add(this);
		final Map<CountedCompleter<?>, Integer> visited = new HashMap<>();
		final Object depthMarker = new Object();
		int depth = 0;
		Object item;
		while ((item = deque.poll()) != null) {
			if (item == depthMarker) {
				depth--;
				continue;
			}
			final CancellableCountedCompleterWithChildren<?> completer
				= (CancellableCountedCompleterWithChildren<?>)item;
			final int visitedSize = visited.size();
			// IDs follow first-visit order: 0 for this completer, 1 for the next new one. A
			// completer reached again through another parent keeps its ID and goes to
			// visitSeenChild, whose null or empty result stops the descent and so prevents endless
			// loops on cycles.
			final int completerId = visited.computeIfAbsent(completer, k -> visitedSize);
			final Collection<CancellableCountedCompleterWithChildren<?>> childrenList;
			if (completerId == visitedSize) {
				childrenList = visitor.visitNewChild(completer, completerId, depth);
			} else {
				childrenList = visitor.visitSeenChild(completer, completerId, depth);
			}
			if (childrenList != null && !childrenList.isEmpty()) {
				// The marker is pushed under the children, so it is polled only after their whole
				// subtrees, restoring the depth. Example: root at depth 0 pushes marker, A, B; B
				// and A are visited at depth 1, then the marker brings depth back to 0.
				deque.addFirst(depthMarker);
				depth++;
				// addFirst reverses the order, so children are visited from last to first.
				childrenList.forEach(deque::addFirst);
			}
		}
	}

	public static StringBuilder indent(final StringBuilder sb, final int indentation) {
		// A negative indentation adds nothing.
		sb.append("\t".repeat(Math.max(0, indentation)));
		return sb;
	}

	public static void safeDecrementPendingCountUnlessZero(final CountedCompleter<?> completer) throws IxdaRoRuntimeException {
		// decrementPendingCountUnlessZero returns the count before the call, so 0 means nothing
		// was decremented.
		if (completer.decrementPendingCountUnlessZero() == 0) {
			throw new IxdaRoRuntimeException("Could not decrement the pending count of " + completer + " since it is already zero.");
		}
	}

	/** Simply displays {@link #getPendingCount()} of this completer and its {@code exception}. */
	protected void describe(final StringBuilder sb, final int indent) {
		indent(sb, indent + 1).append("Pending count=").append(getPendingCount()).append(NEWLINE);
		final ExceptionInterruptor interruptor = this.interruptor;
		if (interruptor != null && interruptor.isInterrupted()) {
			indent(sb, indent + 1).append("Exception=").append(interruptor.getException().getMessage()).append(NEWLINE);
		}
	}

	/**
	 * Collects the direct children tasks that have not completed their work, returning them.
	 *
	 * @return a collection containing the uncompleted children tasks.
	 */
	public Collection<CancellableCountedCompleterWithChildren<?>> getActiveChildren() {
		final Collection<CancellableCountedCompleterWithChildren<?>> activeChildren = new ArrayList<>();
		if (children != null) {
			synchronized (children) {
			for (final CancellableCountedCompleter<?> child : children) {
				if (child instanceof CancellableCountedCompleterWithChildren) {
					final CancellableCountedCompleterWithChildren<?> childCompleter = (CancellableCountedCompleterWithChildren<?>)child;
					if (!childCompleter.hasCompletedWork()) {
						activeChildren.add(childCompleter);
					}
				} else {
					// Children that do not track their own children are logged and left out of the
					// result.
					LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> this + " has a non-CancellableCountedCompleterWithChildren subtask : " + child);
				}
			}
			}
			return activeChildren;
		}
		return Collections.emptyList();
	}

}
