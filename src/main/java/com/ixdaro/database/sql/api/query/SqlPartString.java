package com.ixdaro.database.sql.api.query;

import java.util.function.Function;

/**
 * Plain SQL text.
 *
 * @param value the text
 */
public record SqlPartString(String value) implements ISqlPart {

  @Override
  public String toSql(final Function<SqlPartPlaceholder, String> placeholderResolver) {
    return value;
  }
}
