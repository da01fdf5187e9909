/*
 * Holds one join between an owner store and a target store: its name, both store names and the set
 * of field mappings, plus lazily built reference metadata. Instances come only from from, which
 * copies an IReferenceDescription, or from resetMetadata, which copies an existing definition with
 * an empty metadata holder. getOrCreateMetadata resolves field positions and the target store's
 * metadata through DatastoreStructure, so the target store's metadata must exist first.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.datastore.api.description.IReferenceDescription;
import com.ixdaro.database.datastore.internal.reference.IReferenceMetadata;
import com.ixdaro.database.datastore.private_.reference.impl.ReferenceMetadata;
import com.ixdaro.database.datastore.private_.structure.IDatastoreStructureDefinition;
import com.ixdaro.database.datastore.private_.structure.LazyResource;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.ToString;

/**
 * Lombok getters cover every field except metadata, which is reached only through
 * getOrCreateMetadata and isMetadataInitialized; toString skips it too.
 */
@ToString(exclude = "metadata")
@Getter
public class ReferenceDefinition implements IDatastoreStructureDefinition {

  private final String name;

  private final String ownerStoreName;
  private final String targetStoreName;
  private final Set<ITableJoin.FieldMapping> fieldMappings;

  @Getter(AccessLevel.NONE)
  private final LazyResource<IReferenceMetadata> metadata;

  public static ReferenceDefinition from(final IReferenceDescription referenceDescription) {
    return new ReferenceDefinition(
        referenceDescription.getName(),
        referenceDescription.getSourceTableName(),
        referenceDescription.getTargetTableName(),
        referenceDescription.getFieldMappings(),
        new LazyResource<>());
  }

  public static ReferenceDefinition resetMetadata(
      final ReferenceDefinition referenceDefinition) {
    return new ReferenceDefinition(
        referenceDefinition.getName(),
        referenceDefinition.getOwnerStoreName(),
        referenceDefinition.getTargetStoreName(),
        referenceDefinition.getFieldMappings(),
        new LazyResource<>());
  }

  /**
   * Both field lists stream the same set, so the n-th owner field and the n-th target field come
   * from the same mapping. Stream.toList returns lists that cannot be modified.
   */
  public List<String> getOwnerFields() {
    return this.fieldMappings.stream()
        .map(ITableJoin.FieldMapping::getSourceField)
        .toList();
  }

  public List<String> getTargetFields() {
    return this.fieldMappings.stream()
        .map(ITableJoin.FieldMapping::getTargetField)
        .toList();
  }

  /**
   * Compares the name, both store names and the mappings, and ignores the metadata holder. Set
   * equality ignores order, so descriptions listing the same mappings in another order count as
   * equivalent.
   */
  protected boolean isEquivalent(final IReferenceDescription other) {
    if (!this.name.equals(other.getName())) {
      return false;
    }
    if (!this.ownerStoreName.equals(other.getSourceTableName())) {
      return false;
    }
    if (!this.targetStoreName.equals(other.getTargetTableName())) {
      return false;
    }
    if (!this.fieldMappings.equals(other.getFieldMappings())) {
      return false;
    }
    return true;
  }

  public boolean isMetadataInitialized() {
    return this.metadata.isInitialized();
  }

  public IReferenceMetadata getOrCreateMetadata(final DatastoreStructure structure) {
    return this.metadata.getOrCreate(() -> this.createReferenceMetadata(structure));
  }

  private IReferenceMetadata createReferenceMetadata(final DatastoreStructure structure) {
    // Note that creating the reference metadata required the target store metadata so it must be
    // initialized already.
    final List<String> ownerFields = this.getOwnerFields();
    final List<String> targetFields = this.getTargetFields();
    // Throws NullPointerException naming the target store when the structure has no metadata for
    // it yet.
    return new ReferenceMetadata(
        this.name,
        this.ownerStoreName,
        this.targetStoreName,
        ownerFields,
        targetFields,
        structure.getFieldPositions(this.ownerStoreName, ownerFields),
        structure.getFieldPositions(this.targetStoreName, targetFields),
        Objects.requireNonNull(
            structure.getStoreMetadata(this.targetStoreName),
            () -> "No metadata for store " + this.targetStoreName + "."));
  }

  /**
   * Private, so the metadata holder is always supplied by from or resetMetadata, each passing a
   * new LazyResource.
   */
  private ReferenceDefinition(
      final String name,
      final String ownerStoreName,
      final String targetStoreName,
      final Set<ITableJoin.FieldMapping> fieldMappings,
      final LazyResource<IReferenceMetadata> metadata) {
    super();
    this.name = name;
    this.ownerStoreName = ownerStoreName;
    this.targetStoreName = targetStoreName;
    this.fieldMappings = fieldMappings;
    this.metadata = metadata;
  }
}
