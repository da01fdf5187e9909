package com.ixdaro.tech.core.internal.setcover;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses subsets one by one, each time the subset with the lowest weight per newly covered
 * element occurrence, until the wanted number of occurrences is covered or no subset covers
 * anything new (some elements are covered by no subset): the selection then covers all it can.
 */
final class GreedySubsetSelector {

	private final SetCoverInstance setCoverInstance;

	/** Number of element occurrences the selection must cover. */
	private final int numberOfOccurrencesToCover;

	/** Weight of each element: how many times it counts once covered. */
	private final int[] elementOccurrences;

	private final List<Integer> selectedSubsets = new ArrayList<>();

	private final Set<Integer> coveredElements = new HashSet<>();

	private int coveredOccurrences;

	/**
	 * @param setCoverInstance the instance
	 * @param numberOfOccurrencesToCover number of element occurrences to cover
	 * @param elementOccurrences how many times each element counts
	 */
	GreedySubsetSelector(
			final SetCoverInstance setCoverInstance,
			final int numberOfOccurrencesToCover,
			final int[] elementOccurrences) {
		this.setCoverInstance = setCoverInstance;
		this.numberOfOccurrencesToCover = numberOfOccurrencesToCover;
		this.elementOccurrences = elementOccurrences;
	}

	/**
	 * Every element counts once.
	 *
	 * @param setCoverInstance the instance
	 * @param numberOfElementsToCover number of elements to cover
	 */
	GreedySubsetSelector(final SetCoverInstance setCoverInstance, final int numberOfElementsToCover) {
		this(setCoverInstance, numberOfElementsToCover, ones(setCoverInstance.getUniverseSize()));
	}

	private static int[] ones(final int size) {
		final int[] ones = new int[size];
		Arrays.fill(ones, 1);
		return ones;
	}

	/**
	 * Adds a subset to the selection.
	 *
	 * @param subsetIndex the subset
	 */
	void selectSubset(final int subsetIndex) {
		if (selectedSubsets.contains(subsetIndex)) {
			return;
		}
		selectedSubsets.add(subsetIndex);
		for (final Integer element : setCoverInstance.getSubsets().get(subsetIndex).coveredElements()) {
			if (coveredElements.add(element)) {
				coveredOccurrences += elementOccurrences[element];
			}
		}
	}

	/**
	 * Completes the selection greedily.
	 *
	 * @return the selected subsets, in the order they were selected (a mutable list)
	 */
	List<Integer> findBestSolution() {
		while (coveredOccurrences < numberOfOccurrencesToCover) {
			final int best = findBestSubset();
			if (best < 0) {
				// Nothing left to gain: the remaining elements are covered by no subset.
				break;
			}
			selectSubset(best);
		}
		return selectedSubsets;
	}

	/** @return the subset with the lowest weight per newly covered occurrence, or -1 */
	private int findBestSubset() {
		int best = -1;
		double bestRatio = Double.POSITIVE_INFINITY;
		final List<SetCoverSubset> subsets = setCoverInstance.getSubsets();
		for (int subsetIndex = 0; subsetIndex < subsets.size(); subsetIndex++) {
			if (selectedSubsets.contains(subsetIndex)) {
				continue;
			}
			int gain = 0;
			for (final Integer element : subsets.get(subsetIndex).coveredElements()) {
				if (!coveredElements.contains(element)) {
					gain += elementOccurrences[element];
				}
			}
			if (gain > 0) {
				final double ratio = subsets.get(subsetIndex).weight() / gain;
				if (ratio < bestRatio) {
					bestRatio = ratio;
					best = subsetIndex;
				}
			}
		}
		return best;
	}

	/** @return the indexes of the elements covered by the selection */
	Set<Integer> getCoveredElements() {
		return coveredElements;
	}
}
