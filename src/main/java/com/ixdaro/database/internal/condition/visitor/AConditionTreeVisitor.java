package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.tech.core.internal.graph.impl.ITreeVisitor;
import com.ixdaro.tech.core.internal.tree.UndirectedTreeUtils;

import lombok.Getter;

/**
 * An AConditionTreeVisitor iterates over a {@link ConditionTree}. It accepts {@link ConditionNode} and can modify them
 * in their {@link ConditionTree}.
 * <p>
 * There is two parameters configuring a visitor:
 * <ul>
 *     <li>A {@link GraphVisitType}, its visit strategy.</li>
 *     <li>A {@link TransformationMode}, its transformation strategy.</li>
 * </ul>
 * These can affect how the visitor modifies the tree.
 * <p>
 * Let's consider the tree {@code AND(AND(EQ(1)), AND(EQ(2)))}, and a visitor rewriting an inner {@code AND} to an
 * {@code OR} if its child is an {@code EQ}.
 * <ul>
 *     <li>A {@link GraphVisitType#DFS DFS visit} will find first the first nested {@code AND}, change it to an
 *     {@code OR}, then change the second to an {@code OR}, and end up with {@code AND( OR(EQ(1)), OR(EQ(2)) )}</li>
 *     <li>A {@link GraphVisitType#BFS BFS visit} will find first the the second nested {@code AND}, change it to an
 *     {@code OR}, then change the first to an {@code OR}, and end up with {@code AND( OR(EQ(1)), OR(EQ(2)) )}</li>
 *     <li>A {@link GraphVisitType#FROM_LEAVES FROM_LEAVES visit} will find at once that both inner nodes are modifiable,
 *     and end up with {@code AND( OR(EQ(1)), OR(EQ(2)) )}</li>
 * </ul>
 * <p>
 * Some use-cases for visitors would be:
 * <ul>
 *     <li>{@link GraphVisitType#FROM_LEAVES FROM_LEAVES visit} and {@link TransformationMode#IN_ONE_VISIT IN_ONE_VISIT
 *     transformation} are great if your visitor does not create any tree over tree behaviour.</li>
 *     <li>{@link GraphVisitType#BFS BFS visit} and {@link TransformationMode#RESTART_ON_NODE_MODIFICATION
 *     RESTART_ON_NODE_MODIFICATION transformation} are great if you intend to create a tree out of your tree, and
 *     process it.</li>
 *     <li>Prefer {@link GraphVisitType#DFS DFS visit} when none of the above.</li>
 * </ul>
 *
 * @see ITreeVisitor
 */
public abstract class AConditionTreeVisitor implements ITreeVisitor<ConditionNode, ConditionTree> {

	/**
	 * Describes how a {@link AConditionTreeVisitor} will transform the {@link ConditionTree}.
	 */
	protected enum TransformationMode {
		/**
		 * Performs the modifications while visiting the nodes, in a single visit of the tree. The visit always
		 * continues after a node has been replaced.
		 *
		 * @see #RESTART_ON_NODE_MODIFICATION
		 */
		IN_ONE_VISIT {
			@Override
			void transformTree(ConditionTree tree, AConditionTreeVisitor treeVisitor) {
				// A single walk: replacements are written into the tree as they are found, and the
				// walk goes on.
				treeVisitor.graphVisitType.visitTree(tree, treeVisitor);
			}

			@Override
			boolean visitNode(ConditionNode node, ConditionTree tree, AConditionTreeVisitor treeVisitor) {
				ConditionNode newNode = treeVisitor.visitAndGetNewNode(node, tree);
				if (newNode != null) {
					tree.replaceNode(node, newNode);
					treeVisitor.editedTree = true;
				}
				// Always continue, so several nodes can be replaced during the same walk.
				return true;
			}
		},
		/**
		 * Stop the visit on each {@link ConditionNode} edition, and retry a whole visit until it has no edition before
		 * returning.
		 *
		 * @see #IN_ONE_VISIT
		 */
		RESTART_ON_NODE_MODIFICATION {
			@Override
			void transformTree(ConditionTree tree, AConditionTreeVisitor treeVisitor) {
				// Repeats whole walks until one walk makes no replacement. A visitor that keeps
				// returning a new node for some node never lets this loop end.
				do {
					// Reset before each walk so that only edits made during this walk count.
					treeVisitor.editedTree = false;
					treeVisitor.graphVisitType.visitTree(tree, treeVisitor);
				} while (treeVisitor.isEditedTree());
			}

			@Override
			boolean visitNode(ConditionNode node, ConditionTree tree, AConditionTreeVisitor treeVisitor) {
				ConditionNode newNode = treeVisitor.visitAndGetNewNode(node, tree);
				if (newNode != null) {
					tree.replaceNode(node, newNode);
					treeVisitor.editedTree = true;
					// Stops the current walk right after a replacement, because the tree it was
					// walking has changed shape. The loop in transformTree starts a fresh walk.
					return false;
				} else {
					return true;
				}
			}
		};

		abstract void transformTree(ConditionTree tree, AConditionTreeVisitor treeVisitor);

		abstract boolean visitNode(ConditionNode node, ConditionTree tree, AConditionTreeVisitor treeVisitor);
	}

	/**
	 * Describes how a {@link AConditionTreeVisitor} will walk through the {@link ConditionTree}.
	 *
	 * @see UndirectedTreeUtils#walkFromLeaves(ATree, ITreeVisitor)
	 * @see UndirectedTreeUtils#walkDfs(ATree, ITreeVisitor)
	 * @see UndirectedTreeUtils#walkBfs(ATree, ITreeVisitor)
	 */
	protected enum GraphVisitType {
		DFS {
			@Override
			void visitTree(ConditionTree tree, AConditionTreeVisitor treeVisitor) {
				UndirectedTreeUtils.walkDfs(tree, treeVisitor);
			}
		},
		BFS {
			@Override
			void visitTree(ConditionTree tree, AConditionTreeVisitor treeVisitor) {
				UndirectedTreeUtils.walkBfs(tree, treeVisitor);
			}
		},
		FROM_LEAVES {
			@Override
			void visitTree(ConditionTree tree, AConditionTreeVisitor treeVisitor) {
				UndirectedTreeUtils.walkFromLeaves(tree, treeVisitor);
			}
		};

		abstract void visitTree(ConditionTree tree, AConditionTreeVisitor treeVisitor);
	}

	/**
	 * A boolean indicating if the tree is edited during the search.
	 */
	@Getter
	private boolean editedTree = true;

	/**
	 * The way the tree will be visited.
	 */
	protected GraphVisitType graphVisitType;

	/**
	 * The way the tree will be transformed.
	 */
	protected TransformationMode transformationMode;

	@Override
	public ConditionTree createContext(Object... args) {
		// The first argument must be the ConditionTree. Any other type fails the cast, and an
		// empty argument array throws.
		return (ConditionTree) args[0];
	}

	@Override
	public boolean visit(ConditionNode node, ConditionTree tree) {
		return transformationMode.visitNode(node, tree, this);
	}

	/**
	 * Called by {@link #visit(ConditionNode, ConditionTree)} on each visited node. If the current node must be
	 * normalized returns the new normalized {@link ConditionNode}, otherwise returns {@code null}.
	 */
	protected abstract ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree tree);

	public void rewrite(ConditionTree tree) {
		// Subclass constructors must set both transformationMode and graphVisitType, because both
		// are dereferenced here without a check.
		transformationMode.transformTree(tree, this);
	}
}
