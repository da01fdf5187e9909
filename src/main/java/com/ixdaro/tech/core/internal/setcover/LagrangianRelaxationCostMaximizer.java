package com.ixdaro.tech.core.internal.setcover;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Data;
import lombok.RequiredArgsConstructor;

/**
 * Runs subgradient ascent on the Lagrangian relaxation and returns 0/1 subset vectors as candidate
 * starting points.
 */
final class LagrangianRelaxationCostMaximizer {

	/**
	 * The step starts at 2.0 and halves after 30 iterations without improvement. It ends after the
	 * 9th halving (about 0.0039), so at least 270 iterations run unless the optimality test
	 * returns first.
	 */
	private static final double STEP_SIZE_MIN = 0.005d;
	private final int[][] setCoverMatrix;
	private final List<SetCoverSubset> setCoverSubsets;
	private final int elementsToCoverNumber;
	private final int subsetsNumber;

	private final double costUpperBound;

	LagrangianRelaxationCostMaximizer(final SetCoverInstance setCoverInstance) {
		this.setCoverMatrix = setCoverInstance.getSetCoverMatrix();
		this.setCoverSubsets = setCoverInstance.getSubsets();
		this.subsetsNumber = setCoverInstance.getSubsetSize();
		this.elementsToCoverNumber = setCoverInstance.getUniverseSize();
		// The greedy cost of a full cover is an upper bound on the optimum. It is computed once
		// and used in both the step formula and the stopping test.
		this.costUpperBound = computeCostUpperBound(setCoverInstance);
	}

	private double computeCostUpperBound(final SetCoverInstance setCoverInstance) {
		final GreedySolver greedySolver = new GreedySolver(setCoverInstance, 1);

		return greedySolver.solve().getSolutionCost();
	}

	/**
	 * The sub-gradient ascent method to maximize the Lagrangian relaxation cost.
	 *
	 * @return The best Lagrangian solutions found
	 */
	public List<int[]> applySubGradientMethod() {
		// Initialization of the multipliers
		final double[] firstLagrangianMultiplier = IntStream
				.range(0, elementsToCoverNumber)
				.mapToDouble(this::initLagrangianMultiplier)
				.toArray();

		// The first entry is the solution for the initial multipliers, and its cost seeds the
		// running maximum.
		final List<LagrangianSolution> visitedLagrangianSolutions = initVisitedLagrangianSolutions(
				firstLagrangianMultiplier);

		final LagrangianCostMaximizationState state = new LagrangianCostMaximizationState(
				firstLagrangianMultiplier,
				visitedLagrangianSolutions.get(0).lagrangianCost
		);

		// Stopping authorization
		int iterationWithoutIncrease = 0;

		while (state.getStepSize() > STEP_SIZE_MIN) {
			final int[] lagrangianSolution = computeLagrangianSolution(state.getLagrangianMultipliers());

			final double lagrangianCost = computeLagrangianRelaxationCost(
					state.getLagrangianMultipliers(),
					lagrangianSolution
			);
			iterationWithoutIncrease++;

			if (lagrangianCost > state.getMaxLagrangianCost()) {
				state.setMaxLagrangianCost(lagrangianCost);
				// Reinitialization of the iterations authorizations
				iterationWithoutIncrease = 0;
			}

			visitedLagrangianSolutions.add(new LagrangianSolution(lagrangianSolution, lagrangianCost));

			final int[] subGradientVector = computeSubgradientVector(lagrangianSolution);

			// This test runs before the multiplier update, so the squared norm used there is never
			// zero.
			if (optimalSolutionFound(state.getMaxLagrangianCost(), subGradientVector)) {
				// On early exit, only the current solution is returned, not the visited history.
				return List.of(lagrangianSolution);
			}

			state.updateLagrangianMultipliers(subGradientVector, lagrangianCost);

			if (iterationWithoutIncrease >= LagrangianCostMaximizationState.MAX_ITERATION_WITHOUT_COST_INCREASE) {
				// Step size is divided by two after a constant number of iterations without improvement
				iterationWithoutIncrease = 0;
				state.divideStepSizeByTwo();
			}
		}
		return selectBestVisitedLagrangianSolutions(visitedLagrangianSolutions);
	}

	@Data
	private class LagrangianCostMaximizationState {

		static final int MAX_ITERATION_WITHOUT_COST_INCREASE = 30;
		// v vector in the define algorithm
		private double[] lagrangianMultipliers;
		// record lagrangian cost
		private double maxLagrangianCost;
		// value of t, which is divided by two when the cost stops increasing to scale the update of v vector
		private double stepSize;

		private LagrangianCostMaximizationState(
				final double[] firstLagrangianMultipliers,
				final double maxLagrangianCost
		) {
			this.lagrangianMultipliers = firstLagrangianMultipliers;
			this.maxLagrangianCost = maxLagrangianCost;
			// The step size t starts at 2.0.
			this.stepSize = 2.0;
		}

		private void updateLagrangianMultipliers(
				final int[] subgradientVector,
				final double lagrangianCost
		) {
			final double[] newLagrangianMultipliers = new double[elementsToCoverNumber];
			for (int elementIndex = 0; elementIndex < elementsToCoverNumber; elementIndex++) {
				// v[i] += t * (UB - L) * s[i] / ||s||^2. Example: t=2, UB=10, L=6, s[i]=1,
				// ||s||^2=4 gives +2.
				newLagrangianMultipliers[elementIndex] = lagrangianMultipliers[elementIndex] + stepSize
						* (costUpperBound - lagrangianCost) * subgradientVector[elementIndex]
						/ computeSquaredNormSubgradientVector(subgradientVector);
				// Multipliers are clamped at 0, since they price "at least once" constraints.
				newLagrangianMultipliers[elementIndex] = Math.max(newLagrangianMultipliers[elementIndex], 0);
			}
			lagrangianMultipliers = newLagrangianMultipliers;
		}

		private int computeSquaredNormSubgradientVector(final int[] subGradientVector) {
			return Arrays.stream(subGradientVector).map(value -> (int) Math.pow(value, 2)).sum();
		}

		private void divideStepSizeByTwo() {
			// t / 2
			stepSize *= 0.5;
		}
	}

	/**
	 * Initialization of the Lagrange multiplier for the i-th line v[i] = min over j in J (i) of : (c[j]/number of element in alert j)
	 *
	 * @param elementIndex the i-th line of the multiplier vector v
	 * @return value to assign to v[i]
	 */
	private double initLagrangianMultiplier(final int elementIndex) {
		// The minimum of weight / covered count over the subsets covering this element. For
		// example, (4 over 2 elements, 3 over 1 element) gives 2.0. An element no subset covers
		// throws NoSuchElementException.
		return IntStream.range(0, subsetsNumber)
				.filter(subsetIndex -> setCoverMatrix[elementIndex][subsetIndex] == 1)
				.mapToDouble(subsetIndex ->
						setCoverSubsets.get(subsetIndex).weight() / setCoverSubsets.get(subsetIndex)
								.getNumberOfCoveredElements()
					)
				.min()
				.orElseThrow();
	}

	private List<LagrangianSolution> initVisitedLagrangianSolutions(final double[] firstLagrangianMultipliers) {
		final List<LagrangianSolution> visitedLagrangianSolutions = new ArrayList<>();

		final int[] firstLagrangianSolution = computeLagrangianSolution(firstLagrangianMultipliers);
		final double firstLagrangianCost = computeLagrangianRelaxationCost(
				firstLagrangianMultipliers,
				firstLagrangianSolution
		);
		visitedLagrangianSolutions.add(new LagrangianSolution(firstLagrangianSolution, firstLagrangianCost));
		return visitedLagrangianSolutions;
	}

	/**
	 * Check if an optimal solution has been found.
	 *
	 * @param maxLagrangianCost Maximum Lagrangian cost corresponding to d(v) = Û define in the algorithm.
	 * @param subgradientVector Subgradient vector: s in the algorithm definition.
	 * @return True if the ceiled Lagrangian cost reaches the upper bound computed by the greedy strategy (the Lagrangian
	 * cost being a lower bound of the optimal cost) or if the subgradient vector is null.
	 */
	private boolean optimalSolutionFound(
			final double maxLagrangianCost,
			final int[] subgradientVector
	) {
		final boolean lagrangianCostGreaterThanUpperBound = costUpperBound <= Math.ceil(maxLagrangianCost);
		// All zeros means every element is covered exactly once, which makes the Lagrangian
		// solution a cover.
		final boolean nullSubGradientVector = !IntStream.of(subgradientVector).anyMatch(i -> i != 0);
		return lagrangianCostGreaterThanUpperBound
				|| nullSubGradientVector;
	}

	/**
	 * A subset is chosen only when its reduced cost is strictly negative; a zero reduced cost
	 * leaves it out.
	 */
	private int[] computeLagrangianSolution(final double[] lagrangianMultipliers) {
		final int[] lagrangianSolution = new int[subsetsNumber];
		for (int subsetIndex = 0; subsetIndex < subsetsNumber; subsetIndex++) {
			double reducedCost = setCoverSubsets.get(subsetIndex).weight();
			for (int elementIndex = 0; elementIndex < elementsToCoverNumber; elementIndex++) {
				reducedCost -= setCoverMatrix[elementIndex][subsetIndex] * lagrangianMultipliers[elementIndex];
			}
			// If c[i] - sum over j in J (i) of a[i][k]*v[k] < 0 then x[i] = 1 otherwise x[i] = 0
			lagrangianSolution[subsetIndex] = reducedCost < 0 ? 1 : 0;
		}
		return lagrangianSolution;
	}

	/**
	 * Compute the subgradient vector: s[i] = 1 - sum over j in J of a[i][j]*x[j].
	 *
	 * @param lagrangianSolution Solutions to suit Lagrangian relaxation optimization
	 * @return Subgradient vector
	 */
	private int[] computeSubgradientVector(final int[] lagrangianSolution) {
		// s[i] is 1 when element i is uncovered, 0 when it is covered once, and negative when it
		// is covered more than once.
		final int[] subgradientVector = new int[elementsToCoverNumber];
		for (int elementIndex = 0; elementIndex < elementsToCoverNumber; elementIndex++) {
			subgradientVector[elementIndex] = 1;

			for (int subsetIndex = 0; subsetIndex < subsetsNumber; subsetIndex++) {
				subgradientVector[elementIndex] -=
						setCoverMatrix[elementIndex][subsetIndex] * lagrangianSolution[subsetIndex];
			}
		}
		return subgradientVector;
	}

	/**
	 * L(v) = sum c[j]*x[j] + sum v[i]*(1 - sum a[i][j]*x[j]), a lower bound on the optimal cover
	 * cost.
	 */
	private double computeLagrangianRelaxationCost(final double[] lagrangianMultipliers, final int[] lagrangianSolution) {
		// v = sum over subset of : c[j]*x[j]
		double lagrangianRelaxationCost = IntStream.range(0, subsetsNumber)
				.mapToDouble(subsetIndex -> setCoverSubsets.get(subsetIndex).weight() * lagrangianSolution[subsetIndex])
				.sum();
		// + sum over elems: v[i] * (1- sum over j in J_i : a[i][j]*x[j])
		for (int elementIndex = 0; elementIndex < elementsToCoverNumber; elementIndex++) {
			int inclusiveSolutionSubsets = 0;
			for (int subsetIndex = 0; subsetIndex < subsetsNumber; subsetIndex++) {
				inclusiveSolutionSubsets +=
						setCoverMatrix[elementIndex][subsetIndex] * lagrangianSolution[subsetIndex];
			}
			lagrangianRelaxationCost += lagrangianMultipliers[elementIndex] * (1 - inclusiveSolutionSubsets);
		}
		return lagrangianRelaxationCost;
	}

	/**
	 * Keep the 100 visited solutions with the highest Lagrangian cost.
	 *
	 * @param visitedLagrangianSolutions Initial list of solutions
	 * @return The 100 solutions with the highest Lagrangian cost
	 */
	private List<int[]> selectBestVisitedLagrangianSolutions(
			final List<LagrangianSolution> visitedLagrangianSolutions
	) {
		visitedLagrangianSolutions.sort(LagrangianSolution.SOLUTION_COMPARATOR);
		// At most 100 candidates are kept, highest Lagrangian cost first.
		final int sizeTokeep = Math.min(visitedLagrangianSolutions.size(), 100);
		return visitedLagrangianSolutions
				.subList(0, sizeTokeep)
				.stream()
				.map(s -> s.solution)
				.collect(Collectors.toList());
	}

	@RequiredArgsConstructor
	private static class LagrangianSolution {

		private final int[] solution;
		private final double lagrangianCost;

		/**
		 * Sorts in descending order of Lagrangian cost.
		 */
		static final Comparator<LagrangianSolution> SOLUTION_COMPARATOR = (o1, o2) ->
				Double.compare(o2.lagrangianCost, o1.lagrangianCost);
	}
}
