package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.internal.query.resolution.IDictionaryResolver;
import com.ixdaro.database.sql.internal.version.ISqlDataVersion;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryFactory;

/**
 * Dictionaries of the results of the queries on an external database: its values are not stored
 * in dictionaries, so each grouping field of a query gets a new dictionary of its type, filled by
 * the results.
 */
public final class DictionaryResolverUtil {

  private DictionaryResolverUtil() {}

  /** @return the resolver giving a new dictionary of the type of each field of the version */
  @SuppressWarnings("unchecked")
  public static IDictionaryResolver fromVersion(final ISqlDataVersion version) {
    final DictionaryFactory factory = new DictionaryFactory();
    return field -> {
      final IFieldType type = version.getDatabaseSchema().getField(field).getType();
      return (IDictionary<Object>)
          factory.createSingle(
              type, Vectors.getDefaultAllocationSettings(type.getUndictionarizedDataType()));
    };
  }
}
