package com.ixdaro.tech.core.internal.setcover;

import java.util.Set;

/** The result of an {@link ISetCoverSolver}. */
public interface ISetCoverSolution {

	/** @return the indexes of the chosen subsets */
	Set<Integer> getSelectedSubsets();

	/** @return the sum of the weights of the chosen subsets */
	double getSolutionCost();
}
