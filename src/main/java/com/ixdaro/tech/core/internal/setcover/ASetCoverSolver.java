package com.ixdaro.tech.core.internal.setcover;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;

/**
 * Solvers share one instance, and every subset index they handle is a position in its subset list.
 */
@AllArgsConstructor
public abstract class ASetCoverSolver implements ISetCoverSolver {

	protected final SetCoverInstance setCoverInstance;

	/**
	 * Cost is the sum of the chosen subsets' weights, so an empty selection costs 0.
	 */
	double computeSolutionCost(final Set<Integer> solution) {
		return solution.stream()
				.mapToDouble(
						subsetIndex -> setCoverInstance.getSubsets().get(subsetIndex).weight()
					)
				.sum();
	}

	/**
	 * Check if the subset enable to cover every position in the universe.
	 *
	 * @param subsetIndexes The subsets indexes
	 * @return true if all alerts are covered by subsetIndexes
	 */
	public boolean isCoverValid(final Set<Integer> subsetIndexes) {
		// The universe is every element index from 0 to the universe size minus 1. An empty
		// universe counts as covered by any selection.
		final Set<Integer> elementsToCover = IntStream
				.range(0, setCoverInstance.getUniverseSize())
				.boxed()
				.collect(Collectors.toSet());

		return isTargetCoveredBySubsets(elementsToCover, subsetIndexes);
	}

	/**
	 * For all position in target, check that a subset enables to cover it.
	 *
	 * @param target The indexes of alert to cover
	 * @param subsetIndexes The subsets indexes
	 * @return true if all alerts in target are covered by subsetIndexes
	 */
	protected boolean isTargetCoveredBySubsets(final Set<Integer> target, final Set<Integer> subsetIndexes) {
		// This is the union of the elements covered by the given subsets, so a subset listed twice
		// adds nothing.
		final Set<Integer> coveredElements = subsetIndexes
				.stream()
				.flatMap(
						subsetIndex -> setCoverInstance
								.getSubsets()
								.get(subsetIndex)
								.coveredElements()
								.stream()
					)
				.collect(Collectors.toSet());

		return coveredElements.containsAll(target);
	}

	/**
	 * Remove subsets that do not bring any added value to the global covering: the subsets that when removed, every time their covered elements
	 * are covered one more time at least by the subsets staying in the covering.
	 *
	 * @param subsetIndexes The subsets indexes forming a cover
	 * @return A cover without the redundant subsets (with respect to some ordering) of the input cover
	 */
	protected Set<Integer> removeRedundantSubsets(final List<Integer> subsetIndexes) {
		// Counts come from the matrix entries equal to 1, which are the same entries each subset's
		// covered elements were built from. This keeps later decrements consistent.
		final long[] elementOccurrences = getElementOccurrences(subsetIndexes);

		// We iterate on the subsets in reverse order of the list
		for (int index = subsetIndexes.size() - 1; index >= 0; index--) {
			// The Integer is boxed on purpose, so List.remove(Object) removes by value, not by
			// position. The caller's list is modified in place and must be mutable.
			final Integer subsetIndex = subsetIndexes.get(index);
			// All elements covered by a subset must be covered at least twice to consider removal
			if (isTargetSubsetRedundant(subsetIndex, elementOccurrences)) {
				subsetIndexes.remove(subsetIndex);
				// Counts must drop before the next check. Otherwise two subsets that both cover an
				// element exactly twice could each be judged redundant, leaving that element
				// uncovered.
				removeSubsetFromOccurrences(subsetIndex, elementOccurrences);
			}
		}

		// The result keeps no order, and every element of the input cover is still covered at
		// least once.
		return new HashSet<>(subsetIndexes);
	}

	/**
	 * Count the number of occurrences of every element across all subsets of a given subsetIndexes.
	 *
	 * @param subsetIndexes The subsets indexes
	 * @return for all elements the number of time they appear in subsetIndexes
	 */
	private long[] getElementOccurrences(final List<Integer> subsetIndexes) {
		// For each element, this counts how many listed subsets cover it, scanning the whole list
		// per element.
		return IntStream.range(0, setCoverInstance.getUniverseSize())
				.mapToLong(
						elementIndex -> subsetIndexes
								.stream()
								.filter(subsetIndex ->
										setCoverInstance.getSetCoverMatrix()[elementIndex][subsetIndex] == 1)
								.count()
					)
				.toArray();
	}

	/**
	 * Remove the consideration of a subset in the occurrence table.
	 *
	 * @param subsetToRemove The subset to consider as removed
	 * @param elementOccurrences The initial element occurrences
	 */
	private void removeSubsetFromOccurrences(final Integer subsetToRemove, final long[] elementOccurrences) {
		setCoverInstance.getSubsets()
				.get(subsetToRemove)
				.coveredElements()
				.forEach(elementIndex -> elementOccurrences[elementIndex] -= 1);
	}

	/**
	 * A set covering another one is said to be redundant if, for every alert covered by the bigger set it is also covered by another set: you can remove the bigger set.
	 *
	 * @param targetIndex The set to analyze for covering redundancy
	 * @param elementOccurrences The number of appearances of every elements across the current cover
	 * @return true if the subset can be removed from the cover
	 */
	private boolean isTargetSubsetRedundant(final Integer targetIndex, final long[] elementOccurrences) {
		// A count of at least 2 means the element stays covered after this subset is dropped.
		return setCoverInstance.getSubsets()
				.get(targetIndex)
				.coveredElements()
				.stream()
				.allMatch(coveredElementIndex -> elementOccurrences[coveredElementIndex] >= 2);
	}

}
