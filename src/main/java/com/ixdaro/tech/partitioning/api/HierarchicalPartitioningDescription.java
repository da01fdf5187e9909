package com.ixdaro.tech.partitioning.api;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.node.PartitioningNodeDescription;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Describes a hierarchically partitioned dataset.
 * <p>
 * See {@link PartitioningNodeDescription} for a description of the tree structure.
 */

@EqualsAndHashCode(callSuper = true)
public final class HierarchicalPartitioningDescription extends PartitioningDescription {

  /**
   * The root node of the tree.
   */
  @Getter
  private final PartitioningNodeDescription rootNode;

  /**
   * The paths in the tree as the ordered list of hierarchy levels fields.
   * <p>
   * Given a fully-qualified path to a node, the i-th field corresponds to the field of the i-th level.
   */
  @Getter
  private final List<String> hierarchyFields;
  /**
   * Partitioning fields that are not computed from {@link #hierarchyFields}, and are reflected in the top levels of the hierarchy.
   */
  @Getter
  private final List<String> standaloneFields;

  /**
   * Constructor.
   *
   * @param fields                     The partitioning fields.
   * @param standaloneFields           The partitioning fields that are not computed from {@link #hierarchyFields}, and are reflected in the top levels of the hierarchy.
   * @param standaloneFunctions        The functions used to compute the standalone partitioning fields.
   * @param rootNode                   The root node of the tree.
   * @param hierarchicalisationMapping The hierarchy fields, as a path to a node in the tree.
   * @see PartitioningNodeDescription
   */
  public HierarchicalPartitioningDescription(
      final List<String> fields,
      final List<String> standaloneFields,
      final List<IPartitioningFunctionDescription> standaloneFunctions,
      final PartitioningNodeDescription rootNode,
      final List<String> hierarchicalisationMapping) {

    // Only the standalone functions reach the superclass, so its partitioningFunctions line up
    // with the first standaloneFields.size() entries of fields.
    super(fields, standaloneFunctions);

    this.rootNode = rootNode;
    // Copied into immutable lists; a null element throws.
    this.hierarchyFields = List.copyOf(hierarchicalisationMapping);
    this.standaloneFields = List.copyOf(standaloneFields);
  }

  @Override
  public String toHumanString() {
    final var func = new StringBuilder();

    // Pairs standalone function i with fields.get(i), which assumes the standalone fields come
    // first in fields. For example: "daily(D) | " followed by the tree's own form.
    if (!standaloneFields.isEmpty()) {
      // the standalone fields are at the root level
      func.append(IntStream.range(0, standaloneFields.size())
                           .mapToObj(i -> partitioningFunctions.get(i)
                                                               .toHumanString(partitioningFields.get(i)))
                           .collect(Collectors.joining(" | "))).append(" | ");
    }
    func.append(rootNode.toHumanString());

    return func.toString();
  }

  @Override
  public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
    // Always throws, because the tree's functions are not held in one flat list. Code that uses
    // the default toHumanString of the interface must not reach this on a hierarchical
    // description.
    throw new UnsupportedOperationException(
        "Could not get the partitioning functions of the whole hierarchical partitioning. Please either use getCartesianSubPartitioningFunctions() or getRootNode() to retrieve the partitioning functions in the Cartesian partitioning part or to retrieve the root node of the partitioning tree.");
  }

  /**
   * Returns the functions for the standalone fields only, in the same order.
   */
  public List<IPartitioningFunctionDescription> getStandaloneFunctions() {
    return this.partitioningFunctions;
  }

  @Override
  public boolean isUsedForPartitioning(final String fieldName) {
    // Only the standalone fields and their functions are passed; the hierarchy fields are not part
    // of this check.
    return isUsedForPartitioning(fieldName, standaloneFields, partitioningFunctions);
  }

}
