package com.ixdaro.source.jdbc.api;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/** Prepares the statement of a topic on a new connection. */
public interface IPreparedStatementSupplier {

  /**
   * @param connectionSupplier the supplier of the connection to use
   * @return the statement with its connection, both closed together
   * @throws Exception if the statement cannot be prepared
   */
  IPreparedStatementHolder prepareStatement(IConnectionSupplier connectionSupplier)
      throws Exception;

  /** A prepared statement and the connection it was prepared on. */
  interface IPreparedStatementHolder extends AutoCloseable {

    /**
     * @return the prepared statement
     */
    PreparedStatement getStatement();

    /**
     * Binds the parameters in order to the placeholders of the statement. A {@code null} list
     * binds nothing.
     *
     * @param parameters the values of the placeholders, first placeholder first
     * @throws SQLException if a value cannot be bound
     */
    default void setParameters(final List<Object> parameters) throws SQLException {
      if (parameters == null) {
        return;
      }
      for (int index = 0; index < parameters.size(); index++) {
        getStatement().setObject(index + 1, parameters.get(index));
      }
    }
  }
}
