package com.ixdaro.vallarel.application.private_.loading;

import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;
import com.ixdaro.vallarel.application.api.loading.impl.LoadingParams;
import com.ixdaro.vallarel.application.internal.DataManager;
import java.util.Map;

/**
 * Creates the data tables of one kind of source, registered in the {@link DataTablesRegistry}
 * under its key.
 *
 * @param <T> the type of the tables created
 */
public interface DataTableFactory<T> {

  /**
   * @return the key of the kind of source
   */
  String getKey();

  /**
   * @param manager the data manager of the application
   * @param storeToFeed the store the table loads into
   * @param loadingParams the parameters common to every load
   * @param sourceSpecificParams the parameters of this kind of source, as a map of properties
   * @return a new table
   */
  T createTable(
      DataManager manager,
      String storeToFeed,
      LoadingParams loadingParams,
      Map<String, Object> sourceSpecificParams);

  /**
   * Reads a map of properties as an object of the given class.
   *
   * @param map the properties, named as the properties of the class
   * @param paramsClass the class
   * @param <P> the type of the object
   * @return the object
   */
  static <P> P deserializeMap(final Map<String, Object> map, final Class<P> paramsClass) {
    return JacksonSerializer.getObjectMapper().convertValue(map, paramsClass);
  }
}
