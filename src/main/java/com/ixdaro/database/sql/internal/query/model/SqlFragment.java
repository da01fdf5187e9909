package com.ixdaro.database.sql.internal.query.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SQL under construction: text and the values of its parameters, in order. The parameters are
 * written as the dialect asks when the query is made executable.
 */
public class SqlFragment {

  /** A piece of the fragment: text, or a parameter (its value). */
  public record Piece(String text, Object value, boolean isParameter) {}

  private final List<Piece> pieces = new ArrayList<>();

  public SqlFragment() {}

  public SqlFragment(final String sql) {
    append(sql);
  }

  /** Appends SQL text. */
  public SqlFragment append(final String sql) {
    pieces.add(new Piece(sql, null, false));
    return this;
  }

  /** Appends a parameter of that value. */
  public SqlFragment appendParameter(final Object value) {
    pieces.add(new Piece(null, value, true));
    return this;
  }

  /** Appends a literal value, given to the query as a parameter. */
  public SqlFragment appendLiteral(final Object value) {
    return appendParameter(value);
  }

  /** Appends another fragment. */
  public SqlFragment append(final SqlFragment other) {
    pieces.addAll(other.pieces);
    return this;
  }

  /** @return the pieces of the fragment */
  public List<Piece> getPieces() {
    return Collections.unmodifiableList(pieces);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    for (final Piece piece : pieces) {
      builder.append(piece.isParameter() ? "?" : piece.text());
    }
    return builder.toString();
  }
}
