/*
 * Tests whether a record's integer-coded field is one of a set of dictionary positions that the
 * operand derives from the query parameters. prepareDictionaries maps each operand value into the
 * operand's dictionary. createInstance asks the operand for the positions of those values and
 * builds a per-partition instance that checks whether the field's stored int is among them. An
 * empty position set short-circuits to the false instance.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionarySetOperand;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.TIntCollection;

import java.util.Map;
import java.util.Set;

public class InDictionaryCompiledCondition implements ICompiledCondition {
  protected final int fieldIndex;
  protected final IDictionarySetOperand valuesExtractor;

  public InDictionaryCompiledCondition(int fieldIndex, IDictionarySetOperand valuesExtractor) {
    this.fieldIndex = fieldIndex;
    this.valuesExtractor = valuesExtractor;
  }

  @Override
  public void prepareDictionaries(Map<String, Object> parameters) {
    final Set<Object> values = this.valuesExtractor.getValue(parameters);
    final IDictionary<Object> dictionary = this.valuesExtractor.getDictionary();
    // Every value is mapped, including ones already present, and the cast requires the operand's
    // dictionary to implement IWritableDictionary.
    for (Object value : values) {
      ((IWritableDictionary) dictionary).map(value);
    }
  }

  @Override
  public ICompiledConditionInstance createInstance(
      int partitionId, Map<String, Object> parameters) {
    final TIntCollection values = this.valuesExtractor.getPositions(parameters);
    // With no positions no record can match, so the FalseCompiledConditionInstance singleton
    // replaces an instance whose check would always fail. For example, parameters giving positions
    // {3, 7} produce an instance that accepts only records whose field reads 3 or 7.
    return values.isEmpty()
        ? FalseCompiledCondition.FalseCompiledConditionInstance.INSTANCE
        : new InDictionaryCompiledConditionInstance(values, this.fieldIndex);
  }

  protected static class InDictionaryCompiledConditionInstance
      implements ICompiledConditionInstance {
    protected final TIntCollection matches;
    protected final int fieldIndex;

    public InDictionaryCompiledConditionInstance(TIntCollection matches, int fieldIndex) {
      this.matches = matches;
      this.fieldIndex = fieldIndex;
    }

    @Override
    public boolean evaluate(IRecordReader r) {
      // The field is read as an int, meaning the record holds a dictionary position and not the
      // value, so the test is an int set lookup.
      return this.matches.contains(r.readInt(this.fieldIndex));
    }

    @Override
    public boolean willNeverMatch() {
      // This is true only if the instance was built directly with an empty collection, since
      // createInstance routes that case to the false instance.
      return this.matches.isEmpty();
    }
  }
}
