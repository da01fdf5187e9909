/*
 * Value object describing one reference: its name, owner and target store names, the owner and
 * target field names with their positions, and the target store metadata. Lombok generates the
 * all-fields constructor, getters, equals, hashCode and toString from these fields.
 */
package com.ixdaro.database.datastore.private_.reference.impl;

import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Container of metadata of a reference.<br>
 * A reference registers correspondence between columns from two different stores.
 *
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class ReferenceMetadata implements IReferenceMetadata {

  private static final long serialVersionUID = 1L;

  /**
   * The three name getters carry the JmxAttribute annotation.
   */
  @Getter(onMethod_ = @JmxAttribute)
  private final String name;
  @Getter(onMethod_ = @JmxAttribute)
  private final String ownerStoreName;
  @Getter(onMethod_ = @JmxAttribute)
  private final String targetStoreName;

  private final List<String> ownerFieldNames;
  private final List<String> targetFieldNames;

  /**
   * The position arrays are left out of toString, but they still take part in equals and hashCode.
   */
  @ToString.Exclude
  private final int[] ownerFieldPositions;
  @ToString.Exclude
  private final int[] targetFieldPositions;

  /**
   * Two instances with the same names, fields and positions are equal whatever target store
   * metadata they hold.
   */
  @EqualsAndHashCode.Exclude
  @ToString.Exclude
  private final IStoreMetadata targetStoreMetadata;

}
