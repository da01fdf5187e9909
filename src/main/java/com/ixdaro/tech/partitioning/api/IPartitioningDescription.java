package com.ixdaro.tech.partitioning.api;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Describes the functions used to compute the values of the diverse partition identifiers.
 * <p>
 * e.g. if we consider a partitioning of a dataset into chunks on daily values of fields <i>Business Date</i> and <i>Grid</i>, the <i>Business Date</i> chunks would typically not be described in terms of its values in the resulting dataset (e.g. <i>2022/08/12</i>,	<i>2022/08/13</i>, etc.), but by the range of values they cover, in this case: <i>daily</i>.
 *
 * @see IPartitioningKey
 */
public sealed interface IPartitioningDescription
    permits ConstantPartitioningDescription, PartitioningDescription, AdaptivePartitioningDescription {

  String SUB_PARTITIONING_SEPARATOR = "|";

  /**
   * Retrieves a {@link List} describing the distinct functions used in the partitioning.
   * <p>
   * The i-th function must be applied to the i-th field of {@link #getPartitioningFields()}.
   */
  List<IPartitioningFunctionDescription> getPartitioningFunctions();

  /**
   * Retrieves the keys of the partitioning fields by the service.
   */
  List<String> getPartitioningFields();

  /**
   * Retrieves a human-friendly representation of the partitioning columns and the operations used to partition on them.
   * <p>
   * e.g. for dates on fields F1 and F2, it may be `daily(F1) | daily(F2)`.
   */
  default String toHumanString() {
    // Pairs functions and fields by index, so the functions list must be at least as long as the
    // fields list.
    final var partitioningFields = getPartitioningFields();
    final var partitioningFunctions = getPartitioningFunctions();


    // Fields F1 and F2 partitioned daily give "daily(F1) | daily(F2)". With no fields, the result
    // is "".
    return IntStream.range(0, partitioningFields.size())
                    .mapToObj(i -> partitioningFunctions.get(i)
                                                        .toHumanString(partitioningFields.get(i)))
                    .collect(Collectors.joining(" | "));
  }

  /**
   * Returns whether the field is part of the fields used for the partitioning.
   *
   * @param fieldName the name of the field to look for
   */
  boolean isUsedForPartitioning(String fieldName);
}
