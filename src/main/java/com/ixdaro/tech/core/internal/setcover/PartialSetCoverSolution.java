package com.ixdaro.tech.core.internal.setcover;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** A solution that may cover only part of the elements; it tells which ones it covers. */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public final class PartialSetCoverSolution extends SetCoverSolution {

	/** Indexes of the elements covered by the selection. */
	private final Set<Integer> coveredElements;

	/**
	 * @param selectedSubsets the chosen subsets
	 * @param coveredElements the elements they cover
	 * @param solutionCost the sum of their weights
	 */
	public PartialSetCoverSolution(
			final Set<Integer> selectedSubsets,
			final Set<Integer> coveredElements,
			final double solutionCost) {
		super(selectedSubsets, solutionCost);
		this.coveredElements = coveredElements;
	}
}
