/*
 * Contract for set-cover solvers: each run produces an ISetCoverSolution.
 */
package com.ixdaro.tech.core.internal.setcover;

public interface ISetCoverSolver {

	ISetCoverSolution solve();

}
