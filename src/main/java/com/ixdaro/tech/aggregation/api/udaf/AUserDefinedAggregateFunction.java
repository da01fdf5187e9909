package com.ixdaro.tech.aggregation.api.udaf;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.udaf.AUserDefinedAggregation;
import com.ixdaro.tech.aggregation.internal.udaf.UserDefinedAggregationBinding;
import com.ixdaro.tech.aggregation.internal.udaf.UserDefinedAggregationFeedBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeReadableColumn;
import com.ixdaro.tech.chunks.internal.impl.ColumnsReaderWithCursor;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.List;

/**
 * Base implementation of an {@link IUserDefinedAggregateFunction}.
 */
public abstract class AUserDefinedAggregateFunction extends PluginValue
    implements IUserDefinedAggregateFunction {

  /** Serial Version UID. */
  private static final long serialVersionUID = 60000L;

  /** Aggregation key. */
  protected final String key;

  /** Aggregation buffer types. */
  protected final int[] bufferTypes;

  /**  Aggregation output data type. */
  protected final int outputType;

  /**
   * Constructor.
   *
   * @param key the key of the aggregation function
   * @param bufferTypes the data type of the buffers
   * @param outputType the output data type
   */
  protected AUserDefinedAggregateFunction(final String key, final int[] bufferTypes,
      final int outputType) {
    this.key = key;
    // The array is stored without a copy, so later changes by the caller show through here.
    this.bufferTypes = bufferTypes;
    this.outputType = outputType;
  }

  /**
   * The result type is fixed at construction; the source types are ignored.
   */
  @Override
  public int getAggregatedType(final int[] sourcesContentType) {
    return this.outputType;
  }

  @Override
  public int getAggregatedDataType() {
    return this.outputType;
  }

  /**
   * Incorporate a value into a cell of the aggregate column.
   * <p>
   * While {@link #merge(IArrayReader, IWritableBuffer)} takes aggregated values as input,
   * {@link #contribute(IArrayReader, IWritableBuffer)} takes the source values.
   *
   * @param data        data array
   * @param aggregation aggregate array
   */
  protected abstract void contribute(IArrayReader data, IWritableBuffer aggregation);

  /**
   * Merge an aggregates array into an aggregates column.
   *
   * @param sourceAggregates source aggregates array
   * @param targetColumn     target aggregates columns
   */
  protected abstract void merge(IArrayReader sourceAggregates, IWritableBuffer targetColumn);

  /**
   * Computes the final value from the aggregated values.
   *
   * @param aggregates aggregated values
   * @return computed value
   */
  protected abstract Object terminate(IArrayReader aggregates);

  @Override
  public IUserDefinedAggregation createAggregation(List<String> sourcesName, int[] sourcesTypes) {
    // Raw source rows go through contribute, partial aggregates go through merge, and terminate
    // produces the final value from the buffers.
    return new AUserDefinedAggregation(
        sourcesName,
        sourcesTypes,
        this,
        this.bufferTypes,
        this::terminate,
        this.outputType
    ) {

      @Override
      public IAggregationBinding bindSources(
          final IPositionalReader[] sources,
          final IArrayWriter aggregates) {
        // The aggregates writer must be an ICompositeColumn, or the cast throws
        // ClassCastException. All source readers share one cursor.
        return new UserDefinedAggregationFeedBinding(
            new ColumnsReaderWithCursor(sources),
            (ICompositeColumn) aggregates,
            AUserDefinedAggregateFunction.this::contribute
        );
      }

      @Override
      public IAggregationBinding bindAggregates(
          final IPositionalReader source,
          final IArrayWriter aggregates) {
        // Both the source and the target must be composite columns; any other writer or reader
        // fails the cast.
        return new UserDefinedAggregationBinding(
            (ICompositeReadableColumn) source,
            (ICompositeColumn) aggregates,
            AUserDefinedAggregateFunction.this::merge
        );
      }
    };
  }

  @Override
  public final String key() {
    return this.key;
  }

  @Override
  public IUserDefinedAggregateFunction withRemovalSupport() {
    // This always throws. A subclass that must support purging has to override it.
    throw new RuntimeException("This UDAF does not support removal operations. "
        + "Please define it. "
        + this.key);
  }

}
