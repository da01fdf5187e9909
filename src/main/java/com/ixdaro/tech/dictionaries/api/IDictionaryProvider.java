package com.ixdaro.tech.dictionaries.api;

/**
 * Interface for an object that maintains a collection of dictionaries and allows users to retrieve
 * them from a dictionary id.
 *
 */
public interface IDictionaryProvider {

  /**
   * Returns a dictionary of unknown type with the given id.
   *
   * @param dictionaryId the id of the dictionary
   * @return the dictionary with the given id
   */
  IDictionary<?> getDictionary(int dictionaryId);
}
