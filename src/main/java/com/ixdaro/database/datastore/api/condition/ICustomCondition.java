package com.ixdaro.database.datastore.api.condition;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Custom {@link ICondition} implementations can directly interact with the underlying datastore by using a dictionary.
 */
public interface ICustomCondition extends ICondition {

  /** Asserts that the condition is respected on the record read by the given reader. */
  boolean evaluate(IRecordReader reader);

  /**
   * Can optionally do a lookup on the underlying dictionary. Should be called before {@link #evaluate(IRecordReader)}.
   *
   * @param field Field for which the dictionary is being set
   * @param dic   Dictionary corresponding to the field index
   */
  void onDictionary(int field, IDictionary<Object> dic);
}
