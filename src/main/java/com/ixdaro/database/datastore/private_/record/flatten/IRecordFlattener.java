package com.ixdaro.database.datastore.private_.record.flatten;

import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * Flattens records.
 *
 */
public interface IRecordFlattener {

	/** Used to decode the type part of instructions (bits 28 to 31). */
	public static final int MASK_INSTRUCTION_TYPE = 0xf0000000;
	/** Used to decode the first arg of instructions (bits 14 to 27). */
	public static final int MASK_FIRST_OF_TWO_ARGS = 0x0fffc000;
	/** Used to decode the second arg of instructions (bits 0 to 13). */
	public static final int MASK_SECOND_OF_TWO_ARGS = 0x3fff;
	/** Used to decode the only arg of instructions (bits 0 to 13). */
	public static final int MASK_ONLY_ONE_ARG = 0x3fff;
	/** Maximal value of an instruction argument. */
	public static final int MAXIMAL_ARGS_VALUE = (1 << 14) - 1;

	/** The {@link Integer} which represents the first bit of the bits that will be used to store instruction. */
	public static final int INSTRUCTION_TYPE_OFFSET = 28;
	/** The {@link Integer} which represents the first bit of the bits that will be used to store the last int. */
	public static final int INSTRUCTION_LAST_ARG_OFFSET = 0;
	/** The {@link Integer} which represents the first bit of the bits that will be used to store the first int. */
	public static final int INSTRUCTION_FIRST_ARG_OFFSET = 14;

	/** Table copy. */
	public static final int INSTRUCTION_COPY = 0b0000;
	/** References are used to move to another row from this row. */
	public static final int INSTRUCTION_USE_REFERENCE = 0b0100;
	/** Move backwards in the stack. */
	public static final int INSTRUCTION_MOVE_BACK = 0b1000;
	/** Copy the data specified in the copy command. */
	public static final int INSTRUCTION_COPY_DATA = 0b1100;
	/** Move forward in the stack. */
	public static final int INSTRUCTION_MOVE_FORWARD = 0b0010;

	/**
	 * Main method of the flattening process. Depending on how it was instantiated,
	 * it could handle specific cases such as incremental flattening (before insertion
	 * and after deletion).
	 *
	 * @param baseTableRows the array of row ids from which to compute the flattened tuples
	 * @param numRows determines how many of the first elements of baseTableRows to take into consideration
	 * @param destination the {@link IWritableRecordBlock} in which to insert the flattened tuples
	 */
	public void flatten(final int[] baseTableRows, final int numRows, final IWritableRecordBlock<?> destination);

	/**
	 * Variant of the {@link #flatten(int[], int, IWritableRecordBlock)} method that returns the flattened rows.
	 *
	 * @param baseTableRows the array of row ids from which to compute the flattened tuples
	 * @param numRows determines how many of the first elements of baseTableRows to take into consideration
	 * @param destination the {@link IWritableRecordBlock} in which to insert the flattened tuples
	 * @param flattenedRows the array of rows in which to flatten
	 * @return the flattened rows
	 */
	public int[][] flatten(
			final int[] baseTableRows,
			final int numRows,
			final IWritableRecordBlock<?> destination,
			final int[][] flattenedRows);

}
