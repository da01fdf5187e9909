package com.ixdaro.tech.core.internal.setcover;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/** A set of chosen subsets and its cost. */
@Getter
@ToString
@EqualsAndHashCode
@RequiredArgsConstructor
public class SetCoverSolution implements ISetCoverSolution {

	private final Set<Integer> selectedSubsets;

	private final double solutionCost;
}
