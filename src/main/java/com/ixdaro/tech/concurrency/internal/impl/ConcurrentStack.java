package com.ixdaro.tech.concurrency.internal.impl;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stack (Treiber) of intrusive nodes; pushes are lock-free, pops are serialized.
 *
 * @param <T> the node type
 */
public class ConcurrentStack<T extends ConcurrentStack.ANode<T>> {

	private final AtomicReference<T> head = new AtomicReference<>();

	/** @param node the node to push; must not be in a stack */
	public void push(final T node) {
		T current;
		do {
			current = this.head.get();
			node.next = current;
		} while (!this.head.compareAndSet(current, node));
	}

	/** @return the top node, removed, or null if the stack is empty */
	public synchronized T pop() {
		T current;
		T next;
		do {
			current = this.head.get();
			if (current == null) {
				return null;
			}
			next = current.next;
		} while (!this.head.compareAndSet(current, next));
		current.next = null;
		return current;
	}

	/**
	 * Node of a {@link ConcurrentStack}.
	 *
	 * @param <T> the node type
	 */
	public abstract static class ANode<T extends ANode<T>> {
		T next;
	}
}
