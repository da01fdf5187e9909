/*
 * Estimates the number of distinct rows across partitioned query results using HyperLogLog
 * sketches. Each partition's cursor is fed into its own sketch as results arrive. Complete then
 * unions all sketches and stores the estimate. The build method decides once whether rows are
 * hashed as arrays of integer codes or as tagged, serialized bytes.
 */
package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.tech.aggregation.internal.impl.HyperLogLogUtil;
import com.ixdaro.tech.records.api.ICursor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import org.apache.datasketches.hll.HllSketch;
import org.apache.datasketches.hll.TgtHllType;
import org.apache.datasketches.hll.Union;

public class HllAcceptor implements IPartitionedResultAcceptor {

  /**
   * One sketch per partition id, created on that partition's first result and merged only in
   * complete.
   */
  private final Map<Integer, HllSketch> hlls = new HashMap<>();
  /**
   * Stays 0 until complete has run.
   */
  @Getter private long estimate = 0;
  /**
   * Fixed at construction and selects the hashing path for every record.
   */
  private final boolean dictionarized;

  public HllAcceptor(final boolean dictionarized) {
    this.dictionarized = dictionarized;
  }

  @Override
  public void onResult(final int partitionId, final ICursor result) {
    createNewHllIfAbsent(partitionId);
    updateHll(partitionId, result);
  }

  @Override
  public void complete() {
    // The union's lgMaxK of 12 matches the lgK of the per-partition sketches.
    final Union unionHll = new Union(12);
    for (final HllSketch hll : this.hlls.values()) {
      unionHll.update(hll);
    }
    // Overwrites any earlier estimate, so calling complete again re-unions every sketch.
    this.estimate = HyperLogLogUtil.getEstimateAsLong(unionHll);
  }

  @Override
  public void completeExceptionally(final Throwable ex) {
    // Nothing to do
  }

  private void createNewHllIfAbsent(final int partitionId) {
    this.hlls.computeIfAbsent(
        partitionId, key -> new HllSketch(12, TgtHllType.HLL_8));
  }

  private void updateHll(final int partitionId, final ICursor result) {
    if (this.dictionarized) {
      this.updateHllWithDictionarizedValues(partitionId, result);
    } else {
      this.updateHllWithUndictionarizedValues(partitionId, result);
    }
  }

  private void updateHllWithDictionarizedValues(final int partitionId, final ICursor result) {
    while (result.next()) {
      // The tuple is used only for its length; each column is then read as an int, e.g. a
      // three-field record becomes an int[3].
      final int resultLength = result.getRecord().toTuple().length;
      final int[] valueToHash = new int[resultLength];
      for (int i = 0; i < resultLength; i++) {
        valueToHash[i] = result.getRecord().readInt(i);
      }
      this.hlls.get(partitionId).update(valueToHash);
    }
  }

  private void updateHllWithUndictionarizedValues(final int partitionId, final ICursor result) {
    while (result.next()) {
      // Each field is serialized and tagged separately, then concatenated, so the whole row is
      // hashed as one item.
      final byte[] valueToHash =
          HyperLogLogUtil.mergeByteArrays(
              Arrays.stream(result.getRecord().toTuple())
                  .map(HllAcceptor::serializeField)
                  .toArray(byte[][]::new));
      this.hlls.get(partitionId).update(valueToHash);
    }
  }

  private static byte[] serializeField(final Object value) {
    // A null becomes the single byte 0, and a non-null value is prefixed with 1 (serialized bytes
    // [5,6] become [1,5,6]), so a null cannot hash like a non-null value.
    if (value == null) {
      return new byte[] {0};
    }
    final byte[] bytes = HyperLogLogUtil.serializeObject(value);
    final byte[] tagged = new byte[bytes.length + 1];
    tagged[0] = 1;
    System.arraycopy(bytes, 0, tagged, 1, bytes.length);
    return tagged;
  }

  private static boolean areAllFieldsDictionarized(
      String baseTable,
      List<FieldPath> fields,
      IDatastoreSchemaDescription schemaDescription) {
    // allMatch is true for an empty list, so no fields selects the integer path, while a single
    // non-dictionarized field switches the acceptor to the byte path.
    return fields.stream()
        .allMatch(
            field -> schemaDescription.getField(new ReachableField(baseTable, field)).isDictionarized());
  }

  /**
   * Builder for a {@link HllAcceptor}.
   *
   * @param baseTable Name of the table.
   * @param fields Fields to be used in the HLL query.
   * @param schemaDescription Description of the schema, useful to know if the fields are
   *     dictionarized.
   * @return A ready to use {@link HllAcceptor}.
   */
  public static HllAcceptor build(
      final String baseTable,
      final List<FieldPath> fields,
      final IDatastoreSchemaDescription schemaDescription) {
    final boolean dictionarized = areAllFieldsDictionarized(baseTable, fields, schemaDescription);
    return new HllAcceptor(dictionarized);
  }
}
