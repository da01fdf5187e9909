package com.ixdaro.database.datastore.private_.record.flatten.impl;

import com.ixdaro.database.datastore.private_.IDatastoreView;
import com.ixdaro.database.datastore.private_.IStorePartitionView;
import com.ixdaro.database.datastore.private_.record.flatten.IRecordFlattener;
import com.ixdaro.database.datastore.private_.reference.IConcreteReference;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.Arrays;

/**
 * A record flattener that retrieves the data in a store partition using flattening instructions.
 *
 * @see IRecordFlattener
 */
public class RecordFlattener implements IRecordFlattener {

  /** The format with which the records will be created. */
  protected final IRecordFormat format;

  /** The instructions that the flattener will execute to flatten stores. */
  protected final int[] instructions;

  /**
   * The store fields that can be read. The first dimension corresponds to the position in the stack
   * of record readers ; the second dimension corresponds to the store fields that can be read with
   * the record array given to the instance.
   *
   * @see #instructions
   */
  protected final int[][] srcFields;

  /**
   * The destination fields of the records to create. The first dimension corresponds to the position
   * in the stack of record readers ; the second dimension corresponds to the fields of the records
   * to create with the {@link #format} given to the instance.
   *
   * @see #instructions
   */
  protected final int[][] dstFields;

  /**
   * The positions of the previous ancestor in the trees of source partitions of this flattener.
   * The values are the indexes in the stack of record readers (see {@link #partitionStack}).
   */
  protected final int[] prevPosition;

  /**
   * A stack of record readers, corresponding to the stores that may be read when executing the
   * plan. The first store of the plan is at the bottom of the stack in the index <code>0</code>.
   * The stack can then grow larger each time there is a reference.
   */
  protected final IStorePartitionView[] partitionStack;

  /**
   * @param format The format with which the records will be created
   * @param instructions The instructions that the flattener will execute to flatten stores.
   * @param srcFields The store fields that can be read.
   * @param dstFields The destination fields of the records to create.
   * @param prevPosition The positions of the previous ascendant in the tree of source partitions
   *     of this flattener
   * @param partitionStack A stack of record readers, corresponding to the stores that may be read
   *     when executing the plan.
   */
  protected RecordFlattener(
      IRecordFormat format,
      int[] instructions,
      int[][] srcFields,
      int[][] dstFields,
      int[] prevPosition,
      IStorePartitionView[] partitionStack) {
    // The arrays are stored as given, not copied. They must all come from one parse so that their
    // lengths and slots agree.
    this.format = format;
    this.instructions = instructions;
    this.srcFields = srcFields;
    this.dstFields = dstFields;
    this.prevPosition = prevPosition;
    this.partitionStack = partitionStack;
  }

  /**
   * Creates a flattener for the given initial partition and instructions.
   *
   * @param view The view from which the partitions are read
   * @param storeName The name of the store of the partition to flatten
   * @param partitionId The id of the partition to flatten
   * @param instructions The instructions that the flattener will execute to flatten stores.
   * @param format The format in which the data should be flattened
   * @return A flattener
   */
  public static RecordFlattener forPartition(
      final IDatastoreView view,
      String storeName,
      int partitionId,
      int[] instructions,
      IRecordFormat format) {
    // All four arrays share this length, so one stack position indexes each of them.
    final int requiredStackSize = computeRequiredStackSize(instructions);
    final int[][] srcFields = new int[requiredStackSize][];
    final int[][] dstFields = new int[requiredStackSize][];
    final int[] prevPosition = new int[requiredStackSize];
    final IStorePartitionView[] partitionStack = new IStorePartitionView[requiredStackSize];

    parseInstructions(
        view, storeName, partitionId, instructions, srcFields, dstFields, prevPosition, partitionStack);

    return new RecordFlattener(format, instructions, srcFields, dstFields, prevPosition, partitionStack);
  }

  /**
   * Computes the length of the stack that will be needed to run the given instructions.
   *
   * @param instructions The instructions to check
   * @return The length of the stack that will be necessary
   */
  protected static int computeRequiredStackSize(final int[] instructions) {
    // Slot 0 holds the starting partition. Each reference (types 2 and 4) and each move back (type
    // 8) pushes one more slot, and slots are never popped. Copy headers (0) and their data words
    // (12) take no slot.
    int count = 1;
    for (int inst : instructions) {
      switch (getType(inst)) {
        case 0:
        case 12:
          break;
        case 2:
        case 4:
        case 8:
          count++;
          break;
        default:
          onUnrecognizedInstruction(inst);
      }
    }
    return count;
  }

  /**
   * Parses the instructions and fills the given arrays with the initial values to start executing
   * them.
   *
   * @param view The view from which the partitions are read
   * @param storeName The name of the store of the partition to flatten
   * @param partitionId The partition to flatten
   * @param instructions The instructions that the flattener will execute to flatten stores.
   * @param srcFields The store fields that can be read. Will be filled with the initial values.
   * @param dstFields The destination fields of the records to create. Will be filled with the
   *     initial values.
   * @param prevPosition The positions of the previous ascendant in the tree of source partitions of
   *     this flattener. Will be filled with the initial values.
   * @param partitionStack A stack of record readers, corresponding to the stores that may be read
   *     when executing the plan.Will be filled with the initial values.
   */
  protected static void parseInstructions(
      IDatastoreView view,
      final String storeName,
      final int partitionId,
      final int[] instructions,
      final int[][] srcFields,
      final int[][] dstFields,
      final int[] prevPosition,
      final IStorePartitionView[] partitionStack) {
    // Maps a tree depth (order) to the stack slot that last stood for that depth. Depth 0 starts
    // at slot 0 because a new int array is zero-filled.
    final int[] orderToPosition = new int[partitionStack.length];
    int position = 0;
    int order = 0;
    partitionStack[0] = view.getPartition(storeName, partitionId);

    for (int instructionIdx = 0; instructionIdx < instructions.length; instructionIdx++) {
      final int instruction = instructions[instructionIdx];
      switch (getType(instruction)) {
        case 0:
          final int numCopies = getUniqueArg(instruction);
          final int[] fromFields = new int[numCopies];
          final int[] toFields = new int[numCopies];

          for (int i = 0; i < numCopies; i++) {
            // Consumes the data words that follow the header, so the outer loop resumes after
            // them. Example: a header with arg 2 followed by words (5,2) and (7,3) gives srcFields
            // {5,7} and dstFields {2,3}.
            final int dataInstr = instructions[++instructionIdx];
            fromFields[i] = getFirstArg(dataInstr);
            toFields[i] = getSecondArg(dataInstr);
          }

          srcFields[position] = fromFields;
          dstFields[position] = toFields;
          break;
        case 2:
        case 4:
          final int referenceIndex = getUniqueArg(instruction);
          final IStorePartitionView ownerPartition = partitionStack[position];
          final IStorePartitionView targetPartition;

          // A missing owner partition makes the target slot null instead of resolving the
          // reference. flatten and transfer treat null slots as having no rows.
          if (ownerPartition == null) {
            targetPartition = null;
          } else {
            final IConcreteReference reference = ownerPartition.getConcreteReference(referenceIndex);
            targetPartition = view.getPartition(
                reference.getMetadata().getTargetStoreName(), reference.getTargetPartitionId());
          }

          position++;
          order++;
          orderToPosition[order] = position;
          partitionStack[position] = targetPartition;
          break;
        case 8:
          // Goes back N depths, then pushes a fresh slot sharing the ancestor's partition.
          // Example: at depth 2 with N=2, order returns to 0, and the new slot records the old
          // depth-0 slot as prevPosition.
          order = order - getUniqueArg(instruction);
          position++;
          partitionStack[position] = partitionStack[orderToPosition[order]];
          prevPosition[position] = orderToPosition[order];
          // Later references at this depth start from the new slot.
          orderToPosition[order] = position;
          break;
        default:
          onUnrecognizedInstruction(instruction);
      }
    }
  }

  @Override
  public void flatten(final int[] rows, final int numRows, final IWritableRecordBlock<?> records) {
    flatten(rows, numRows, records, null);
  }

  @Override
  public int[][] flatten(
      final int[] rows,
      final int numRows,
      final IWritableRecordBlock<?> records,
      final int[][] nullableRowsStack) {
    // With no rows, the stack passed in (possibly null) is returned unchanged and the records are
    // not touched.
    if (numRows == 0) {
      // nothing to do
      return nullableRowsStack;
    }

    final int[][] rowsStack;
    if (nullableRowsStack == null) {
      final int stackSize = partitionStack.length;
      rowsStack = new int[stackSize][];
      // Slot 0 is left unallocated because it always receives the caller's rows.
      for (int i = 1; i < stackSize; i++) {
        rowsStack[i] = new int[numRows];
      }
    } else {
      rowsStack = nullableRowsStack;
    }

    // A reused stack must come from a flattener with the same stack size. Its row arrays must also
    // hold at least numRows entries.
    if (partitionStack.length != rowsStack.length) {
      throw new IllegalArgumentException("Invalid rows stack length,"
          + " expected " + partitionStack.length + " but was " + rowsStack.length);
    }

    assert rows.length >= numRows;

    final int[] instructions = this.instructions;

    // Capacity is reserved before any default or transfer writes numRows rows.
    records.ensureCapacity(numRows);

    rowsStack[0] = rows;
    int position = 0;

    for (int instructionIdx = 0; instructionIdx < instructions.length; instructionIdx++) {
      final int instruction = instructions[instructionIdx];
      switch (getType(instruction)) {
        case 0:
          final int[] currentRowsCopy = rowsStack[position];
          final int[] toFields = dstFields[position];
          final int numCopies = toFields.length;
          // The data words were already decoded in parseInstructions, so they are skipped here.
          // The count comes from dstFields, which was sized from the header.
          instructionIdx += numCopies;

          boolean notEmpty = false;
          // Defaults are written for every destination field. The partition transfer runs only
          // when at least one of these calls returns a positive count.
          for (final int fieldIndex : toFields) {
            notEmpty |= 0 < format.writeDefault(records, fieldIndex, currentRowsCopy, numRows);
          }

          if (notEmpty) {
            transfer(position, currentRowsCopy, records, numRows);
          }
          break;
        case 2:
          // Type 2 only advances the position; rows for that slot are not resolved.
          position++;
          break;
        case 4:
          final int[] currentRowsUseRef = rowsStack[position];
          final int referenceIndex = getUniqueArg(instruction);

          final IStorePartitionView partition = partitionStack[position];
          final IStorePartitionView targetPartition = partitionStack[position + 1];

          position++;
          final int[] newRows = rowsStack[position];

          if (partition == null || targetPartition == null) {
            // Without both partitions, the whole array is marked NO_REFERENCE, not just the first
            // numRows entries.
            Arrays.fill(newRows, IConcreteReference.NO_REFERENCE);
          } else {
            // position - 1 is the owner's slot, and the target rows go into the slot just pushed.
            flushReferenceRows(
                position - 1,
                partition.getConcreteReference(referenceIndex),
                targetPartition,
                currentRowsUseRef,
                newRows,
                numRows);
          }
          break;
        case 8:
          position++;
          // The slot shares the ancestor's row array without copying it, matching the partition
          // sharing set up in parseInstructions.
          rowsStack[position] = rowsStack[prevPosition[position]];
          break;
        default:
          onUnrecognizedInstruction(instruction);
      }
    }

    // Returned so that callers can pass it back for the next batch and reuse the row arrays.
    return rowsStack;
  }

  /**
   * Copies some rows from a store partition into a writable record block.
   *
   * @param stackPosition The position in the stack of the partition to read
   * @param currentRows The rows to copy
   * @param destination The destination record block in which to copy
   * @param numRows The number of rows to copy
   */
  protected void transfer(
      final int stackPosition,
      final int[] currentRows,
      final IWritableRecordBlock<?> destination,
      final int numRows) {
    final IStorePartitionView partition = partitionStack[stackPosition];
    // A null slot copies nothing, so the destination keeps the defaults written before.
    if (partition != null) {
      partition.getRecords().transfer(
          currentRows,
          srcFields[stackPosition],
          destination,
          dstFields[stackPosition],
          numRows);
    }
  }

  /**
   * Gets rows from another store partition.
   *
   * @param stackPosition The position of the partition to read
   * @param reference The reference to use
   * @param targetPartition The target partition
   * @param currentRows The current rows to flush
   * @param newRows The array in which to write the new rows
   * @param numRows The size of <code>currentRows</code> and <code>newRows</code>
   */
  protected void flushReferenceRows(
      final int stackPosition,
      final IConcreteReference reference,
      final IStorePartitionView targetPartition,
      final int[] currentRows,
      final int[] newRows,
      final int numRows) {
    reference.transferReferencedRows(targetPartition, currentRows, newRows, numRows);
  }

  /**
   * Indicates whenever an instruction is not recognized and throws an exception accordingly.
   *
   * @param instruction The instruction that was not recognized
   * @throws IllegalArgumentException always
   */
  protected static void onUnrecognizedInstruction(int instruction) throws IllegalArgumentException {
    throw new IllegalArgumentException("Unrecognized instruction type"
        + " for instruction " + instruction
        + " with type " + (getType(instruction)));
  }

  /**
   * Gets the type of an instruction, stored in its 4 highest bits.
   *
   * @param instruction An instruction
   * @return The type of the instruction
   */
  public static int getType(int instruction) {
    // The unsigned shift keeps the type in 0..15. With a signed shift, a type-12 word (sign bit
    // set) would read as -4. Example: 0xC0014002 gives 12.
    return (instruction & 0xf0000000) >>> 28;
  }

  /**
   * Gets the unique argument of an instruction, stored in its 14 lowest bits.
   *
   * @param instruction An instruction
   * @return The unique argument of the instruction
   */
  public static int getUniqueArg(int instruction) {
    // Fourteen bits limit the argument to 0..16383. Example: 0x00004003 gives 3.
    return (instruction & 0x3fff) >> 0;
  }

  /**
   * Gets the first argument of an instruction, stored in bits 14 to 27.
   *
   * @param instruction An instruction
   * @return The first argument of the instruction
   */
  public static int getFirstArg(int instruction) {
    // The mask drops the 4 type bits so they never reach the argument. Example: 0xC0014002 gives
    // 5.
    return (instruction & 0xfffc000) >> 14;
  }

  /**
   * Gets the second argument of an instruction, stored in its 14 lowest bits.
   *
   * @param instruction An instruction
   * @return The second argument of the instruction
   */
  public static int getSecondArg(int instruction) {
    // These are the same bits as getUniqueArg. Example: 0xC0014002 gives 2.
    return (instruction & 0x3fff) >> 0;
  }

  /**
   * Prints the instructions contained in the provided array
   *
   * @param instructions The instructions to be printed
   */
  public static void printInstructions(final int[] instructions) {
    final String NL = System.lineSeparator();
    final StringBuilder sb = new StringBuilder();
    sb.append("Flattening instructions").append(NL);

    for (final int instruction : instructions) {
      switch (getType(instruction)) {
        case 0:
          sb.append("Copy ").append(getUniqueArg(instruction)).append(" field(s)").append('.');
          break;
        case 2:
          sb.append("Use useless reference ").append(getUniqueArg(instruction)).append('.');
          break;
        case 4:
          sb.append("Use reference ").append(getUniqueArg(instruction)).append('.');
          break;
        case 8:
          sb.append("Move back ").append(getUniqueArg(instruction)).append(" times.");
          break;
        case 12:
          sb.append("Copy field ")
              .append(getFirstArg(instruction))
              .append(" into field ")
              .append(getSecondArg(instruction))
              .append('.');
          break;
        default:
          onUnrecognizedInstruction(instruction);
      }
      sb.append(NL);
    }
    System.out.println(sb.toString());
  }
}
