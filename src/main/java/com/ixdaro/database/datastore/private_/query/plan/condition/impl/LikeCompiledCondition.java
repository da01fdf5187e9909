/*
 * Matches a field's text against a regular expression taken from a single-valued operand.
 * createInstance compiles the string form of the operand's first value into a Pattern on each
 * call. The instance reads each record's field, decoding it through the dictionary when one is
 * given or using the raw object otherwise, and tests it with find.
 */
package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledCondition;
import com.ixdaro.database.datastore.private_.query.plan.condition.ICompiledConditionInstance;
import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Map;
import java.util.regex.Pattern;

public class LikeCompiledCondition implements ICompiledCondition {
  protected final int fieldIndex;
  protected final IDictionary<Object> dictionary;
  protected final IOperand operand;

  public LikeCompiledCondition(
          int fieldIndex,
          IDictionary<Object> dictionary,
          IOperand operand) {
    this.fieldIndex = fieldIndex;
    this.dictionary = dictionary;
    this.operand = operand;
    // The operand must yield at most one value, because createInstance uses only the first element
    // of its set.
    assert this.operand.hasAtMostOneValue();
  }

  @Override
  public void prepareDictionaries(Map<String, Object> parameters) {
    // Nothing to do here
  }

  @Override
  public ICompiledConditionInstance createInstance(int partitionId, Map<String, Object> parameters) {
    // The pattern is compiled once per instance, not once per record. An empty value set makes
    // next() throw NoSuchElementException, a null value makes toString throw NullPointerException,
    // and invalid syntax throws PatternSyntaxException.
    final Pattern pattern = Pattern.compile(operand.getValue(parameters).iterator().next().toString());
    return new LikeCompiledConditionInstance(dictionary, this.fieldIndex, pattern);
  }

  protected static class LikeCompiledConditionInstance implements ICompiledConditionInstance {
    protected final IDictionary<Object> dictionary;
    protected final int fieldIndex;
    protected final Pattern pattern;

    public LikeCompiledConditionInstance(
            IDictionary<Object> dictionary,
            int fieldIndex,
            Pattern pattern) {
      this.dictionary = dictionary;
      this.fieldIndex = fieldIndex;
      this.pattern = pattern;
    }

    @Override
    public boolean evaluate(IRecordReader r) {
      final String arg;
      // A non-null dictionary means the field holds an int position, which read decodes; otherwise
      // the field holds the object itself.
      if(dictionary != null) {
        arg = dictionary.read(r.readInt(this.fieldIndex)).toString();
      } else {
        arg = r.read(this.fieldIndex).toString();
      }
      // find accepts a match on any substring, so the pattern ab matches cabd; whole-string
      // matching needs the ^ and $ anchors in the pattern.
      return pattern.matcher(arg).find();
    }

    @Override
    public boolean willNeverMatch() {
      // Regex results depend on the data, so no instance claims an empty result ahead of time.
      return false;
    }
  }
}
