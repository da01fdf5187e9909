package com.ixdaro.vallarel.application.private_;

import com.ixdaro.vallarel.application.private_.loading.report.LoadingReports;

/** Keeps what the application knows of its loads: the loading reports. */
public class DatabaseSchemaManager {

  private final LoadingReports loadingReports = new LoadingReports();

  /**
   * @return the reports of the loads
   */
  public LoadingReports getLoadingReports() {
    return this.loadingReports;
  }
}
