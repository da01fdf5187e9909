package com.ixdaro.database.datastore.private_.index.impl;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IndexStatistic;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Utility class for {@link ASecondaryRecordIndexBase} and {@link AUniqueRecordIndexBase}.
 *
 * @see ASecondaryRecordIndexBase
 * @see AUniqueRecordIndexBase
 */
public class RecordIndexUtil {

  private RecordIndexUtil() {}

  /**
   * Rebuilds the provided dictionary (for unary keys) by applying the provided transformer to each
   * value of the old dictionary.
   *
   * @param oldDictionary the old dictionary to rebuild
   * @param newDictionary the new dictionary to fill
   * @param transformer a function that transforms a point in the old dictionary to a point in the
   *     new dictionary
   */
  public static void rebuildDictionary(
      IDictionary<Integer> oldDictionary,
      IWritableDictionary<Integer> newDictionary,
      BiConsumer<int[], int[]> transformer) {
    // The transformer must send distinct points to distinct points: map would return an existing
    // position for a repeated output, so the new dictionary would end up smaller and the closing
    // assertion would fail.
    assert newDictionary.size() == 0 : newDictionary.size();
    // These one-element arrays are reused for every point, so the transformer must not keep
    // references to them between calls.
    final int[] input = new int[1];
    final int[] output = new int[1];
    final int end = oldDictionary.getSize();
    for (int i = 0; i < end; i++) {
      input[0] = oldDictionary.readInt(i);
      transformer.accept(input, output);
      // Points are mapped in old-position order, so old position i becomes new position i when the
      // new dictionary starts empty and outputs are distinct.
      newDictionary.mapInt(output[0]);
    }
    assert newDictionary.size() == oldDictionary.size();
  }

  /**
   * Rebuilds the provided dictionary (for composite keys) by applying the provided transformer to
   * each value of the old dictionary.
   *
   * @param oldDictionary the old dictionary to rebuild
   * @param newDictionary the new dictionary to fill
   * @param transformer a function that transforms a point in the old dictionary to a point in the
   *     new dictionary
   * @param pointSize the number of fields in a point
   */
  public static void rebuildDictionary(
      IDictionary<int[]> oldDictionary,
      IWritableDictionary<int[]> newDictionary,
      int pointSize,
      BiConsumer<int[], int[]> transformer) {
    assert newDictionary.size() == 0;
    // The same output array is filled and passed to map for every point; only its contents change
    // between iterations.
    final int[] output = new int[pointSize];
    final int end = oldDictionary.getSize();
    for (int i = 0; i < end; i++) {
      int[] input = oldDictionary.read(i);
      transformer.accept(input, output);
      newDictionary.map(output);
    }
    assert newDictionary.size() == oldDictionary.size();
  }

  /**
   * Creates a buffer containing the value of a record reader for some fields.
   *
   * @param recordReader the source record reader
   * @param fieldPositions the position of the fields of interest in the record format
   * @return a new buffer with the value of the record reader for the given positions
   */
  public static int[] createBuffer(IRecordReader recordReader, int[] fieldPositions) {
    // Slot i holds the field at fieldPositions[i]; empty positions give an empty buffer.
    final int[] buffer = new int[fieldPositions.length];
    for (int i = 0; i < fieldPositions.length; i++) {
      int fieldIndex = fieldPositions[i];
      buffer[i] = recordReader.readInt(fieldIndex);
    }
    return buffer;
  }

  /**
   * Creates a destroyer for a dictionary, that is a method that when called will destroy the
   * dictionary.
   *
   * @param dic the dictionary to destroy
   * @return a method that when called will destroy the dictionary
   */
  public static Runnable destroyer(IWritableDictionary<?> dic) {
    // Nothing is destroyed here; the dictionary is destroyed only when the returned runnable runs.
    return dic::destroy;
  }

  /**
   * Creates a memory statistic.
   *
   * @param indexId the index id
   * @param indexClass the index class
   * @param fieldNames the field names
   * @param dictionaryStatProvider a supplier to get the statistic of the dictionary
   * @param mappingStatProvider a supplier to get the statistic of the mapping
   * @return a memory statistic for the index
   */
  public static AMemoryStatistic createMemoryStatistic(
      long indexId,
      Class<?> indexClass,
      Collection<String> fieldNames,
      Supplier<AMemoryStatistic> dictionaryStatProvider,
      Supplier<AMemoryStatistic> mappingStatProvider) {
    // Both suppliers are called now. The mapping statistic is listed before the dictionary
    // statistic.
    return new IndexStatistic.Builder()
        .withName("Index")
        .withCreatorClasses(indexClass)
        .withChildren(mappingStatProvider.get(), dictionaryStatProvider.get())
        .withAttribute("indexId", indexId)
        .withAttribute("class", indexClass.getName())
        .withAttribute("fields", fieldNames.toArray(new String[0]))
        .build();
  }
}
