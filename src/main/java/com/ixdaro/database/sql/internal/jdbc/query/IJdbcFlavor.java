package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.jdbc.BaseResultSetReaderFactory;
import com.ixdaro.database.sql.internal.query.ISqlFlavor;
import com.ixdaro.tech.core.api.util.Pair;

import java.sql.JDBCType;
import java.util.Map;

/**
 * Flavor of a database reached through JDBC: how values are bound and columns read.
 */
public interface IJdbcFlavor extends ISqlFlavor {

  /** @return the matcher giving the field types of the external columns */
  IJdbcTypeMatcher jdbcTypeMatcher();

  /** @return the value to bind for a value of a query */
  JdbcObject transformJavaObjectToJdbc(Object javaObject);

  /** @return the readers replacing the default ones, by JDBC type and local class */
  Map<Pair<JDBCType, Class<?>>, BaseResultSetReaderFactory> customReaderMapping();

  /** @return the factory of the tasks reading aggregate results */
  IJdbcParsingTaskFactory parsingTaskFactory(IResultSetReaderFactory resultSetReaderFactory);

  /**
   * @return whether the key fields are discovered with the table name as a pattern (escaped)
   */
  boolean usePatternToDiscoverKeyFields();
}
