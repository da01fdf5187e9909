package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.datastore.internal.IDatastoreSchemaQueryMetadata;
import com.ixdaro.database.datastore.private_.impl.SchemaHelper;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

/** {@link IDictionaryProvider} that provides the dictionaries of the selected fields of a query. */
public class QueryDictionaryProvider implements IDictionaryProvider {

  /** The query for which to provide dictionaries. */
  protected final IRecordQuery query;
  /** The datastore schema metadata, for resolving a reachable field to a dictionary. */
  protected final IDatastoreSchemaQueryMetadata metadata;

  /**
   * @param query The query for which to provide dictionaries.
   * @param metadata The datastore schema metadata, for resolving a reachable field to a dictionary.
   */
  public QueryDictionaryProvider(
      IRecordQuery query, IDatastoreSchemaQueryMetadata metadata) {
    this.query = query;
    this.metadata = metadata;
  }

  @Override
  public IDictionary<?> getDictionary(int fieldIndex) {
    // The dictionary is looked up on every call and never cached. An index outside the selected
    // fields makes the list lookup throw.
    final FieldPath fieldPath = this.query.getSelectedFields().get(fieldIndex).getFieldPath();
    // Field paths are resolved from the query's base store.
    return SchemaHelper.getDictionary(
        this.metadata, new ReachableField(this.query.getStoreName(), fieldPath));
  }
}
