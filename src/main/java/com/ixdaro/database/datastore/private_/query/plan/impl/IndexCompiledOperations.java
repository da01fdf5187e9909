package com.ixdaro.database.datastore.private_.query.plan.impl;

import com.ixdaro.database.datastore.private_.index.ISecondaryRecordIndex;
import com.ixdaro.database.datastore.private_.index.IUniqueRecordIndex;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.chunks.internal.query.plan.impl.ResultMerger;
import com.ixdaro.tech.core.internal.function.BiIntConsumer;
import com.ixdaro.tech.core.internal.util.LazyObject;

import gnu.trove.set.TIntSet;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Class regrouping methods used to process index operations.
 *
 */
public class IndexCompiledOperations {

	/** Private constructor. */
	private IndexCompiledOperations() {
		// Do not instantiate
	}

	/**
	 * Create the result series for the query from the rows matching the index lookup, merged with the filter.
	 *
	 * @param rows   The rows retrieved from the index.
	 * @param filter The rows from the store filter if such a filter exists and {@code null} if it does not.
	 * @param limit  The limit of rows.
	 * @return The rows matching the query for this store.
	 * @see ResultMerger
	 */
	public static IBitmap createResult(
			final IBitmap rows,
			final IBitmap filter,
			final int limit) {
		return ResultMerger.mergeWithFilter(rows, filter, limit);
	}

	/**
	 * Execute a procedure for each point described by the given dictionary operands using the values extracted
	 * from {@code parameters}.
	 * <p>
	 * Operands with at most one value are fixed in the point, while all the combinations of the positions of the
	 * operands with multiple values are enumerated. The same point array is reused for each call.
	 *
	 * @param rangeOperands The operands to use to retrieve the values.
	 * @param parameters    The parameters used on the operands to retrieve their values.
	 * @param proc          A procedure to execute on each point generated from the given operands.
	 */
	public static void forPoints(final RangeOperands rangeOperands,
								 final Map<String, Object> parameters,
								 final Consumer<int[]> proc) {
		// Example: four operands where only the 2nd and 4th have several values, with positions
		// {2, 5} and {1, 4, 9}. The partial point is [a, 0, c, 0], and proc receives 2 × 3 = 6
		// points: [a, 2, c, 1], [a, 2, c, 4], [a, 2, c, 9], [a, 5, c, 1], and so on. The same
		// array is passed each time, so a consumer that keeps a point must copy it.
		final int nbOperands = rangeOperands.getNumberOfOperandsWithMultipleValues();

		// Get an initial point with the values of the single-valued operands.
		final int[] point = rangeOperands.getPartialPoint(parameters);

		// If any of the operands has no values, there is no valid point and we exit early.
		if (null == point) {
			return;
		}

		// Operand number -> possible dictionary positions
		final int[][] possiblePositions = new int[nbOperands][];
		// Number of positions of each operand
		final int[] nbPositions = new int[nbOperands];

		// Initialise positions and number of positions before starting loop
		final boolean isQueryFruitful = initializePositionsAndCardinalities(rangeOperands,
				parameters,
				possiblePositions,
				nbPositions);
		// Also stops when a multi-valued operand yields no position. nestedLoops therefore never
		// gets a zero cardinality, which would index an empty position array.
		if (!isQueryFruitful) {
			return;
		}

		// With no multi-valued operand, nestedLoops runs the body exactly once on the partial
		// point.
		nestedLoops(
				// Number of values for each operand
				nbPositions,
				// Set the value of the operand in the point
				(fieldNumber, index) -> rangeOperands.setValueOfNthOperandWithMultipleValues(point,
						fieldNumber,
						possiblePositions[fieldNumber][index]),
				// Inner procedure of the nested loop is to apply the given procedure on the current point
				() -> proc.accept(point)
		);
	}

	/**
	 * Initialise {@code possiblePositions} and {@code healthyCardinality} with the positions retrieved from
	 * {@code operands} using the given {@code parameters}.
	 *
	 * @param operands           The operands to use to retrieve the values.
	 * @param parameters         The parameters used on the operands to retrieve their values.
	 * @param possiblePositions  The dictionary positions of each operand with multiple values.
	 * @param healthyCardinality The number of positions of each operand with multiple values.
	 * @return {@code false} if an operand has no position, {@code true} otherwise.
	 */
	private static boolean initializePositionsAndCardinalities(
			final RangeOperands operands,
			final Map<String, Object> parameters,
			final int[][] possiblePositions,
			final int[] healthyCardinality) {
		// Positions are materialized once per operand so they are not recomputed for every point.
		for (int i = 0; i < operands.getNumberOfOperandsWithMultipleValues(); i++) {
			// Cached positions for the current operand
			final int[] currentPos =
					operands.getNthOperandWithMultipleValues(i).getPositions(parameters).toArray();
			final int nbPos = currentPos.length;
			if (nbPos == 0) {
				// Early return since no point can match.
				return false;
			}
			possiblePositions[i] = currentPos;
			healthyCardinality[i] = nbPos;
		}
		return true;
	}

	/**
	 * Execute nested loops with the given number of iterations for each loop and call the body procedure for each
	 * combination of cursors.
	 * <p>
	 * {@code initNthLoopProc} is called with the loop depth and the cursor position each time a cursor changes.
	 *
	 * @param healthyCardinality The number of iterations of each loop.
	 * @param initNthLoopProc    The procedure to call to set the nth loop at a given position.
	 * @param bodyProc           A procedure to call at the innermost loop.
	 */
	protected static void nestedLoops(final int[] healthyCardinality,
									  final BiIntConsumer initNthLoopProc,
									  final Runnable bodyProc) {

		// Precondition: every cardinality is at least 1, since each loop is first set to position
		// 0.
		final int nbLoops = healthyCardinality.length;

		// Initialise all loops on their defaults values
		int lastLoop = 0;
		// Sets every loop to position 0 so the first body call sees the first combination.
		// lastLoop ends at nbLoops, which lets the outer loop start even when nbLoops is 0.
		while (lastLoop < nbLoops) {
			initNthLoopProc.accept(lastLoop, 0);
			lastLoop += 1;
		}

		// Use a cursor array to keep track of the actual position of each cursor
		final int[] subposition = new int[nbLoops];

		// Exit loop is indicated by the value of the last loop becoming -1
		while (lastLoop >= 0) {
			// Run the procedure on the current position of cursors.
			bodyProc.run();

			// Advance the cursor on the nested loops.
			lastLoop = nbLoops - 1;
			// Works like an odometer: the innermost loop advances and carries outward. For
			// cardinalities [2, 3] the body sees cursors (0,0), (0,1), (0,2), (1,0), (1,1), (1,2).
			// The next step resets both, lastLoop reaches -1 and the outer loop ends with every
			// loop set back to 0.
			while (lastLoop >= 0) {
				if (advanceCursor(lastLoop, subposition, healthyCardinality[lastLoop] - 1, initNthLoopProc)) {
					lastLoop -= 1; // Advance the next loop.
				} else {
					break; // Restart the innermost loop for the next step.
				}
			}
			// At this point, either all the loops are at the maximum value and lastLoop is -1
			// or the cursors are at the next set of values to enumerate.
		}
	}

	/**
	 * Move the cursor of the given loop to its next position, or back to 0 if it was at the last position.
	 * {@code initNthLoopProc} is called with the new position.
	 *
	 * @param loop              The loop to advance the cursor for.
	 * @param cursors           The actual position of each cursor.
	 * @param healthCardinality The last allowed position for this loop.
	 * @param initNthLoopProc   The procedure to call to set the loop at the new position.
	 * @return {@code true} if the cursor was reset, meaning the enclosing loop must also be advanced.
	 */
	private static boolean advanceCursor(final int loop,
										 final int[] cursors,
										 final int healthCardinality,
										 final BiIntConsumer initNthLoopProc) {
		// healthCardinality is the last valid position, not a count. Below it the cursor moves
		// forward; at it the cursor wraps to 0 and the caller carries to the enclosing loop.
		if (cursors[loop] < healthCardinality) {
			final int nextPos = ++cursors[loop];
			initNthLoopProc.accept(loop, nextPos);
			return false;
		} else {
			cursors[loop] = 0;
			initNthLoopProc.accept(loop, 0); // Reset
			return true;
		}
	}

	/**
	 * Extract the rows matching the given {@code operands} on the given {@code index} and return them in a unique
	 * series.
	 *
	 * @param index      The index to use to retrieve the rows.
	 * @param operands   The operands use to retrieve rows.
	 * @param parameters The parameters used on the operands to retrieve the dictionary positions.
	 * @return A series of rows matching all the operands on the index.
	 */
	public static IBitmap getRowsFrom(final IUniqueRecordIndex index,
									  final RangeOperands operands,
									  final Map<String, Object> parameters) {
		// Unique index, create a lazy result bitmap
		final LazyObject<IBitmap> rows = ResultMerger.createLazyBitmap();
		// The lazy holder is passed as the Supplier through which the index obtains the result
		// bitmap.
		forPoints(operands,
				parameters,
				point -> collectResults(index, point, rows));
		return rows.getValue();
	}

	/**
	 * @see #getRowsFrom(IUniqueRecordIndex, RangeOperands, Map)
	 */
	public static IBitmap getRowsFrom(final ISecondaryRecordIndex index,
									  final RangeOperands operands,
									  final Map<String, Object> parameters) {
		// Secondary index, create a lazy clearable result bitmap
		final LazyObject<IClearableBitmap> rows = ResultMerger.createLazyClearableBitmap();
		// Same as the unique case, but with the clearable bitmap that fetchRows takes.
		forPoints(operands,
				parameters,
				point -> collectResults(index, point, rows));
		return rows.get();
	}

	protected static void collectResults(final IUniqueRecordIndex index,
										 final int[] point,
										 final Supplier<IBitmap> results) {
		index.fetchRow(point, results);
	}

	protected static void collectResults(final ISecondaryRecordIndex index,
										 final int[] point,
										 final Supplier<IClearableBitmap> results) {
		index.fetchRows(point, results);
	}

	/**
	 * Class representing the use of operands to look in an index.
	 * It separates the operands with at most one value from the ones with multiple values.
	 *
	 */
	public static class RangeOperands {

		// Operands of the index that this is used for.
		protected final IDictionaryOperand[] operands;
		// Mapping from the index among the multiple-valued operands to the index among all operands.
		protected final int[] rangeMapping;

		/**
		 * Constructor.
		 *
		 * @param operands The operands used to retrieve values from the index.
		 */
		public RangeOperands(IDictionaryOperand[] operands) {
			this.operands = operands;
			// Computed once at construction from hasAtMostOneValue, independent of any parameters.
			this.rangeMapping = getJoinMapping(operands);
		}

		/**
		 * Return the number of operands with multiple values as identified by {@link #getJoinMapping}.
		 *
		 * @return The number of operands with multiple values.
		 */
		public int getNumberOfOperandsWithMultipleValues() {
			return this.rangeMapping.length;
		}

		/**
		 * Return the {@code n}th operand with multiple possible values.
		 *
		 * @param n The operand to return index.
		 * @return The described operand.
		 */
		public IDictionaryOperand getNthOperandWithMultipleValues(int n) {
			// n counts only operands with multiple values. rangeMapping converts it to an index
			// among all operands.
			return operands[rangeMapping[n]];
		}

		/**
		 * Set in the point the value of the {@code n}th operand with multiple values.
		 *
		 * @param partialPoint The point on which to set the new value.
		 * @param n            The operand to set the value.
		 * @param value        The value of the point.
		 */
		public void setValueOfNthOperandWithMultipleValues(int[] partialPoint, int n, int value) {
			partialPoint[rangeMapping[n]] = value;
		}

		/**
		 * Generate a partial point given this set of operands.
		 * <p>
		 * Only the positions of the operands with at most one value are set; the others are left to 0.
		 *
		 * @param parameters The parameters to use to generate the point.
		 * @return The new point, or {@code null} if an operand has no position.
		 */
		public int[] getPartialPoint(final Map<String, Object> parameters) {
			final int[] partialPoint = new int[this.operands.length];
			int joinIdx = 0;
			for (int operandIdx = 0; operandIdx < this.operands.length; operandIdx++) {
				// rangeMapping is ascending, so one joinIdx walking it in step with operandIdx is
				// enough to skip the multi-valued columns. For example, mapping [1, 3] over four
				// operands fills only columns 0 and 2.
				if (joinIdx < getNumberOfOperandsWithMultipleValues() && operandIdx == this.rangeMapping[joinIdx]) {
					joinIdx += 1;
				} else {
					// Invariant : only operands with multiple values may have several positions.
					final TIntSet positions = this.operands[operandIdx].getPositions(parameters);
					// A single-valued operand with no position means no point can match, so the
					// whole lookup is empty.
					if (positions.size() == 0) {
						return null;
					}
					assert positions.size() == 1: "Too many positions returned by " + this.operands[operandIdx] + ": " + positions;
					partialPoint[operandIdx] = positions.iterator().next();
				}
			}
			return partialPoint;
		}

		/**
		 * @param operands The operands for which to create the join points.
		 * @return The column numbers of the operands on which there can be multiple values.
		 */
		public static int[] getJoinMapping(IDictionaryOperand[] operands) {
			// Ascending order is preserved, which getPartialPoint relies on.
			return IntStream.range(0, operands.length)
				// keep all operands which may have multiple values
				.filter(i -> !operands[i].hasAtMostOneValue())
				.toArray();
		}

	}


}
