/*
 * Holds static helpers for dictionaries; its one method starts a dictionary's memory statistic.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DictionaryStatistic;

public final class DictionaryUtil {

  private DictionaryUtil() {}

  public static AMemoryStatisticBuilder<DictionaryStatistic> createDefaultMemoryStatistics(
      final IDictionary<?> dic) {
    // Returns the builder unbuilt, so callers can add children such as hash-table and column
    // statistics before calling build.
    return new DictionaryStatistic.Builder()
        .withName("Dictionary")
        .withCreatorClasses(dic.getClass())
        .withAttribute("class", dic.getClass().getSimpleName())
        .withAttribute("length", dic.size())
        .withAttribute("order", dic.getOrder())
        .withAttribute("dictionaryId", dic.getDictionaryId());
  }
}
