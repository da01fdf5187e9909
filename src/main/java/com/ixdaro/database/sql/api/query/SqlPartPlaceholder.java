package com.ixdaro.database.sql.api.query;

import java.util.function.Function;

/**
 * Stands for an expression (usually a column) given when the SQL is written.
 *
 * @param name the name of the placeholder
 */
public record SqlPartPlaceholder(String name) implements ISqlPart {

  @Override
  public String toSql(final Function<SqlPartPlaceholder, String> placeholderResolver) {
    return placeholderResolver.apply(this);
  }
}
