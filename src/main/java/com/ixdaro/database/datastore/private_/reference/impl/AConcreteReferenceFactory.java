/*
 * Base for reference factories: it holds the reference metadata and a dictionary factory, and
 * builds, for a given target partition, a mapper from a target point to a dictionary key.
 * createMapper(int) gets that partition's dictionary from the factory and wraps it according to
 * how many fields the reference joins on. Equality and hash code depend on the metadata alone, and
 * the JMX getters read their values from it.
 */
package com.ixdaro.database.datastore.private_.reference.impl;

import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.database.datastore.private_.reference.IConcreteReferenceFactory;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Common factory implementation.
 *
 * @see #createMapper(int)
 */
@EqualsAndHashCode
public abstract class AConcreteReferenceFactory implements IConcreteReferenceFactory {

  /**
   * The metadata of the reference associated with this group.
   */
  @Getter
  protected final IReferenceMetadata metadata;

  /**
   * Left out of equals and hashCode, so two factories with equal metadata compare equal whatever
   * their dictionary factories are.
   */
  @EqualsAndHashCode.Exclude
  private IPartitionDictionaryFactory dictionaryFactory;

  protected AConcreteReferenceFactory(
    final IReferenceMetadata metadata,
    final IPartitionDictionaryFactory dictionaryFactory) {
    this.metadata = metadata;
    this.dictionaryFactory = dictionaryFactory;
  }

  protected ToIntFunction<int[]> createMapper(final int targetPartitionId) {
    // The cast expects the factory to return a writable dictionary; any other type throws
    // ClassCastException here.
    IWritableDictionary<?> dictionary = (IWritableDictionary<?>) this.dictionaryFactory.create(targetPartitionId);
    return AConcreteReferenceFactory.createMapper(dictionary, this.getMetadata());

  }

  /**
   * Creates a mapping function from a target point to a target key.
   *
   * @param dictionary      the dictionary associated to the target index
   * @param referenceMetadata the metadata of the reference
   */
  protected static ToIntFunction<int[]> createMapper(
    final IWritableDictionary<?> dictionary,
    final IReferenceMetadata referenceMetadata
  ) {
    // With one owner field, the dictionary is keyed by Integer and only point[0] is mapped; for
    // example, the point {42} yields intDictionary.map(42).
    if (referenceMetadata.getOwnerFieldPositions().length == 1) {
      // Single field reference
      final IWritableDictionary<Integer> intDictionary = (IWritableDictionary<Integer>) dictionary;
      return point -> {
        // Only checked when assertions are enabled; otherwise extra elements of the point are
        // ignored.
        assert point.length == 1 : "Unexpected point in " + referenceMetadata + ": " + Arrays.toString(point);
        return intDictionary.map(point[0]);
      };
    } else {
      // Composed reference
      final IWritableDictionary<int[]> pointDictionary = (IWritableDictionary<int[]>) dictionary;
      // With several fields, the whole int[] point is the dictionary key.
      return pointDictionary::map;
    }
  }

  @Override
  public String toString() {
    return
      this.getClass().getSimpleName() + " ["
        + "metadata=" + this.metadata
        + "]";
  }

  @JmxAttribute
  public String getName() {
    return this.metadata.getName();
  }

  @JmxAttribute
  public String getOwnerName() {
    return this.metadata.getOwnerStoreName();
  }

  @JmxAttribute
  public String getTargetName() {
    return this.metadata.getTargetStoreName();
  }

  @JmxAttribute
  public List<String> getOwnerFieldNames() {
    return this.metadata.getOwnerFieldNames();
  }

  @JmxAttribute
  public List<String> getTargetFieldNames() {
    return this.metadata.getTargetFieldNames();
  }

}
