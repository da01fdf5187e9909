package com.ixdaro.database.internal.monitoring.export;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;
import com.ixdaro.tech.observability.internal.metrics.IMetricExporter;

import java.util.Map;

/**
 * Interface responsible to register in the metric system and create emission methods of the
 * database metrics.
 */
public interface IDatabaseMetricExporter extends IMetricExporter {

  /** Prefix common to all metrics of a database. */
  String DATABASE_PREFIX = "database.";

  /** Name of the metric group for the Data Model Transactions. */
  String DATA_MODEL_TRANSACTION = "data_model_transaction.";

  /** Name of the metric to count the addition of epochs to the database. */
  String DATABASE_EPOCH_ADDED = "database.epoch.added";

  /** Name of the metric to count the number of Data Model Transactions. */
  String DATA_MODEL_TRANSACTION_HIT_METRIC = "database.data_model_transaction.hit";

  /** Name of the metric to time Data Model Transactions. */
  String DATA_MODEL_TRANSACTION_TIME_METRIC = "database.data_model_transaction.time";

  /** Tag to describe a databaseId. */
  String DATABASE_ID = "database.id";

  /**
   * Tag to indicate if a database transaction has failed or not.
   *
   */
  String DATA_MODEL_TRANSACTION_SUCCESS = "success";

  /**
   * Initializes all meters.
   */
  void initializeMeters();

  /**
   * Record the hit and duration of a database transaction.
   *
   * @param databaseId the id of the database
   * @param success true if the transaction succeeded
   * @param durationInMS duration of the execution in milliseconds
   */
  static void recordDataModelTransaction(
      DatabaseId databaseId, boolean success, long durationInMS) {
    // Map.of throws NullPointerException on a null value, so a null database id fails here before
    // anything is sent. success becomes "true" or "false".
    final Map<String, String> tags =
        Map.of(
            DATABASE_ID,
                databaseId.getId(),
            DATA_MODEL_TRANSACTION_SUCCESS,
                String.valueOf(success));
    // count the number of hits
    MetricsUtil.sendSum(DATA_MODEL_TRANSACTION_HIT_METRIC, tags);
    // update the histogram of time spent in these transactions
    MetricsUtil.sendHistogram(DATA_MODEL_TRANSACTION_TIME_METRIC, tags, durationInMS);
  }
}
