/*
 * Builds the NUMA node selector of one named store from a selector description, reading formats,
 * partitionings, references and other stores' selectors from the shared DatastoreStructure. create
 * dispatches on the kind of description. Selected table fields reuse or reduce the store's
 * partitioning, a join follows a reference to the target store's selector, and a custom
 * description builds a new partitioning over this store. Reduced, joined and custom results are
 * wrapped in an InducedNumaNodeSelector that converts this store's partition ids before a node is
 * chosen.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.datastore.internal.IStoreFormat;
import com.ixdaro.database.datastore.private_.structure.impl.NumaNodeUtil.IdentityNumaNodeSelector;
import com.ixdaro.database.datastore.private_.structure.impl.NumaNodeUtil.InducedNumaNodeSelector;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.numa.CustomNumaSelectorDescription;
import com.ixdaro.tech.partitioning.api.numa.INumaSelectorDescription;
import com.ixdaro.tech.partitioning.api.numa.NumaSelectorFromJoinDescription;
import com.ixdaro.tech.partitioning.api.numa.NumaSelectorFromTableDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;

import gnu.trove.map.TIntIntMap;

import java.util.Set;
import java.util.logging.Logger;

/** Factory of {@link IDatastoreNumaNodeSelector} for a store of the datastore. */
class NumaSelectorFactory {

  private static final Logger LOGGER = Logger.getLogger("vallarel.server.numa");

  protected final DatastoreStructure structure;

  protected final String storeName;

  public NumaSelectorFactory(final DatastoreStructure structure, final String storeName) {
    this.structure = structure;
    this.storeName = storeName;
  }

  /**
   * Each call goes through createStoreFormat; this factory keeps no format of its own.
   */
  private IStoreFormat getStoreFormat(final String storeName) {
    return this.structure.createStoreFormat(storeName);
  }

  private IPartitioning getStorePartitioning() {
    return this.structure.getPartitioning(this.storeName);
  }

  /**
   * Checks the three supported description types in turn; any other type throws
   * IllegalArgumentException naming its class.
   */
  protected IDatastoreNumaNodeSelector create(
      final INumaSelectorDescription numaSelectorDescription) {
    // Description from store fields.
    if (numaSelectorDescription instanceof NumaSelectorFromTableDescription) {
      return this.createFromStoreDescription(
          (NumaSelectorFromTableDescription) numaSelectorDescription);
    }
    // Description from store reference
    if (numaSelectorDescription instanceof NumaSelectorFromJoinDescription) {
      return this.createFromReferenceDescription(
          (NumaSelectorFromJoinDescription) numaSelectorDescription);
    }
    // Description partitioning indicated by the user.
    if (numaSelectorDescription instanceof CustomNumaSelectorDescription) {
      return this.createFromCustomDescription(
          (CustomNumaSelectorDescription) numaSelectorDescription);
    }
    throw new IllegalArgumentException(
        "Unknown numa selector description: " + numaSelectorDescription.getClass().getSimpleName());
  }

  private IDatastoreNumaNodeSelector createFromStoreDescription(
      final NumaSelectorFromTableDescription numaSelectorDescription) {
    // Reuses the store partitioning, reduced to the selected fields if needed.
    final IStoreFormat storeFormat = this.getStoreFormat(this.storeName);
    final IPartitioning storePartitioning = this.structure.getPartitioning(this.storeName);
    final Set<String> fields = numaSelectorDescription.getFields();
    // With null fields the store partitioning is used unreduced.
    if (fields == null) {
      return new IdentityNumaNodeSelector(storePartitioning);
    }

    // Every selected field must already be a partitioning field: with the store partitioned on
    // fields 2 and 5, selecting field 5 passes, while field 3 throws IllegalArgumentException
    // naming it.
    final int[] fieldIndices = storeFormat.getFieldIndex(fields);
    for (final int fieldIndex : fieldIndices) {
      if (!ArrayUtil.contains(storePartitioning.getPartitioningFields(), fieldIndex)) {
        final String fieldName = storeFormat.getRecordFormat().getFieldName(fieldIndex);
        throw new IllegalArgumentException(
            "The field "
                + fieldName
                + " is not used in the partitioning policy of store "
                + storeFormat.getStoreName()
                + ". Only fields used in the partitioning policy can be used in this numa selector.");
      }
    }

    // With as many checked fields as the store partitioning uses, it is used unreduced.
    if (fields.size() == storePartitioning.getPartitioningFields().length) {
      return new IdentityNumaNodeSelector(storePartitioning);
    }
    // With fewer fields than the partitioning uses (for example {5} out of 2 and 5), the
    // partitioning is reduced to the selected positions. The induced selector then maps each store
    // partition id to the reduced partitioning's id, which IdentityNumaNodeSelector uses as the
    // node.
    final IPartitioning underlying =
        PartitioningUtil.reducePartitioning(storePartitioning, fieldIndices);
    final TIntIntMap identityFieldMapping =
        PartitioningUtil.createIdentityMapping(underlying.getPartitioningFields());
    return new InducedNumaNodeSelector(
        new IdentityNumaNodeSelector(underlying),
        storePartitioning,
        underlying,
        identityFieldMapping);
  }

  private IDatastoreNumaNodeSelector createFromReferenceDescription(
      final NumaSelectorFromJoinDescription numaSelectorDescription) {
    // Follow the reference to use the NUMA selector + partitioning of the target store.
    final IPartitioning ownerPartitioning = this.structure.getPartitioning(this.storeName);
    final String referenceName = numaSelectorDescription.getReferenceName();
    // The reference is resolved as a one-step JoinPath from this store, and the target's selector
    // and partitioning are then fetched from the structure by the target's name.
    final StoreDefinition targetDescription =
        this.structure.getStoreDefinition(this.storeName, JoinPath.of(referenceName));
    final IDatastoreNumaNodeSelector targetSelector =
        this.structure.getNumaSelector(targetDescription.getName());
    final IPartitioning targetPartitioning =
        this.structure.getPartitioning(targetDescription.getName());
    // The reference is also looked up by name among this store's references to get its field
    // lists; an unknown name throws IllegalArgumentException.
    final ReferenceDefinition referenceInfo =
        this.structure.getStoreReferences(this.storeName).stream()
            .filter(info -> info.getName().equals(referenceName))
            .findFirst()
            .orElseThrow(
                () ->
                    new IllegalArgumentException(
                        "Reference " + referenceName + " does not exist for " + this.storeName));
    // Create a mapping from the owner store used by the reference to the target store fields.
    final TIntIntMap fieldMapping =
        this.getFieldMapping(
            this.getStoreFormat(this.storeName),
            this.getStoreFormat(targetDescription.getName()),
            referenceInfo);
    // A node is chosen by turning an owner partition id into the target's partition id through the
    // reference fields and then asking the target selector.
    return new InducedNumaNodeSelector(
        targetSelector, ownerPartitioning, targetPartitioning, fieldMapping);
  }

  /**
   * Pairs owner and target positions by index: owner positions [0, 3] joined to target positions
   * [1, 2] give {0→1, 3→2}. Both field lists come from the same fieldMappings set in
   * ReferenceDefinition, so their orders line up.
   */
  private TIntIntMap getFieldMapping(
      final IStoreFormat ownerFormat,
      final IStoreFormat targetFormat,
      final ReferenceDefinition referenceDefinition) {
    // Create a mapping from the owner store used by the reference to the target store fields.
    final int[] ownerFieldPositions = ownerFormat.getFieldIndex(referenceDefinition.getOwnerFields());
    final int[] targetFieldPositions =
        targetFormat.getFieldIndex(referenceDefinition.getTargetFields());
    final TIntIntMap fieldMapping = new QIntIntHashMap(ownerFieldPositions, targetFieldPositions);
    return fieldMapping;
  }

  private IDatastoreNumaNodeSelector createFromCustomDescription(
      final CustomNumaSelectorDescription numaSelectorDescription) {
    final IStoreFormat storeFormat = this.getStoreFormat(this.storeName);
    final IPartitioning storePartitioning = this.getStorePartitioning();
    final IPartitioningDescription targetPartitioning = numaSelectorDescription.getPartitioning();
    // The user's partitioning description is built over this store's format, so its fields are
    // positions in this store.
    final IPartitioning underlying =
        DatastoreStructure.createPartitioning(this.structure, storeFormat, targetPartitioning);
    final TIntIntMap identityFieldMapping =
        PartitioningUtil.createIdentityMapping(underlying.getPartitioningFields());
    // If the store partitioning does not imply the custom one, only a warning is logged and the
    // selector is still returned.
    if (!underlying.isImpliedBy(storePartitioning, identityFieldMapping)) {
      NumaSelectorFactory.LOGGER.warning(
          "Store "
              + this.storeName
              + ":  the numa selector "
              + targetPartitioning
              + " is not implied by the partitioning "
              + storePartitioning);
    }
    return new InducedNumaNodeSelector(
        new IdentityNumaNodeSelector(underlying),
        storePartitioning,
        underlying,
        identityFieldMapping);
  }
}
