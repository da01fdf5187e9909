package com.ixdaro.database.datastore.private_.record.flatten.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.internal.structure.impl.DatastoreStructureUtil;
import com.ixdaro.database.datastore.private_.query.ISelectedStore;
import com.ixdaro.database.datastore.private_.query.impl.SelectedStore;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.database.datastore.private_.query.plan.impl.TreeStoreNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.internal.graph.IDirectedGraphVisitor;
import com.ixdaro.tech.core.internal.graph.ITree;
import com.ixdaro.tech.core.internal.graph.impl.DirectedGraphVisitOrganizer;
import com.ixdaro.tech.core.internal.graph.impl.Tree;
import com.ixdaro.tech.core.internal.graph.impl.VisitException;

import gnu.trove.list.TIntList;
import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Implementation of {@link IDirectedGraphVisitor} used to flatten several
 * stores. It will create the instructions used by {@link RecordFlattener}.
 * 
 *
 */
public class FlattenInstructionCreator implements IDirectedGraphVisitor<ITreeStoreNode, ISelectedStore> {

	/**
	 * Helper interface for the tree structure used by
	 * {@link FlattenInstructionCreator}.
	 * 
	 *
	 */
	protected interface ISelectionTree extends ITree<ITreeStoreNode, ISelectedStore, IReferenceMetadata> {
	}

	/**
	 * Simple implementation of {@link ISelectionTree}.
	 * 
	 *
	 */
	protected static class SelectionTree extends Tree<ITreeStoreNode, ISelectedStore, IReferenceMetadata> implements ISelectionTree {

		/**
		 * Serial version UID.
		 */
		private static final long serialVersionUID = 50800L;

		/**
		 * Constructor.
		 * 
		 * @param rootKey key for root
		 * @param rootValue value for root
		 */
		public SelectionTree(final ITreeStoreNode rootKey, final ISelectedStore rootValue) {
			super(rootKey, rootValue);
		}
	}

	/**
	 * Creates the instructions that a {@link RecordFlattener} would use to
	 * flatten the given {@link IStoreMetadata}.
	 * 
	 * @param baseStoreMetadata store
	 * @param selectedFields list of selected field to flatten the store on
	 * @return instructions
	 */
	public static int[] createInstructions(
			final IStoreMetadata baseStoreMetadata,
			final List<AliasedField> selectedFields) {

		final ISelectionTree tree = createSelectionTree(baseStoreMetadata, selectedFields);
		final DirectedGraphVisitOrganizer dgvo = new DirectedGraphVisitOrganizer();
		final FlattenInstructionCreator instructionCreator = new FlattenInstructionCreator(tree);
		try {
			// Children are visited in ascending node id, which is the order their paths first
			// appear in selectedFields. The instruction stream depends on this order.
			dgvo.acceptDepthFirst(tree, instructionCreator, VisitDirection.DIRECT, Comparator.comparingLong(ITreeStoreNode::id));
		} catch (final VisitException e) {
			// The visitor never throws VisitException. The assert flags this when assertions are
			// enabled, and otherwise it is wrapped.
			assert false;
			throw new IxdaRoRuntimeException("No exception should be thrown here.", e);
		}
		return instructionCreator.getInstructions();
	}

	/**
	 * Creates the instructions that a {@link RecordFlattener} would use to
	 * flatten the given {@link IStoreMetadata}. But it will create two sets of
	 * instructions, ones to create the flattening and the other one to first flattens
	 * the given {@code fieldsToFlattenFirst} so it can be re-used.
	 * 
	 * @param baseStoreMetadata store
	 * @param selectedFields list of selected fields
	 * @param fieldsToFlattenFirst first fields to flatten
	 * @return a pair of instruction, the first one will flatten the first fields so they can be reused.
	 * The second pair is a list of instructions that will flatten the remaining fields
	 */
	public static IPair<int[], int[]> createTwoStepsInstructions(
			final IStoreMetadata baseStoreMetadata,
			final List<AliasedField> selectedFields,
			final TIntSet fieldsToFlattenFirst) {

		final ISelectionTree tree = createSelectionTree(baseStoreMetadata, selectedFields);
		final TwoStepsFlattenInstructionCreator instructionCreator = new TwoStepsFlattenInstructionCreator(tree, fieldsToFlattenFirst);

		final DirectedGraphVisitOrganizer dgvo = new DirectedGraphVisitOrganizer();
		try {
			// This uses the same id ordering as createInstructions, so both instruction sets walk
			// the tree in the same order.
			dgvo.acceptDepthFirst(tree, instructionCreator, VisitDirection.DIRECT, (o1, o2) -> Long.compare(o1.id(), o2.id()));
		} catch (final VisitException e) {
			throw new IxdaRoRuntimeException("No exception should be thrown here.", e);
		}

		return instructionCreator.getInstructionPair();
	}

	/**
	 * Creates the {@link ISelectionTree}, i.e. an object representing which
	 * fields will be flattened and the path to follow to flatten them. This
	 * object is flatten-specific to allow the {@link RecordFlattener} to basic
	 * and fast operations.
	 * 
	 * @param baseStoreMetadata store
	 * @param selectedFields list of selected field to flatten the store on
	 * @return the {@link ISelectionTree}
	 */
	private static ISelectionTree createSelectionTree(
			final IStoreMetadata baseStoreMetadata,
			final List<AliasedField> selectedFields) {
		// The root takes id 0, and each new node takes the next id, starting at 1.
		int lastCreatedNodeId = 0;

		// start with basestore fields
		final ITreeStoreNode root = new TreeStoreNode(0);
		final ISelectionTree tree = new SelectionTree(root, new SelectedStore(baseStoreMetadata));

		// for each field to flatten
		for (int fieldIndex = 0; fieldIndex < selectedFields.size(); fieldIndex++) {
			final AliasedField selectedField = selectedFields.get(fieldIndex);
			// extract the path
			final String[] path = DatastoreStructureUtil.toPathArray(selectedField.getFieldPath());

			// will recursively add this path to the tree.
			// the selectionIndex is used here to flatten store fields to the
			// right column for select query (to the right interleaved index)
			lastCreatedNodeId = addToSelectionTree(tree, fieldIndex, path, root, 0, lastCreatedNodeId);
		}
		return tree;
	}

	/**
	 * Recursive method used to add fieldPath to the {@link ISelectionTree}.
	 * This method returns the max id used by the tree to create new nodes. <br/>
	 * The base case corresponds to:
	 * 
	 * <pre>
	 * position == path.length - 1
	 * </pre>
	 * 
	 * It will get the store to which this field belongs to select the field in
	 * it. <br/>
	 * Otherwise, it will retrieve the next node of the path, which is a
	 * reference, and will go recursively to it.
	 * 
	 * @param tree tree
	 * @param selectionIndex index of the field in the list of selected fields.
	 *            Used by the {@link RecordFlattener} to flatten fields to the
	 *            right column
	 * @param path sub part of the reference representing where to add to the
	 *            tree
	 * @param currentNode node corresponding to the current reference
	 * @param position current position in the path
	 * @param lastCreatedNode max id used by the {@link ISelectionTree} to
	 *            create node
	 * @return the max id used by the {@link ISelectionTree} to create node
	 */
	private static int addToSelectionTree(
			final ISelectionTree tree,
			final int selectionIndex,
			final String[] path,
			final ITreeStoreNode currentNode,
			final int position,
			final int lastCreatedNode) {

		// base case
		if (position == path.length - 1) {
			// create stored fields in the tree node
			// field name
			final String fieldName = path[path.length-1];
			// At the last path element, the field is added to the store of the node reached.
			// selectionIndex gives its output column.
			final ISelectedStore queriedStore = tree.get(currentNode);

			queriedStore.addSelectedField(fieldName, selectionIndex);
			return lastCreatedNode;
		}

		// retrieve the next node
		final String referenceName = path[position];
		// Every element before the last names a reference of the current store.
		final IStoreMetadata currentStore = tree.get(currentNode).getStore();

		int createdNode = lastCreatedNode;
		// find the right reference within the current store.
		for (final IReferenceMetadata reference : currentStore.getReferencesMetadata()) {
			if (reference.getName().equals(referenceName)) {
				// Following the same reference from the same node reuses its child. Paths sharing
				// a prefix therefore share nodes, and each store is joined once per path.
				ITreeStoreNode to = tree.getTo(currentNode, reference);
				// if it has not yet been created, create it with a new id
				if (to == null) {
					createdNode += 1;
					to = new TreeStoreNode(createdNode);
					tree.addChild(currentNode, to, new SelectedStore(reference.getTargetStoreMetadata()), reference);
				}

				// recursive call
				return addToSelectionTree(tree, selectionIndex, path, to, position + 1, createdNode);
			}
		}

		// this should never happens it means we could not find the reference
		// while the query validation was correct, so the error is located
		// in the validator and not here
		throw new IxdaRoRuntimeException("Incorrect validated path: " + Arrays.toString(path));
	}

	/**
	 * List of instructions.
	 */
	protected final TIntList instructions;
	/**
	 * Tree of selected stores from which the instructions should be created.
	 */
	protected final ISelectionTree tree;
	/**
	 * Keep track of the previous {@link ITreeStoreNode} copied from during the
	 * visit. This field is needed because several instructions take this into
	 * account, for instance, "moveBack".
	 */
	protected ITreeStoreNode previousCopiedFrom;

	/**
	 * Constructor.
	 * 
	 * @param tree tree of selected stores
	 */
	public FlattenInstructionCreator(final ISelectionTree tree) {
		this.tree = tree;
		this.instructions = new TIntLinkedList();
		// The cursor starts on the root, so the first movement instructions are relative to the
		// base store.
		this.previousCopiedFrom = tree.getRoot();
	}

	@Override
	public void visit(final ITreeStoreNode key, final ISelectedStore value) throws VisitException {

		// check if previousCopiedFrom is the last ancestor of the current copy.
		if (this.previousCopiedFrom != key && value.getStoreFields().length > 0) {

			// create the parents list of the previous visited node
			final List<ITreeStoreNode> previousParents = createParentsList(this.tree, this.previousCopiedFrom);
			// and the current one
			final List<ITreeStoreNode> thisParents = createParentsList(this.tree, key);
			// check the parents
			// count max parents
			final int previousParentsCount = previousParents.size();
			final int thisParentsCount = thisParents.size();

			// Both lists end at the root, so index size-1-p walks down from the root. The first p
			// where they differ, or where one list runs out, is the length of the shared path. The
			// extra iteration reaches that point when one node is an ancestor of the other. For
			// example, with previous root>B>C and key root>B>D, p stops at 2, which gives one move
			// back and then the reference B to D.
			for (int p = 0; p < Math.min(previousParentsCount, thisParentsCount) + 1; p++) {

				if (p != previousParentsCount && p != thisParentsCount) {
					// same branch keep going
					if (previousParents.get(previousParentsCount - 1 - p) == thisParents.get(thisParentsCount - 1 - p)) {
						continue;
					}
				}

				// otherwise, move back if needed and move forward
				if (p != previousParentsCount) {
					// move back to the common ancestor
					createMoveBackInstruction(previousParentsCount - p);
				}

				// Index thisParentsCount-p is the common ancestor. References are emitted from it
				// down to key, in top-down order.
				for (int q = thisParentsCount - p; q > 0; q--) {

					// create the useReference instruction corresponding to the
					// reference from thisParents[q] to thisParents[q-1]
					final ITreeStoreNode targetNode = thisParents.get(q - 1);
					final ITreeStoreNode ownerNode = thisParents.get(q);
					final IReferenceMetadata reference = tree.getEdge(ownerNode, targetNode);
					// the referenceId is the index of the reference in the
					// references metadata of the owner store
					final IStoreMetadata ownerMetadada = this.tree.get(ownerNode).getStore();

					assert reference != null;
					// The encoded id is the reference's position in the owner store's reference
					// list, and it is matched with indexOf.
					final int referenceId = ownerMetadada.getReferencesMetadata().indexOf(reference);
					assert referenceId != -1;
					createUseReferenceInstructions(targetNode, referenceId);
				}
				break;
			}
			// Copies are emitted after the movement, so they read from key's row.
			createCopyInstructions(key, value);
		} else {
			// this is if the key store has no field to copy.
			createCopyInstructions(key, value);
		}

		// record the last used instruction.
		if (value.getTargetFields().length > 0) {
			this.previousCopiedFrom = key;
		}
	}

	/**
	 * Creates and add the moveBack instruction corresponding to the number of
	 * reference given.
	 * 
	 * @param nbrRef number of reference on which the copy moves back to
	 */
	protected void createMoveBackInstruction(final int nbrRef) {
		this.instructions.add(InstructionCreator.createMoveBackInstruction(nbrRef));
	}

	/**
	 * Creates the useReference instructions corresponding to the given
	 * reference.
	 * 
	 * @param referenceTargetNode the target of the reference, only used for
	 *            consistency checks
	 * @param referenceId the id of the reference as described in the
	 *            {@link IStoreMetadata#getReferencesMetadata()}
	 */
	protected void createUseReferenceInstructions(final ITreeStoreNode referenceTargetNode, final int referenceId) {
		this.instructions.add(InstructionCreator.createUseReferenceInstruction(referenceId));
	}

	/**
	 * Creates the copy instructions for the given stores.
	 * 
	 * @param key store to copy
	 * @param value list of field from the store to copy
	 */
	protected void createCopyInstructions(final ITreeStoreNode key, final ISelectedStore value) {
		final int[] froms = value.getStoreFields();
		final int[] tos = value.getTargetFields();
		final int numCopies = froms.length;
		if (numCopies > 0) {
			// A copy header carries the field count and is followed by exactly that many copy data
			// instructions. tos must have at least as many entries as froms.
			this.instructions.add(InstructionCreator.createCopyInstruction(numCopies));

			for (int i = 0; i < numCopies; i++) {
				this.instructions.add(InstructionCreator.createCopyInstructionData(froms[i], tos[i]));
			}
		}
	}

	/**
	 * Returns the instructions.
	 * 
	 * @return the instructions
	 */
	public int[] getInstructions() {
		return this.instructions.toArray();
	}

	/**
	 * Creates the list of the parents of a {@link ITreeStoreNode} within a
	 * given {@link ISelectionTree}.
	 * 
	 * @param tree selection tree
	 * @param node node
	 * @return list of parent node
	 */
	protected List<ITreeStoreNode> createParentsList(final ISelectionTree tree, final ITreeStoreNode node) {
		final List<ITreeStoreNode> parents = new ArrayList<>();
		// The list starts with the node itself and ends with the root, so a root node yields a
		// list of size 1.
		for (ITreeStoreNode parent = node; parent != null; parent = tree.getParent(parent)) {
			parents.add(parent);
		}
		return parents;
	}

}
