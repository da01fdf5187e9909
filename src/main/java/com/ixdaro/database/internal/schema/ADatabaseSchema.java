package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.tech.core.internal.util.ListUtil;

import java.util.Collection;

import lombok.Data;

/**
 * Abstract definition of a database schema.
 *
 * @param <TableT> The specialization of {@link IDataTable} that represents tables.
 * @param <JoinT> The specialization of {@link ITableJoin} that represents joins.
 */
@Data
public abstract class ADatabaseSchema<TableT extends IDataTable, JoinT extends ITableJoin>
    implements IDatabaseSchema {

  /** Collection of tables composing the database schema. */
  private final Collection<? extends TableT> tables;

  /** Collection of joins composing the database schema. */
  private final Collection<? extends JoinT> joins;

  private final DatabaseId databaseId;

  /**
   * @param tables The tables in the schema
   * @param joins The joins in the schema
   * @param databaseId The id of the database
   */
  protected ADatabaseSchema(
      final Collection<? extends TableT> tables,
      final Collection<? extends JoinT> joins,
      final DatabaseId databaseId) {
    // Tables and joins are stored as whatever ListUtil.safeCopyOf returns; databaseId is kept as
    // given.
    this.tables = ListUtil.safeCopyOf(tables);
    this.joins = ListUtil.safeCopyOf(joins);
    this.databaseId = databaseId;
  }

  @Override
  public String toString() {
    return SchemaHelper.toString(this);
  }
}
