package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

import java.util.Arrays;

/**
 * Gets the dictionaries from an array.
 *
 */
public class DictionaryProviderFromArray implements IDictionaryProvider {

  /** list of dicos where the dictionary id of each dicos corresponds to the index of the list */
  protected final IDictionary<?>[] dictionaries;

  /**
   * @param dictionaries the array of dicos ordered by their dicoIds
   */
  public DictionaryProviderFromArray(IDictionary<?>[] dictionaries) {
    // The array is kept as given, so later changes to it are seen by this provider.
    this.dictionaries = dictionaries;
  }

  @Override
  public IDictionary<?> getDictionary(int dictionaryId) {
    // The id is the array index: an id out of range throws ArrayIndexOutOfBoundsException, and a
    // null entry is returned as null.
    return dictionaries[dictionaryId];
  }

  @Override
  public String toString() {
    return "DictionaryProviderFromArray [dictionaries=" + Arrays.toString(dictionaries) + "]";
  }
}
