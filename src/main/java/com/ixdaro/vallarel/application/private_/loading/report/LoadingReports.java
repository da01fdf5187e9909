package com.ixdaro.vallarel.application.private_.loading.report;

import java.util.ArrayList;
import java.util.List;

/** The reports of the loads of the application, one per message loaded. */
public final class LoadingReports {

  private final List<Report> reports = new ArrayList<>();

  /**
   * @param report the report of a load
   */
  public synchronized void add(final Report report) {
    this.reports.add(report);
  }

  /**
   * @return the reports added so far, oldest first
   */
  public synchronized List<Report> getReports() {
    return List.copyOf(this.reports);
  }

  /**
   * The report of the load of one message.
   *
   * @param sourceKey the kind of source
   * @param storeName the store loaded
   * @param key the key of the message
   * @param lineCount the number of lines loaded
   * @param durationInMs the duration of the load
   * @param errors the errors met, empty when none
   */
  public record Report(
      String sourceKey,
      String storeName,
      String key,
      long lineCount,
      long durationInMs,
      List<String> errors) {}
}
