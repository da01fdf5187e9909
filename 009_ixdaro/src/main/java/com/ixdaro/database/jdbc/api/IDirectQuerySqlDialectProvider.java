package com.ixdaro.database.jdbc.api;

/**
 * Gives the SQL dialect of a database reached by the generic JDBC DirectQuery connector; the
 * connector chooses the provider by its key.
 */
public interface IDirectQuerySqlDialectProvider {

  /** @return the key of the dialect (e.g. the name of the database) */
  String getKey();

  /** @return a new dialect */
  SqlDialect createSqlDialect();
}
