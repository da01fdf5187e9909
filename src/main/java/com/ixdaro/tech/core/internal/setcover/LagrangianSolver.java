/*
 * Solves set cover from a Lagrangian relaxation: the subgradient maximizer returns either one
 * solution that met its stop test or up to 100 best visited 0/1 vectors. Each vector is turned
 * into a cover by preselecting its chosen subsets in a greedy selector, letting findBestSolution
 * finish it, and pruning redundant subsets. The cheapest of these covers is returned.
 */
package com.ixdaro.tech.core.internal.setcover;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class LagrangianSolver extends ASetCoverSolver {

	public LagrangianSolver(final SetCoverInstance setCoverInstance) {
		super(setCoverInstance);
	}

	@Override
	public SetCoverSolution solve() {
		final LagrangianRelaxationCostMaximizer lagrangianRelaxationCostMaximizer = new LagrangianRelaxationCostMaximizer(setCoverInstance);
		final List<int[]> visitedLagrangianSolution = lagrangianRelaxationCostMaximizer.applySubGradientMethod();
		// Convert Lagrangian solutions to valid set covering solutions
		return visitedLagrangianSolution
				.stream()
				.map(this::convertLagrangianSolutionToValidCover)
				.min(Comparator.comparingDouble(SetCoverSolution::getSolutionCost))
				.orElseThrow();
	}

	private SetCoverSolution convertLagrangianSolutionToValidCover(final int[] lagrangianSolution) {
		// Indexes j with x[j] == 1, in ascending order; they are forced into the selector before
		// it completes the cover.
		final List<Integer> partialSolution = IntStream.range(0, lagrangianSolution.length)
				.filter(i -> lagrangianSolution[i] == 1)
				.boxed()
				.distinct()
				.collect(Collectors.toList());

		// The universe size is passed as the amount to cover, so each element is to be covered
		// once.
		final GreedySubsetSelector greedySelector = new GreedySubsetSelector(setCoverInstance, setCoverInstance.getUniverseSize());

		for (final Integer subsetIndex : partialSolution) {
			greedySelector.selectSubset(subsetIndex);
		}

		// Redundancy is tested from the end of the returned list back to its start.
		final Set<Integer> solution =
				removeRedundantSubsets(greedySelector.findBestSolution());

		return new SetCoverSolution(
				solution,
				computeSolutionCost(solution)
		);
	}
}
