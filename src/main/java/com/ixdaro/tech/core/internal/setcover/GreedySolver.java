package com.ixdaro.tech.core.internal.setcover;

import java.util.Arrays;
import java.util.Set;

/**
 * Set covering solver based on a greedy strategy.
 */
public final class GreedySolver extends ASetCoverSolver {

	/**
	 * The percentage of elements to cover. It is included in [0,1].
	 */
	private final double coverProportion;

	/**
	 * The number of times an element needs to be covered. It represents the number of times an alert to cover appears in an insight.
	 */
	private final int[] elementOccurrences;

	/**
	 * The array is stored as given and sums to the occurrence total that the proportion applies
	 * to.
	 */
	public GreedySolver(
			final SetCoverInstance setCoverInstance,
			final double coverProportion,
			final int[] elementOccurrences
	) {
		super(setCoverInstance);
		this.coverProportion = coverProportion;
		this.elementOccurrences = elementOccurrences;
	}

	/**
	 * With every occurrence set to 1, the proportion applies to the number of elements.
	 */
	public GreedySolver(final SetCoverInstance setCoverInstance, final double coverProportion) {
		super(setCoverInstance);
		this.coverProportion = coverProportion;

		// Every element needs to be covered once
		this.elementOccurrences = new int[setCoverInstance.getUniverseSize()];
		Arrays.fill(this.elementOccurrences, 1);
	}

	@Override
	public PartialSetCoverSolution solve() {

		// The range is checked only when solving, not at construction.
		if (coverProportion > 1 || coverProportion < 0) {
			throw new IllegalArgumentException("The cover proportion " + coverProportion + " is not included in [0,1]");
		}

		// Rounding up keeps the target at or above the requested share. Example: proportion 0.5
		// with occurrences {1,2,1,1} (sum 5) gives ceil(2.5) = 3.
		final int numberOfOccurencesToCover = (int) Math.ceil(coverProportion * Arrays.stream(elementOccurrences).sum());
		final GreedySubsetSelector subsetSelector = new GreedySubsetSelector(setCoverInstance, numberOfOccurencesToCover, elementOccurrences);
		// Redundant subsets are dropped, but the reported covered elements still come from the
		// selector.
		final Set<Integer> selectedSubsets = removeRedundantSubsets(subsetSelector.findBestSolution());
		return new PartialSetCoverSolution(selectedSubsets, subsetSelector.getCoveredElements(), computeSolutionCost(selectedSubsets));
	}

}
