package com.ixdaro.tech.partitioning.api;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Describes an adaptive partitioning.
 */
@EqualsAndHashCode
public final class AdaptivePartitioningDescription implements IPartitioningDescription {

  /**
   * Shared by all adaptive descriptions.
   */
  public static final String ADAPTIVE_HUMAN_STRING = "Adaptive";

  /**
   * The partitioning fields.
   */
  @Getter
  private final List<String> partitioningFields;

  /**
   * The functions used by the partitioning.
   * <p>
   * The i-th function applies to the i-th field of {@link #getPartitioningFields()}.
   */
  @Getter
  private final List<IPartitioningFunctionDescription> partitioningFunctions;

  /**
   * Constructor of a description for an adaptive partitioning of a dataset.
   *
   * @param fields fields used to compute the partitioning
   */
  public AdaptivePartitioningDescription(List<String> fields) {
    // Copied into an immutable list, so later changes to the caller's list are not seen here. A
    // null element throws.
    this.partitioningFields = List.copyOf(fields);
    // One shared adaptive function per field, keeping the i-th function aligned with the i-th
    // field. The list is immutable.
    this.partitioningFunctions = Collections.nCopies(fields.size(), AdaptiveFunctionDescription.INSTANCE);
  }

  @Override
  public boolean isUsedForPartitioning(final String fieldName) {
    return this.partitioningFields.contains(fieldName);
  }

  /**
   * Description of the partitioning function of an adaptive partitioning.
   */
  private static class AdaptiveFunctionDescription implements IPartitioningFunctionDescription {

    /**
     * The unique instance of this class.
     */
    public static final AdaptiveFunctionDescription INSTANCE = new AdaptiveFunctionDescription();

    public static final String FUNCTION_NAME = "Adaptive";

    /**
     * A new instance on each call. Every compute, inverse and cardinality call on it throws.
     */
    @Override
    public IntIntFunction toFunction() {
      return new AdaptiveFunction();
    }

    @Override
    public String toHumanString(Collection<String> fields) {
      // With fields "a" and "b" this gives "Adaptive(a, b)".
      return this + "(" + String.join(", ", fields) + ")";
    }

    @Override
    public String toString() {
      return FUNCTION_NAME;
    }

    /**
     * Equal only to the singleton, which lets the generated equals of the description compare its
     * function lists.
     */
    @Override
    public boolean equals(final Object obj) {
      return obj == INSTANCE;
    }
  }

  /**
   * An adaptive function but that cannot be used for computation.
   */
  private static class AdaptiveFunction implements IntIntFunction {

    private static final String EXCEPTION = "Cannot compute with adaptive function.";

    @Override
    public int compute(int variable) {
      throw new IxdaRoRuntimeException(EXCEPTION);
    }

    @Override
    public int compute(IntIntFunction previousFunction, int previousMemberVisibleFromChild) {
      throw new IxdaRoRuntimeException(EXCEPTION);
    }

    @Override
    public boolean isInvertible() {
      // Returns false without throwing, so callers can check this before calling inverse.
      return false;
    }

    @Override
    public int inverse(int v) {
      throw new IxdaRoRuntimeException(EXCEPTION);
    }

    @Override
    public int getCardinality() {
      throw new IxdaRoRuntimeException(EXCEPTION);
    }

    @Override
    public boolean isFunctionOf(IntIntFunction parentFunction) {
      // Never a function of a parent, so no derivation from another partitioning applies.
      return false;
    }

    @Override
    public String toHumanString(Collection<String> fields) {
      return getDescription().toHumanString(fields);
    }

    @Override
    public IPartitioningFunctionDescription getDescription() {
      return AdaptiveFunctionDescription.INSTANCE;
    }
  }

}
