package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.sql.api.query.SqlDialectValues;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Value;

/**
 * SQL ready to run, with named parameters.
 */
@Value
public class ExecutableQueryWithNamedParameters {

  /** Prefix of the names given to the parameters of a fragment. */
  public static final String PARAMETER_NAME_PREFIX = "p";

  String sql;
  Map<String, Object> parameters;
  Map<String, String> tags;
  Duration timeout;

  /**
   * Writes the fragment: the parameters are named {@code p0, p1...} in order, or written as
   * literals when the dialect takes no parameters. A missing timeout gets the default one.
   */
  public static ExecutableQueryWithNamedParameters from(
      final ISqlDialect dialect,
      final SqlFragment fragment,
      final Map<String, String> tags,
      final Duration timeout) {
    final boolean inline =
        dialect.literalParameterType() == SqlDialectValues.LiteralParameterType.NOT_SUPPORTED;
    final StringBuilder sql = new StringBuilder();
    final Map<String, Object> parameters = new LinkedHashMap<>();
    for (final SqlFragment.Piece piece : fragment.getPieces()) {
      if (!piece.isParameter()) {
        sql.append(piece.text());
      } else if (inline) {
        sql.append(dialect.serializeLiteral(piece.value()));
      } else {
        final String name = PARAMETER_NAME_PREFIX + parameters.size();
        dialect.appendNamedParameter(sql, name, piece.value());
        parameters.put(name, piece.value());
      }
    }
    return new ExecutableQueryWithNamedParameters(
        sql.toString(), Collections.unmodifiableMap(parameters), Map.copyOf(tags),
        DatabaseQueryUtil.getSafeTimeout(timeout));
  }
}
