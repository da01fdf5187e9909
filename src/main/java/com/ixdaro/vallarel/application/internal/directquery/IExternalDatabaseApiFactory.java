package com.ixdaro.vallarel.application.internal.directquery;

import com.ixdaro.vallarel.application.api.directquery.IExternalDatabaseApi;
import com.ixdaro.vallarel.application.internal.DataManager;

/** Creates the API of one kind of external (DirectQuery) database for a {@link DataManager}. */
@FunctionalInterface
public interface IExternalDatabaseApiFactory {

  /**
   * @param dataManager the data manager of the application
   * @return a new API, not connected yet
   */
  IExternalDatabaseApi create(DataManager dataManager);
}
