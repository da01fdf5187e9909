package com.ixdaro.source.jdbc.internal.calculator;

import com.ixdaro.source.jdbc.api.calculator.VectorColumnCalculatorFactory;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.internal.extractor.IValueExtractor;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.jdbc.internal.read.IJdbcArrayToVectorReader;

import jakarta.annotation.Nullable;

/**
 * Factory responsible for creating a vector column calculator according to a context extractor.
 *
 * @param <ContextT> the type of the contexts.
 */
public interface IVectorColumnCalculatorFactory<ContextT> {

  /**
   * For rows read directly from the result set. Only getValueExtractor is abstract, so a lambda is
   * enough.
   */
  IVectorColumnCalculatorFactory<ResultSetRow> NATIVE_ROWS_FACTORY =
      () -> IValueExtractor.RESULT_SET_ROW_EXTRACTOR;

  /**
   * For rows already copied into Object arrays, using the array extractor.
   */
  IVectorColumnCalculatorFactory<Object[]> ARRAYS_ROWS_FACTORY =
      () -> IValueExtractor.ARRAY_ROW_EXTRACTOR;

  /**
   * Tries to create a new column calculator for the given column. If this is not possible (e.g.
   * we cannot retrieve a reader), returns {@code null} instead.
   *
   * @param columnName         The name of the column
   * @param resultWrapperFormat The format of the vector in the context
   * @param resultElementFormat The type of the vector.
   * @return A new calculator or {@code null} if cannot be created.
   */
  @Nullable
  default JdbcArrayVectorCalculator<ContextT> tryCreate(
      String columnName,
      VectorColumnCalculatorFactory.ResultSetArrayFormat resultWrapperFormat,
      ContentType resultElementFormat) {
    IJdbcArrayToVectorReader arrayReader =
        JdbcArrayReaderProvider.tryRetrieve(resultWrapperFormat, resultElementFormat);
    // An unsupported format and element type pair gives null instead of an exception, so callers
    // must check for null.
    if (null == arrayReader) {
      return null;
    }
    return new JdbcArrayVectorCalculator<>(columnName, getValueExtractor(), arrayReader);
  }

  /**
   * {@link IValueExtractor} reading the column value from the contexts.
   *
   * @return The value extractor
   */
  IValueExtractor<ContextT> getValueExtractor();
}
