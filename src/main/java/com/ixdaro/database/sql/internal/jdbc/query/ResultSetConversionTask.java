/*
 * A fork-join step that gets its result set from a supplier only when the task runs. It then has
 * the factory create the conversion task for that result set, with this task as parent, and forks
 * it.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import java.sql.ResultSet;
import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;

/**
 * Converts one result set into aggregate results: gets the result set, then forks the task of its
 * conversion.
 */
public class ResultSetConversionTask extends CancellableCountedCompleter<Void> {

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
  protected void computeSafely() {
    final CancellableCountedCompleter<Void> conversion =
        converterFactory.create(this, resultSetSupplier.get());
    // The pending count is raised before forking so that this task waits for the conversion child
    // to complete. Without it, this task could complete while rows are still being read.
    addToPendingCount(1);
    conversion.fork();
  }
}
