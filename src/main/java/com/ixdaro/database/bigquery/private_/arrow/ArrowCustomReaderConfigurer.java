package com.ixdaro.database.bigquery.private_.arrow;

import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.tech.arrow.internal.read.record.ArrowRecordBlock;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import jakarta.annotation.Nullable;

import java.util.List;

import org.apache.arrow.vector.FieldVector;

/**
 * Utility class to configure an ArrowRecordBlock with custom readers.
 *
 */
public class ArrowCustomReaderConfigurer {

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private ArrowCustomReaderConfigurer() {
  }

  /**
   * Link the custom readers to the corresponding fields in the Arrow block.
   *
   * @param arrowBlock the arrow record block to configure.
   * @param vectorIndices the index of each field in the schema.
   * @param customReaderCreators the custom reader for each field.
   * @return the configured arrow record block.
   */
  public static ArrowRecordBlock withCustomReaders(
      ArrowRecordBlock arrowBlock,
      List<List<Integer>> vectorIndices,
      List<IResponseReaderCreator<List<FieldVector>>> customReaderCreators
  ) {
    // Readers already built by the block are reused for every field that has no custom creator.
    List<IPositionalReader> defaultVectorReaders = arrowBlock.getVectorReaders();

    // Position i indexes vectorIndices, customReaderCreators and defaultVectorReaders alike, so
    // all three must be aligned and at least as long as vectorIndices.
    List<IPositionalReader> vectorReaders = StreamUtil.ofIndexes(vectorIndices).mapToObj((i) -> {
      IResponseReaderCreator<List<FieldVector>> customReaderCreator = customReaderCreators.get(i);

      // A null entry means the field keeps its default reader.
      if (customReaderCreator == null) {
        return defaultVectorReaders.get(i);
      } else {
        List<FieldVector> vectors = arrowBlock.getVectorSchemaRoot().getFieldVectors();
        return customReaderCreator.apply(collectVectors(vectors, vectorIndices.get(i)));
      }
    }).toList();

    // A new block is returned that shares the original root and record format. The passed block is
    // left unchanged.
    return new ArrowRecordBlock(arrowBlock.getVectorSchemaRoot(), arrowBlock.getRecordFormat(), vectorReaders);
  }

  /**
   * Get the custom reader creator of a field if any.
   *
   * @param field the field to get the creator from.
   * @return the custom reader creator if exists, else null.
   */
  @Nullable
  public static IResponseReaderCreator<List<FieldVector>> getCustomReaderCreator(SqlResolvedSelectionField field) {
    return field.getCustomReaderCreator();
  }

  /**
   * Picks vectors by absolute index in the order given. For example, indices [3, 1] give
   * [vectors[3], vectors[1]].
   */
  private static List<FieldVector> collectVectors(
      List<FieldVector> vectors,
      List<Integer> vectorIndices
  ) {
    return StreamUtil.ofIndexes(vectorIndices)
        .mapToObj((i) -> vectors.get(vectorIndices.get(i)))
        .toList();
  }

}
