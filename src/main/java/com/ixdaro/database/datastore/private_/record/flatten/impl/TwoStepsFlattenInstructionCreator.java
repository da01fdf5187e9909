package com.ixdaro.database.datastore.private_.record.flatten.impl;

import com.ixdaro.database.datastore.private_.query.ISelectedStore;
import com.ixdaro.database.datastore.private_.query.plan.ITreeStoreNode;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

/**
 * An {@link FlattenInstructionCreator} that create two sets of instructions in order to flatten
 * before some fields of some {@link ISelectedStore stores} that will be referenced, then to flatten
 * the other fields.
 */
public class TwoStepsFlattenInstructionCreator extends FlattenInstructionCreator {

  /** The instructions to be executed when flattening the later fields and references. */
  protected final TIntList secondInstructions = new TIntArrayList();
  /** The fields that should be flattened before the others. */
  protected final TIntSet fieldsToFlattenFirst;

  /**
   * Constructor.
   *
   * @param tree The tree of selected stores.
   * @param fieldsToFlattenFirst The fields that should be flattened before the others.
   */
  public TwoStepsFlattenInstructionCreator(ISelectionTree tree, TIntSet fieldsToFlattenFirst) {
    super(tree);
    this.fieldsToFlattenFirst = fieldsToFlattenFirst;
  }

  /**
   * The pair of instructions that will create all the requested records. The first instructions of
   * the pair should be done first (in the store whose selection is the parameter of the
   * TwoStepsFlattenInstructionCreator), then the second one.
   *
   * @return The pair of instruction that will create the wanted records.
   */
  public IPair<int[], int[]> getInstructionPair() {
    // The first array runs before the second, and both were built from one walk of the tree in the
    // same order.
    return new Pair<>(instructions.toArray(), secondInstructions.toArray());
  }

  /** {@inheritDoc} */
  @Override
  public int[] getInstructions() {
    // A single array could hold only one of the two passes.
    throw new UnsupportedOperationException("Use getInstructionPair method ");
  }

  /** @see FlattenInstructionCreator#createUseReferenceInstructions(ITreeStoreNode, int) */
  @Override
  protected void createUseReferenceInstructions(ITreeStoreNode refrenceTargetNode, int referenceId) {
    // Each list gets exactly one instruction for this reference, so stack positions and move-back
    // counts stay in step in both programs.
    if (shouldFlushReference(refrenceTargetNode)) {
      instructions.add(InstructionCreator.createUseReferenceInstruction(referenceId));
      secondInstructions.add(InstructionCreator.createMoveForwardInstruction(referenceId));
    } else {
      secondInstructions.add(InstructionCreator.createUseReferenceInstruction(referenceId));
      instructions.add(InstructionCreator.createMoveForwardInstruction(referenceId));
    }
  }

  /**
   * Returns true if the reference with target the given node should be flushed before the other
   * fields and references.
   *
   * @param refrenceTargetNode Target of the reference
   * @return True if the reference should be flushed before.
   */
  protected boolean shouldFlushReference(ITreeStoreNode refrenceTargetNode) {
    // The reference must be resolved in the first pass if this node or any descendant copies a
    // first-pass field, because those stores are only reached through it.
    ISelectedStore store = tree.get(refrenceTargetNode);
    for (int targetIndex : store.getTargetFields()) {
      if (fieldsToFlattenFirst.contains(targetIndex)) {
        return true;
      }
    }
    for (ITreeStoreNode child : tree.getChildren(refrenceTargetNode)) {
      if (shouldFlushReference(child)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @see FlattenInstructionCreator#createCopyInstructions(ITreeStoreNode, ISelectedStore)
   */
  @Override
  protected void createCopyInstructions(ITreeStoreNode key, ISelectedStore value) {
    TIntList first = new TIntArrayList();
    TIntList second = new TIntArrayList();

    final int[] targets = value.getTargetFields();
    final int[] srcs = value.getStoreFields();

    // Fields are split by destination index, and the source at the same index goes with it.
    for (int i = 0; i < targets.length; i++) {
      if (fieldsToFlattenFirst.contains(targets[i])) {
        first.add(InstructionCreator.createCopyInstructionData(srcs[i], targets[i]));
      } else {
        second.add(InstructionCreator.createCopyInstructionData(srcs[i], targets[i]));
      }
    }

    // A list with no fields emits no header, so a copy header emitted here never carries a count
    // of 0.
    if (!first.isEmpty()) {
      instructions.add(InstructionCreator.createCopyInstruction(first.size()));
      instructions.addAll(first);
    }
    if (!second.isEmpty()) {
      secondInstructions.add(InstructionCreator.createCopyInstruction(second.size()));
      secondInstructions.addAll(second);
    }
  }

  @Override
  protected void createMoveBackInstruction(int nbrRef) {
    super.createMoveBackInstruction(nbrRef);
    // Move backs go to both lists so that each program returns to the same depth.
    secondInstructions.add(InstructionCreator.createMoveBackInstruction(nbrRef));
  }
}
