package com.ixdaro.tech.numalib.internal.pool;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.security.InvalidParameterException;

/**
 * The two thread placement policies available.
 *
 * <ul>
 *   <li>Free: threads are not placed.
 *   <li>Placed: threads are placed.
 * </ul>
 *
 */
public enum PlacementPolicies {
  /** Do not place threads. */
  FREE, // NOPMD

  /** Place threads. */
  PLACED; // NOPMD

  /** The selected placement policy, read from properties. */
  public static PlacementPolicies SELECTED_POLICY;

  static {
    // read property policy
    final String placementPolicy =
        PropertyRegistry.getString(IxdaRoProperty.NUMA_POLICY_PROPERTY, "placed");
    // check value
    if (placementPolicy.equals("free")) {
      // The match is exact and case sensitive, so "Free", "PLACED" or a value with spaces reaches
      // the error branch.
      SELECTED_POLICY = PlacementPolicies.FREE;
    } else if (placementPolicy.equals("placed")) {
      SELECTED_POLICY = PlacementPolicies.PLACED;
    } else {
      // Throwing here fails class initialization, so every use of this enum fails instead of
      // falling back to a default.
      throw new InvalidParameterException(
          IxdaRoProperty.NUMA_POLICY_PROPERTY + " should either be 'free' or 'placed'");
    }
  }
}
