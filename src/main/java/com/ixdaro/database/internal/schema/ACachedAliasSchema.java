package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.internal.query.resolution.SanitizedTableIdentifier;

/**
 * {@link IDatabaseSchema} which caches a dictionary of the aliases of all tables reachable from a
 * base table, to avoid conflicts between the aliases of different tables.
 */
public abstract class ACachedAliasSchema implements IDatabaseSchema {
  /** Dictionary of all alias. */
  protected final ReferencedTableAliasDictionary dictionary = new ReferencedTableAliasDictionary();

  /**
   * Before the first lookup for a base store, every table reachable from it gets a name. Aliases
   * then follow the reachable-table order, not the order in which callers ask.
   */
  public SanitizedTableIdentifier getReferencedTableAlias(ReferencedTable table) {
    // Feed dictionary first
    if (!dictionary.hasBaseStoreBeenUsed(table.getBaseStore())) {
      // We need to feed the dictionary with name of all reachable tables
      feedDictionaryForAllReachableTableFromBaseTable(table.getBaseStore());
    }
    return dictionary.getName(table);
  }

  @Override
  public String toString() {
    return SchemaHelper.toString(this);
  }

  /**
   * Creates a dictionary of all possible name for the provided base store name.
   *
   * @param baseTable name of the base table we want to get tables.
   */
  private void feedDictionaryForAllReachableTableFromBaseTable(final String baseTable) {
    for (final ReferencedTable referencedTable :
        ReferencedTable.getAllReachableTables(this, baseTable)) {
      // The returned name is ignored; the call is made only so the dictionary registers a name for
      // this table.
      dictionary.getName(referencedTable);
    }
  }
}
