package com.ixdaro.database.sql.internal.jdbc.query;

import java.sql.ResultSet;
import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;

/**
 * Converts one result set into aggregate results.
 */
public class ResultSetConversionTask extends CountedCompleter<Void> {

  private static final long serialVersionUID = 1L;

  private final transient Supplier<ResultSet> resultSetSupplier;
  private final transient ResultSetToAggregateQueryResultConverterTaskFactory converterFactory;

  public ResultSetConversionTask(
      final CountedCompleter<?> parent,
      final Supplier<ResultSet> resultSetSupplier,
      final ResultSetToAggregateQueryResultConverterTaskFactory converterFactory) {
    super(parent);
    this.resultSetSupplier = resultSetSupplier;
    this.converterFactory = converterFactory;
  }

  @Override
  public void compute() {
    converterFactory.convert(resultSetSupplier.get());
    tryComplete();
  }
}
