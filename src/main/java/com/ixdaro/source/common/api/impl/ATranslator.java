package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract translator that can be used in the case a datastore implementation does not handle
 * columnar data.
 *
 * @param <I> the type of the objects in input.
 * @param <O> the type of the objects in output.
 * @param <CalcT> the type of object managed by the column calculators
 */
@Deprecated(since = "6.1.1", forRemoval = true)
@DeprecatedApi(
    forRemoval = "6.2",
    rationale = "Use the AColumnCalculatorTranslator class instead.")
public abstract class ATranslator<I, O, CalcT> implements ITranslator<I, O, CalcT> {

  //================================================================================================
  //
  // FIELDS
  //
  //================================================================================================

  /**
   * Set of indexes of the object columns in the translated object list.
   */
  protected Map<String, Integer> columnIndex;

  /**
   * Calculators used to generate the elements in case of 'copy' columnar elements from the input
   * object to the output object.
   */
  protected IColumnCalculator<CalcT>[] columnCalculators;

  /**
   * The map containing one {@link ColumnCalculationContext} per thread using this object in order
   * to avoid generating a context and effectively reuse the previously created contexts.
   */
  protected ThreadLocal<ColumnCalculationContext<CalcT>> calculationContext;

  //================================================================================================
  //
  // CTORS
  //
  //================================================================================================

  /**
   * Creates the field of the object.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(
      forRemoval = "6.2",
      rationale = "Use the other constructor instead.")
  protected ATranslator() {
    // Calculators stay null until setColumnCalculators is called. Until then getColumnIndexes
    // returns an empty map.
    this.columnIndex = new HashMap<>();
    this.columnCalculators = null;
    this.calculationContext = null;
  }

  /**
   * Creates the field of the object.
   *
   * @param calculators The column calculators to use
   */
  protected ATranslator(final List<IColumnCalculator<CalcT>> calculators) {
    // A fresh map and no existing calculators give an offset of 0, so calculator i lands at index
    // i.
    final FieldsInitializer<CalcT> transferred = transferColumnCalculators(calculators,
        new HashMap<>(),
        null);
    this.columnCalculators = transferred.columnCalculators;
    this.columnIndex = transferred.columnIndex;
    this.calculationContext = transferred.calculationContext;
  }


  //================================================================================================
  //
  // IMPL
  //
  //================================================================================================

  //======================================
  // Column calculator configuration
  //======================================

  @Override
  public void setColumnCalculators(final List<IColumnCalculator<CalcT>> calculators) {
    // New calculators are appended after the current ones. this.columnIndex is updated in place,
    // so it is the same map afterwards.
    final FieldsInitializer<CalcT> transferred = transferColumnCalculators(calculators,
        this.columnIndex,
        this.columnCalculators);
    this.columnCalculators = transferred.columnCalculators;
    this.columnIndex = transferred.columnIndex;
    this.calculationContext = transferred.calculationContext;
  }

  @SuppressWarnings("unchecked")
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(
      forRemoval = "6.2",
      rationale = "Workaround to support the legacy setter and the new constructor approach.")
  private static <CalcT> FieldsInitializer<CalcT> transferColumnCalculators(
      final List<IColumnCalculator<CalcT>> newCandidateCalculators,
      final Map<String, Integer> columnIndex,
      final IColumnCalculator<CalcT>[] existingColumnCalculators) {
    final int calculatorCount = newCandidateCalculators.size();
    // This assumes columnIndex holds exactly one entry per existing calculator. Example: existing
    // [a, b] plus new [c] gives an array of 3 with c at index 2.
    final int offset = columnIndex.size();
    final var newCalculators =
        (IColumnCalculator<CalcT>[]) new IColumnCalculator[calculatorCount + offset];

    // Validation runs before columnIndex is modified, so a rejected list leaves the map as it was.
    validateCalculators(newCandidateCalculators, columnIndex, existingColumnCalculators);
    for (int c = 0; c < calculatorCount; c++) {
      final IColumnCalculator<CalcT> calculator = newCandidateCalculators.get(c);
      // Insert new calculators after (or instead of) the existing ones.
      final int calculatorIndex = offset + c;
      newCalculators[calculatorIndex] = calculator;
      columnIndex.put(calculator.getColumnName(), calculatorIndex);
    }

    // If there were existing calculators, keep them and insert
    // the new ones just after them.
    if (existingColumnCalculators != null) {
      // Existing calculators fill slots 0 to offset-1. When there are none, the map is empty and
      // the offset is 0.
      System.arraycopy(existingColumnCalculators, 0, newCalculators, 0, offset);
    }

    // A new ThreadLocal is created on each call, so contexts built for the previous calculator
    // array are dropped. Each thread builds its context lazily on first use.
    final var calculationContext = ThreadLocal.withInitial(
        () -> new ColumnCalculationContext<>(newCalculators, columnIndex));
    return new FieldsInitializer<>(newCalculators, columnIndex, calculationContext);
  }

  /**
   * Checks whether all column names are non-null and unique. Throws an {@link RuntimeException} if
   * it is not the case.
   *
   * @param calculators The calculators to check for column name duplication
   */
  private static <CalcT> void validateCalculators(
      final List<IColumnCalculator<CalcT>> calculators,
      final Map<String, Integer> columnIndex,
      final IColumnCalculator<CalcT>[] columnCalculators) {

    // check if one column calculator has no column name
    // or if two column calculators have the same column name
    final Set<String> columnNames = new HashSet<>(calculators.size());
    for (final IColumnCalculator<CalcT> calculator : calculators) {
      final String columnName = calculator.getColumnName();
      // A null name could not be indexed in columnIndex.
      if (columnName == null) {
        throw new NullPointerException(
            "A column calculator does not define any column name: " + calculator);
      } else if (!columnNames.add(columnName)) {
        throw new IllegalArgumentException("Column " + columnName
            + " is defined multiple times in the calculator list.");
      } else if (columnIndex.containsKey(columnName)) {
        // Names already registered by an earlier call are rejected. The message shows the
        // calculator that already owns the name.
        throw new IllegalArgumentException("Column " + columnName
            + " is already defined for calculator "
            + columnCalculators[columnIndex.get(columnName)]);
      }
    }
  }

  //======================================
  // Getters
  //======================================

  @Override
  public Map<String, Integer> getColumnIndexes() {
    // This is a read-only view of the live map, so it reflects columns added later by
    // setColumnCalculators.
    return Collections.unmodifiableMap(this.columnIndex);
  }

  /**
   * Workaround to support the legacy setter and the new constructor approach.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(
      forRemoval = "6.2",
      rationale = "Workaround to support the legacy setter and the new constructor approach.")
  private static record FieldsInitializer<CalcT>(
      IColumnCalculator<CalcT>[] columnCalculators,
      Map<String, Integer> columnIndex,
      ThreadLocal<ColumnCalculationContext<CalcT>> calculationContext) {}
}
