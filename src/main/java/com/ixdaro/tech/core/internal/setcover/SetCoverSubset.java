package com.ixdaro.tech.core.internal.setcover;

import java.util.Set;

/**
 * A subset of a {@link SetCoverInstance}.
 *
 * @param index position of the subset in the instance
 * @param weight cost of choosing the subset
 * @param coveredElements indexes of the elements it covers
 */
public record SetCoverSubset(int index, double weight, Set<Integer> coveredElements) {

	/** @return how many elements the subset covers */
	public int getNumberOfCoveredElements() {
		return coveredElements.size();
	}
}
