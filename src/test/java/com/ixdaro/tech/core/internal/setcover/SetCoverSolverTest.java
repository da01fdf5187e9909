/*
 * Checks the set-cover solvers on a small instance. The greedy solver may stop once a requested
 * proportion of elements is covered, or pay more than the optimum for a full cover. The Lagrangian
 * solver finds the cheapest full cover, and an element no subset covers defeats it.
 */
package com.ixdaro.tech.core.internal.setcover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.NoSuchElementException;
import java.util.Set;
import org.junit.jupiter.api.Test;

class SetCoverSolverTest {

  /** Subsets: S0={0,1,2,3} w5, S1={0,3} w4, S2={0,2} w4, S3={2,4} w1, S4={0,1,4} w3. */
  private static SetCoverInstance instance() {
    // Each row is an element and each column a subset: row 0 {1, 1, 1, 0, 1} puts element 0 in S0,
    // S1, S2 and S4.
    return new SetCoverInstance(
        new int[][] {
          {1, 1, 1, 0, 1}, {1, 0, 0, 0, 1}, {1, 0, 1, 1, 0}, {1, 1, 0, 0, 0}, {0, 0, 0, 1, 1}
        },
        new double[] {5, 4, 4, 1, 3});
  }

  @Test
  void greedyCoversTheRequestedProportion() {
    final GreedySolver solver = new GreedySolver(instance(), 0.6);
    final PartialSetCoverSolution solution = solver.solve();
    // 3 of 5 elements needed: S3 (ratio 1/2) then S4 (3 per 2 new elements).
    assertEquals(Set.of(3, 4), solution.getSelectedSubsets());
    assertEquals(Set.of(0, 1, 2, 4), solution.getCoveredElements());
    // The cost is 1 for S3 plus 3 for S4.
    assertEquals(4.0, solution.getSolutionCost(), 1e-9);
    // Element 3 stays uncovered, so the selection is not a full cover.
    assertFalse(solver.isCoverValid(solution.getSelectedSubsets()));
  }

  @Test
  void lagrangianFindsTheOptimalCoverWhereGreedyDoesNot() {
    final SetCoverInstance instance = instance();
    // A full greedy cover adds S1 (weight 4) for element 3 after S3 and S4: 1 + 3 + 4 = 8.
    assertEquals(8.0, new GreedySolver(instance, 1).solve().getSolutionCost(), 1e-9);

    final LagrangianSolver solver = new LagrangianSolver(instance);
    final SetCoverSolution solution = solver.solve();
    // S0 covers {0, 1, 2, 3} and S3 adds 4, for 5 + 1 = 6.
    assertEquals(Set.of(0, 3), solution.getSelectedSubsets());
    assertEquals(6.0, solution.getSolutionCost(), 1e-9);
    assertTrue(solver.isCoverValid(solution.getSelectedSubsets()));
  }

  @Test
  void elementCoveredByNoSubset() {
    // Element 2 is covered by no subset.
    final SetCoverInstance instance =
        new SetCoverInstance(new int[][] {{1, 0}, {0, 1}, {0, 0}}, new double[] {1, 2});
    // A proportion of 1 asks for every element, and element 2 cannot be covered.
    final GreedySolver greedy = new GreedySolver(instance, 1);
    final PartialSetCoverSolution partial = greedy.solve();
    // The greedy selection stops once nothing more can be covered.
    assertEquals(Set.of(0, 1), partial.getSelectedSubsets());
    assertEquals(Set.of(0, 1), partial.getCoveredElements());
    assertFalse(greedy.isCoverValid(partial.getSelectedSubsets()));
    // The Lagrangian multiplier of an uncovered element has no candidate subset.
    assertThrows(NoSuchElementException.class, () -> new LagrangianSolver(instance).solve());
  }

  @Test
  void proportionOutsideZeroOneIsRejected() {
    // A proportion above 1 is rejected when solving.
    assertThrows(IllegalArgumentException.class, () -> new GreedySolver(instance(), 1.5).solve());
  }
}
