package com.ixdaro.tech.core.internal.setcover;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Data;

@Data
public final class SetCoverInstance {

	private List<SetCoverSubset> subsets;

	/**
	 * Rows are elements and columns are subsets; only an entry equal to 1 means covered.
	 */
	private int[][] setCoverMatrix;

	/**
	 * Create a set covering problem instance.
	 *
	 * @param setCoverMatrix The position x subset matrix. setCoverMatrix(i,j) == 1 if position i is covered by subset j
	 * @param setCoverWeights The subset weights
	 */
	public SetCoverInstance(final int[][] setCoverMatrix, final double[] setCoverWeights) {
		this.setCoverMatrix = setCoverMatrix;

		// The number of subsets comes from the weights length, so every matrix row needs at least
		// that many columns.
		this.subsets = IntStream
				.range(0, setCoverWeights.length)
				.mapToObj(subsetIndex -> createSubset(subsetIndex, setCoverWeights))
				.collect(Collectors.toList());
	}

	private SetCoverSubset createSubset(final int subsetIndex, final double[] setCoverWeights) {
		final Set<Integer> coveredElements = IntStream.range(0, setCoverMatrix.length)
				.filter(elementIndex -> setCoverMatrix[elementIndex][subsetIndex] == 1)
				.boxed()
				.collect(Collectors.toSet());

		return new SetCoverSubset(
				subsetIndex,
				setCoverWeights[subsetIndex],
				coveredElements
		);
	}

	/**
	 * The universe size is the number of matrix rows, so an empty matrix gives 0.
	 */
	public int getUniverseSize() {
		return setCoverMatrix.length;
	}

	int getSubsetSize() {
		return subsets.size();
	}

}
