package com.ixdaro.database.sql.api.query;

import java.util.function.Function;

/**
 * A piece of SQL: either plain text or a placeholder replaced by an expression when the query is
 * written.
 */
public interface ISqlPart {

  /**
   * @param placeholderResolver gives the SQL of each placeholder
   * @return the SQL text of this part
   */
  String toSql(Function<SqlPartPlaceholder, String> placeholderResolver);
}
