/*
 * Registers the SQL loader under the key "JDBC". createTable converts the generic source-specific
 * map into SqlLoadingParams and wraps it, together with the manager, the target store and the
 * loading params, in a new SqlDataTable.
 */
package io.vallarel.loading.sql.private_;

import com.ixdaro.vallarel.application.api.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.internal.DataManager;
import com.ixdaro.vallarel.application.private_.loading.DataTableFactory;

import java.util.Map;

/** The JDBC loading plugin: factory of the SQL data tables. */
public class SqlDataSourceFactory implements DataTableFactory<SqlDataTable> {

  public static final String KEY = "JDBC";

  public String getKey() {
    return KEY;
  }

  @Override
  public SqlDataTable createTable(
      DataManager manager,
      String storeToFeed,
      LoadingParams loadingParams,
      Map<String, Object> sourceSpecificParams) {
    return new SqlDataTable(
        manager,
        storeToFeed,
        loadingParams,
        DataTableFactory.deserializeMap(sourceSpecificParams, SqlLoadingParams.class));
  }
}
