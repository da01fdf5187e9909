/*
 * Holds the fixed definition of a field dictionary: the DictionaryKey naming it and the
 * DictionaryConfiguration it is built with, both set once in the constructor and never changed.
 */
package com.ixdaro.database.datastore.private_.structure.impl;

import com.ixdaro.database.datastore.private_.structure.IDatastoreStructureDefinition;
import com.ixdaro.database.datastore.private_.structure.graph.DictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.impl.DictionaryConfiguration;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.ToString;

/**
 * Definition of a field dictionary, instance of {@link IDatastoreStructureDefinition}.
 */
@ToString
public class FieldDictionaryDefinition implements IDatastoreStructureDefinition {

  /** Key of the dictionary */
  protected final DictionaryKey dictionaryKey;

  /** Configuration of the dictionary. */
  @Getter(AccessLevel.PROTECTED)
  protected final DictionaryConfiguration config;

  /**
   * Neither argument is checked, so null values are stored as given and printed as such by the
   * Lombok toString.
   */
  public FieldDictionaryDefinition(
      final DictionaryKey dictionaryKey, DictionaryConfiguration config) {
    super();
    this.dictionaryKey = dictionaryKey;
    this.config = config;
  }
}
