/*
 * Describes one index of a store (key, chunk size, type and indexed field names) and lazily builds
 * the partition factory that matches its type. A caller picks getOrCreateUniqueFactory or
 * getOrCreateSecondaryFactory by type. That call's supplier first resolves the field names to
 * positions and then creates the factory, and getFieldPositions works only after that step.
 * Changes never mutate an instance: upgradeType and resetFactory return a new definition whose
 * positions and factory holders start empty.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.datastore.internal.structure.IInternalDatastoreStructure.IndexType;
import com.ixdaro.database.datastore.private_.index.IPartitionDictionaryFactory;
import com.ixdaro.database.datastore.private_.index.impl.SecondaryIndexPartitionFactory;
import com.ixdaro.database.datastore.private_.index.impl.UniqueIndexPartitionFactory;
import com.ixdaro.database.datastore.private_.structure.IDatastoreStructureDefinition;
import com.ixdaro.database.datastore.private_.structure.LazyResource;
import com.ixdaro.database.datastore.private_.structure.graph.IndexKey;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.ToString;

/**
 * The resolved positions and both factory holders are left out of toString, so printing shows only
 * the declared settings.
 */
@ToString(exclude = {"fieldPositions", "uniqueFactory", "secondaryFactory"})
public class IndexDefinition implements IDatastoreStructureDefinition {

  private static final Logger LOGGER = Logger.getLogger(IndexDefinition.class.getName());

  private final IndexKey key;

  // Not final: it stays null until initFieldPositions fills it inside a factory supplier, and
  // ensureInitialized treats null as not yet resolved.
  private TIntList fieldPositions;

  private final int chunkSize;

  @Getter
  private final IndexType type;

  @Getter
  private final List<String> fieldNames;

  @Getter
  private final LazyResource<UniqueIndexPartitionFactory> uniqueFactory = new LazyResource<>();

  @Getter
  private final LazyResource<SecondaryIndexPartitionFactory> secondaryFactory =
      new LazyResource<>();

  // Returns a copy with the new type rather than changing this one, so factories built for the old
  // type are not carried over. Passing the current type throws IllegalStateException.
  public IndexDefinition upgradeType(final IndexType type) {
    if (this.type == type) {
      throw new IllegalStateException(
          "The type must change when it is upgraded: " + type.name());
    }
    return new IndexDefinition(this.key, this.chunkSize, type, this.fieldNames);
  }

  // If neither holder reports being initialized, this instance is returned unchanged; otherwise a
  // copy with the same settings is returned, which also drops the resolved field positions.
  public IndexDefinition resetFactory() {
    if (!this.uniqueFactory.isInitialized() && !this.secondaryFactory.isInitialized()) {
      // Nothing to do
      return this;
    } else {
      // If the caches are initialized create a fresh copy of this object
      return new IndexDefinition(this.key, this.chunkSize, this.type, this.fieldNames);
    }
  }

  public IndexDefinition(
      final IndexKey key,
      final int chunkSize,
      final IndexType type,
      List<String> fieldNames) {
    super();
    this.key = key;
    this.chunkSize = chunkSize;
    this.type = type;
    this.fieldNames = fieldNames;
  }

  protected UniqueIndexPartitionFactory getOrCreateUniqueFactory(
      IPartitionDictionaryFactory dictionaryFactory, List<String> allFieldNames) {
    assert this.type == IndexType.UNIQUE;
    return this.uniqueFactory.getOrCreate(
        () -> {
          LOGGER.fine(String.format("Creating unique index factory for: %s", key));
          // Positions must be resolved before the factory is built, because createUniqueFactory
          // reads them through ensureInitialized. A second resolve throws, so one instance can
          // build at most one factory of either kind.
          this.initFieldPositions(allFieldNames);
          return this.createUniqueFactory(dictionaryFactory);
        });
  }

  private UniqueIndexPartitionFactory createUniqueFactory(
      IPartitionDictionaryFactory dictionaryFactory) {

    this.ensureInitialized();

    return new UniqueIndexPartitionFactory(
        this.fieldPositions, this.fieldNames, dictionaryFactory, this.chunkSize);
  }

  protected SecondaryIndexPartitionFactory getOrCreateSecondaryFactory(
      IPartitionDictionaryFactory dictionaryFactory, List<String> allFieldNames) {
    assert this.type == IndexType.SECONDARY;

    return secondaryFactory.getOrCreate(
        () -> {
          LOGGER.fine(String.format("Creating secondary index factory for: %s", key));
          this.initFieldPositions(allFieldNames);
          return this.createSecondaryFactory(dictionaryFactory);
        });
  }

  private SecondaryIndexPartitionFactory createSecondaryFactory(
      IPartitionDictionaryFactory dictionaryFactory) {

    this.ensureInitialized();

    return new SecondaryIndexPartitionFactory(
        this.fieldPositions, this.fieldNames, dictionaryFactory, this.chunkSize);
  }

  // Each name maps to its List.indexOf in allFieldNames: fieldNames [b, d] against [a, b, c, d]
  // give [1, 3], and a name absent from allFieldNames gives -1.
  private void initFieldPositions(List<String> allFieldNames) {
    if (this.fieldPositions != null) {
      throw new IllegalStateException(key.toString());
    }
    // transform every fieldNames into the respective int position
    this.fieldPositions =
        new TIntArrayList(this.fieldNames.stream().mapToInt(allFieldNames::indexOf).toArray());
  }

  // Throws IllegalStateException until one of the getOrCreate factory methods has run its supplier
  // on this instance.
  public TIntList getFieldPositions() throws IllegalStateException {
    this.ensureInitialized();
    return this.fieldPositions;
  }

  private void ensureInitialized() throws IllegalStateException {
    if (this.fieldPositions == null) {
      throw new IllegalStateException(
          "initFieldPositions was not called: " + this.key.toString());
    }
  }
}
