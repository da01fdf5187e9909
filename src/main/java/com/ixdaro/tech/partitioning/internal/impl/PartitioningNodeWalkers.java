package com.ixdaro.tech.partitioning.internal.impl;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * Walkers of the nodes of a hierarchical partitioning.
 */
public final class PartitioningNodeWalkers {

	private PartitioningNodeWalkers() {
	}

	/**
	 * Walks a tree of nodes.
	 *
	 * @param <T> the type of the result
	 */
	public abstract static class APartitioningNodeWalker<T> {

		/**
		 * @param node a node with fields
		 * @return the result
		 */
		public abstract T walk(PartitioningNode node);

		/**
		 * @param node the node of a single partition
		 * @return the result
		 */
		public abstract T walk(SinglePartitionPartitioningNode node);
	}

	/**
	 * @param root a root node
	 * @return every field of the tree
	 */
	public static TIntSet collectFields(final APartitioningNode root) {
		final TIntSet fields = new TIntHashSet();
		root.accept(new APartitioningNodeWalker<Void>() {
			@Override
			public Void walk(final PartitioningNode node) {
				fields.addAll(node.fields);
				node.children.forEachValue(child -> {
					child.accept(this);
					return true;
				});
				return null;
			}

			@Override
			public Void walk(final SinglePartitionPartitioningNode node) {
				return null;
			}
		});
		return fields;
	}
}
