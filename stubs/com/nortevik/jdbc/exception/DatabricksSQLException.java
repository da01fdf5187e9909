package com.nortevik.jdbc.exception;

import java.sql.SQLException;

/** STAND-IN for the Databricks JDBC driver (see {@code com.nortevik.client.jdbc.DataSource}): its SQL exception. */
public class DatabricksSQLException extends SQLException {

  private static final long serialVersionUID = 1L;

  public DatabricksSQLException(String reason) {
    super(reason);
  }
}
