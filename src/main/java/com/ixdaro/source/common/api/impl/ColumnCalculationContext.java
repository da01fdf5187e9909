package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;

import java.util.Arrays;
import java.util.Map;

/**
 * {@link com.ixdaro.source.common.api.IColumnCalculator.IColumnCalculationContext}
 * implementation to use to compute datastore tuples from a {@code ContextT} source message.
 *
 * <p>Every tuple that is to be filled using this class should be passed through {@link
 * #processTuple(Object, Object[])}, which takes care of setting it up, processing it, and cleaning.
 * If doing otherwise, it is your duty to call in order {@link #set(Object, Object[])}, {@link
 * #process()} and {@link #clean()}.
 *
 * <p>This class is meant <strong>to be reused</strong> to process rows in a tuple. It is highly
 * recommended that you use a {@link ThreadLocal} when using it.
 *
 * @param <ContextT> the type of the source message
 */
public class ColumnCalculationContext<ContextT>
    implements IColumnCalculator.IColumnCalculationContext<ContextT> {

  /** Constant {@link #columnStates} value for columns yet to be processed. */
  public static final int EMPTY_STATE = 0;

  /**
   * Constant {@link #columnStates} value for columns currently being processed. <b>WARNING</b> if
   * you see a column value at this state after processing, it means a circular dependency exists.
   */
  public static final int PROCESSING_STATE = 1;

  /** Constant {@link #columnStates} value for columns already processed. */
  public static final int FINISHED_STATE = 2;

  /** The column index mapping. */
  protected Map<String, Integer> columnIndex;

  /** The current context. */
  protected ContextT context;

  /** The current tuple. */
  protected Object[] currentTuple;

  /** Columns processing states. */
  int[] columnStates;

  /** The column calculators. */
  protected IColumnCalculator<ContextT>[] columnCalculators;

  /**
   * Creates a new calculation context with the given setup.
   *
   * <p>Once set up, this object is meant be reused to process different rows in a tuple.
   *
   * @param columnCalculators the column calculators defined, in nominal case should NOT be empty
   *     nor null
   * @param columnIndex the columns mapped to their index
   */
  public ColumnCalculationContext(
      IColumnCalculator<ContextT>[] columnCalculators, Map<String, Integer> columnIndex) {
    this.columnCalculators = columnCalculators;
    this.columnIndex = columnIndex;
    // Holds one state per named column. process() walks the tuple length and indexes
    // columnCalculators with the same index, so neither array may be shorter than the tuple.
    this.columnStates = new int[columnIndex.size()];
  }

  /**
   * Sets up the given message and tuple, processes the tuple, and cleans up afterwards.
   *
   * @param context the message to tuplize
   * @param tuple the tuple being filled
   */
  public void processTuple(ContextT context, Object[] tuple) {
    // The finally block clears the context even when a calculator throws. Without it, the next
    // set() would trip its assertions on the leftover row.
    try {
      set(context, tuple);
      process();
    } finally {
      clean();
    }
  }

  /**
   * Sets the context used to evaluate the properties of the messages to tuplize, and the tuple
   * representing the current message.
   *
   * <p>Clean using {@link #clean()} after using this method.
   *
   * @param context the message to tuplize
   * @param tuple the tuple being filled
   */
  public void set(ContextT context, Object[] tuple) {
    // These checks only run with assertions enabled. They catch a previous row that was never
    // cleaned, for example because of concurrent use of one instance.
    assert this.context == null
        : "Context already set. This may be being used concurrently";
    assert currentTuple == null
        : "Current tuple already set. This may be being used concurrently";
    this.context = context;
    this.currentTuple = tuple;
    // Every column goes back to EMPTY so no value or state carries over from the previous row.
    for (int i = columnStates.length - 1; i >= 0; i--) {
      columnStates[i] = EMPTY_STATE;
    }
  }

  /** Process the columns of the tuple currently set. */
  public void process() {
    final Object[] t = this.currentTuple;
    if (t != null) {
      final int tupleSize = t.length;
      // Columns with an EmptyCalculator are skipped and keep whatever the tuple already holds. A
      // null calculator is not skipped: processColumn rejects it.
      for (int c = 0; c < tupleSize; c++) {
        if (!(columnCalculators[c] instanceof EmptyCalculator)) {
          processColumn(c);
        }
      }
    }
  }

  /**
   * Sets the context and tuple to null. Should be called as an epilogue of this class, ensuring no
   * dangling references prevents garbage collection of old message context and tuple.
   */
  public void clean() {
    context = null;
    currentTuple = null;
  }

  /** Directly calculates the column value and returns the underlying array value of `currentTuple`. */
  protected Object processColumn(int columnIndex) {
    final int[] columnStates = this.columnStates;
    final Object[] currentTuple = this.currentTuple;
    final int state = columnStates[columnIndex];
    if (state == EMPTY_STATE) {
      IColumnCalculator<ContextT> calculator = this.columnCalculators[columnIndex];
      if (calculator == null || calculator instanceof EmptyCalculator) {
        // This reverse lookup of the column name only feeds the error message. If no name maps to
        // the index, an IllegalArgumentException is thrown instead.
        String columnName =
            this.columnIndex.entrySet().stream()
                .filter(e -> e.getValue() == columnIndex)
                .findAny()
                .map(Map.Entry::getKey)
                .orElseThrow(
                    () ->
                        new IllegalArgumentException(
                            "Cannot directly process column "
                                + columnIndex
                                + " because it does not have a column name associated to it."));
        throw new IllegalStateException(
            "Cannot directly process column "
                + columnIndex
                + " with name "
                + columnName
                + " because there is no column calculator defined for that column.");
      }
      // The column is marked before computing, so a calculator that reads this column back through
      // getValue fails instead of recursing. If compute throws, the state stays PROCESSING until
      // the next set().
      columnStates[columnIndex] = PROCESSING_STATE;
      Object value = calculator.compute(this);
      columnStates[columnIndex] = FINISHED_STATE;
      currentTuple[columnIndex] = value;
    }
    return currentTuple[columnIndex];
  }

  @Override
  public ContextT getContext() {
    return context;
  }

  /** {@inheritDoc} If the tuple value is not yet set, calculates it using {@link IColumnCalculator}. */
  @Override
  public Object getValue(String columnName) {
    Integer index = columnIndex.get(columnName);
    if (index == null) {
      throw new IllegalArgumentException(
          "Cannot retrieve tuple value, column " + columnName + " is unknown in this context.");
    }
    // An EMPTY column is computed on first read. Calculators can therefore depend on other columns
    // in any order, and those dependencies resolve recursively.
    switch (columnStates[index]) {
      case EMPTY_STATE:
        return processColumn(index);
      case PROCESSING_STATE:
        // Reaching this case means a circular dependency between column calculators.
        throw new IllegalArgumentException(
            "Trying to access tuple value for column "
                + columnName
                + " while it is being processed.");
      case FINISHED_STATE:
        return currentTuple[index];
      default:
        return null;
    }
  }

  @Override
  public void setValue(String columnName, Object value) {
    Integer index = columnIndex.get(columnName);
    if (index == null) {
      throw new IllegalArgumentException(
          "Cannot retrieve tuple value, column " + columnName + " is unknown in this context.");
    }
    switch (columnStates[index]) {
      case EMPTY_STATE:
        // This lets a calculator fill another column ahead of time. That column is then FINISHED,
        // so its own calculator is not run for this row.
        currentTuple[index] = value;
        columnStates[index] = FINISHED_STATE;
        break;
      case PROCESSING_STATE:
        throw new IllegalArgumentException(
            "Trying to write a tuple value into column "
                + columnName
                + " while it is being processed.");
      case FINISHED_STATE:
        // Each column can be written at most once per row.
        throw new IllegalArgumentException(
            "Trying to write a tuple value into column "
                + columnName
                + " after it has been processed already.");
      default:
        throw new IllegalArgumentException("Unknown column state: " + columnStates[index]);
    }
  }

  @Override
  public String toString() {
    return "ColumnCalculationContext{"
        + "columnIndex="
        + columnIndex
        + ", columnCalculators="
        + Arrays.toString(columnCalculators)
        + ", context="
        + context
        + ", currentTuple="
        + Arrays.toString(currentTuple)
        + ", columnStates="
        + Arrays.toString(columnStates)
        + '}';
  }
}
