package com.ixdaro.database.datastore.api.condition.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.api.condition.ICustomCondition;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.private_.ordering.NaturalOrderComparator;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;

/** Custom condition to compare the value of two fields. */
public final class FieldComparisonCondition implements ICustomCondition {

  private final boolean strict;
  /**
   * Index 0 is the left field and 1 the right. The same indexes are used in onDictionary and when
   * reading the record.
   */
  private final List<FieldPath> evaluationFields;

  /**
   * Stays null when the left values are stored raw. It is then read directly from the record.
   */
  private IDictionary<Object> leftDic;

  private IDictionary<Object> rightDic;

  private final IComparator<Object> comparator;

  /**
   * Constructor.
   *
   * @param leftField  Left term of the comparison
   * @param rightField Right term of the comparison
   * @param strict     If true, the left field must be strictly greater than the right field
   */
  public FieldComparisonCondition(FieldPath leftField, FieldPath rightField, boolean strict) {
    // Values are compared in their natural order.
    this(leftField, rightField, strict, new NaturalOrderComparator());
  }

  public FieldComparisonCondition(FieldPath leftField,
                                  FieldPath rightField,
                                  boolean strict,
                                  IComparator<Object> comparator) {
    // List.of throws NullPointerException if either field is null.
    this.evaluationFields = List.of(leftField, rightField);
    this.strict = strict;
    this.comparator = comparator;
  }

  @Override
  public List<FieldPath> getFieldPaths() {
    return this.evaluationFields;
  }

  @Override
  public void onDictionary(int field, IDictionary<Object> d) {
    // Any index other than 0 is taken as the right field.
    if (field == 0) {
      this.leftDic = d;
    } else {
      this.rightDic = d;
    }
  }

  @Override
  public boolean evaluate(IRecordReader r) {
    // The reader must expose the left field at index 0 and the right field at index 1.
    final Object left = read(r, 0, this.leftDic);
    final Object right = read(r, 1, this.rightDic);
    final int c = this.comparator.compare(left, right);

    // Left must be greater than right; equality passes only when not strict. For left 5 and right
    // 5, this is true unless strict.
    return c > 0 || (c == 0 && !this.strict);
  }

  protected Object read(IRecordReader r, int fieldIndex, IDictionary<Object> dic) {
    // If the condition has a dictionary, the values stored in the vector
    // are the ids and not the real values
    if (dic != null) {
      // The record holds the dictionary id, and the dictionary turns it into the actual value.
      return dic.read(r.readInt(fieldIndex));
    }
    return r.read(fieldIndex);
  }

  @Override
  public String toString() {
    return "FieldComparisonCondition [strict=" + this.strict + ", evaluationFields="
        + this.evaluationFields + ", comparator=" + this.comparator + "]";
  }
}
