/*
 * Flattens a SQL fragment into text plus an ordered list of values to bind, and keeps the tags and
 * timeout with them. Each parameter piece becomes the dialect's positional marker, and its value
 * is added at the same position in the list. When the dialect does not support parameters, the
 * value is written into the SQL as a literal instead, and nothing is bound.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.api.query.SqlDialectValues;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Value;

/**
 * SQL ready to run, with positional parameters.
 */
@Value
public class ExecutableQueryWithPositionalParameters {

  String sql;
  List<Object> parameters;
  Map<String, String> tags;
  Duration timeout;

  /**
   * Writes the fragment: each parameter as the dialect's positional parameter, or as a literal
   * when the dialect takes no parameters.
   */
  public static ExecutableQueryWithPositionalParameters from(
      final ISqlDialect dialect,
      final SqlFragment fragment,
      final Map<String, String> tags,
      final Duration timeout) {
    // When values are written inline, the parameter list stays empty and the SQL holds no markers.
    final boolean inline =
        dialect.literalParameterType() == SqlDialectValues.LiteralParameterType.NOT_SUPPORTED;
    final StringBuilder sql = new StringBuilder();
    final List<Object> parameters = new ArrayList<>();
    for (final SqlFragment.Piece piece : fragment.getPieces()) {
      if (!piece.isParameter()) {
        sql.append(piece.text());
      } else if (inline) {
        sql.append(dialect.serializeLiteral(piece.value()));
      } else {
        sql.append(dialect.positionalParameterName());
        parameters.add(piece.value());
      }
    }
    // The parameter list is wrapped as read-only and the tags are copied into an immutable map;
    // the timeout is stored exactly as given.
    return new ExecutableQueryWithPositionalParameters(
        sql.toString(), Collections.unmodifiableList(parameters), Map.copyOf(tags), timeout);
  }
}
