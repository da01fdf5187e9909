/*
 * Describes a partitioning with no fields, as one shared instance whose field and function lists
 * are both empty.
 */
package com.ixdaro.tech.partitioning.api;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;

import java.util.Collections;
import java.util.List;

/**
 * Describes a {@link IPartitioningKey} with no field.
 */
@SuppressWarnings("java:S6548")
public final class ConstantPartitioningDescription implements IPartitioningDescription {

  /**
   * The constructor is private, so this is the only instance.
   */
  public static final ConstantPartitioningDescription INSTANCE = new ConstantPartitioningDescription();

  private ConstantPartitioningDescription() {
    // no instantiation allowed
  }

  @Override
  public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
    return Collections.emptyList();
  }

  @Override
  public List<String> getPartitioningFields() {
    return Collections.emptyList();
  }

  @Override
  public boolean isUsedForPartitioning(final String fieldName) {
    // Returns false for any name, because no field takes part.
    return false;
  }

  @Override
  public boolean equals(final Object o) {
    // Equality by identity works because no other instance can exist.
    return o == INSTANCE;
  }

  @Override
  public int hashCode() {
    // Both lists are empty and have hash 1, so this always yields 31 * 1 + 1 = 32.
    return 31 * getPartitioningFunctions().hashCode() + getPartitioningFields().hashCode();
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }

  @Override
  public String toHumanString() {
    return "";
  }
}
