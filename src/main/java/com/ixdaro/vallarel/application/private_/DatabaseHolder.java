package com.ixdaro.vallarel.application.private_;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.vallarel.application.internal.DataManager;

/** Holds the database of the application while it runs; installed in the {@link DataManager}. */
public abstract class DatabaseHolder {

  /** Builds what the holder holds. Called once, before the holder is installed. */
  public abstract void start();

  /** Releases what the holder holds. Called once, when the holder is replaced or stopped. */
  public abstract void stop();

  /**
   * @return the datastore it holds, or {@code null} when it holds none (a DirectQuery holder)
   */
  public IDatastore getDatastore() {
    return null;
  }
}
