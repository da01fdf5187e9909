/*
 * Records commit and rollback metrics for datastore transactions through MetricsUtil. On success,
 * when the transaction's statistics option is not NONE, it sends added, updated and deleted line
 * counts for each committed table, tagged with the table name. Both outcomes then send the same
 * commit hit counter and commit time histogram, told apart only by the success tag. The duration
 * is wall-clock milliseconds since the transaction was created.
 */
package com.ixdaro.database.datastore.private_.transaction.impl;

import com.ixdaro.database.datastore.api.transaction.stats.IStoreTransactionStatistics;
import com.ixdaro.database.datastore.api.transaction.stats.TransactionStatisticsOption;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.impl.MultiVersionDatastoreSchema;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;

import java.util.Arrays;
import java.util.Map;

/**
 * Util class to handle metrics for transactions and commits.
 *
 */
public class TransactionManagerMetricsUtil {

  private TransactionManagerMetricsUtil() {
    // Not instantiable
  }

  /**
   * Usual transaction success tags.
   */
  public static final Map<String, String> TRANSACTION_SUCCESS_TAGS= Map.of("success", "true");
  /**
   * Usual transaction failure tags.
   */
  public static final Map<String, String> TRANSACTION_FAILURE_TAGS=Map.of("success", "false");
  private static final String TRANSACTION_PREFIX="transaction.";
  private static final String COMMIT_PREFIX="commit.";
  /**
   * Resolves to "transaction.commit.hit"; the time metric below resolves to
   * "transaction.commit.time" in the same way.
   */
  private static final String TRANSACTION_COMMIT_HIT=TRANSACTION_PREFIX+COMMIT_PREFIX+"hit";
  private static final String TRANSACTION_COMMIT_TIME=TRANSACTION_PREFIX+COMMIT_PREFIX+"time";
  private static final String STORE_PREFIX = "table.";
  private static final String LINES_PREFIX = "lines.";
  /**
   * Resolves to "table.lines.added"; the updated and deleted names follow the same pattern.
   */
  private static final String STORE_LINES_ADDED =STORE_PREFIX+LINES_PREFIX+ "added";
  private static final String STORE_LINES_UPDATED=STORE_PREFIX+LINES_PREFIX+"updated";
  private static final String STORE_LINES_DELETED=STORE_PREFIX+LINES_PREFIX+ "deleted";
  /**
   * Tag key "table.name", whose value is the table name resolved from the store id in each
   * per-table metric.
   */
  private static final String STORE_NAME_TAG = STORE_PREFIX + "name";

  /**
   * When a transaction is committed, the success metrics of the transaction are computed here.
   *
   * @param transaction Committed transaction
   * @param schema The underlying schema
   */
  public static void recordTransactionSuccess(
      DatastoreSchemaTransactionInformation transaction, MultiVersionDatastoreSchema schema) {
    // With NONE, the per-table sums are skipped, but the commit counter and histogram below are
    // still sent.
    if (transaction.getStatisticsOption() != TransactionStatisticsOption.NONE) {
      Arrays.stream(transaction.getCommittedStoreIds())
          .forEach(
              storeId -> {
                // Committed tables are given as ids, but the statistics are looked up by name, so
                // each id is first resolved through the schema metadata.
                IStoreMetadata storeMetadata = schema.getMetadata().getStoreMetadata(storeId);
                String storeName = storeMetadata.getName();
                IStoreTransactionStatistics tStats =
                    transaction.getStoreTransactionStatistics(storeName);
                // A table with no statistics object sends no line metrics and does not stop the
                // loop.
                if (tStats != null) {
                  Map<String, String> tags = Map.of(STORE_NAME_TAG, storeName);
                  MetricsUtil.sendSum(
                             STORE_LINES_ADDED,
                             tags,
                             tStats.getNbAdded());
                  MetricsUtil.sendSum(
                                 STORE_LINES_UPDATED,
                                 tags,
                                 tStats.getNbUpdated());
                  MetricsUtil.sendSum(
                                 STORE_LINES_DELETED,
                                 tags,
                                 tStats.getNbDeleted());
                }
              });
    }
    // Measured from creation, not from the start of the commit: created at 1000 and finished at
    // 1250 gives 250 ms.
    long commitDuration = System.currentTimeMillis() - transaction.getCreationTime();
    MetricsUtil.sendSum(TRANSACTION_COMMIT_HIT, TRANSACTION_SUCCESS_TAGS);
    MetricsUtil.sendHistogram(TRANSACTION_COMMIT_TIME, TRANSACTION_SUCCESS_TAGS, commitDuration);
  }

  /**
   * When a transaction is rolled back, the failure metrics are computed here.
   *
   * @param transaction Rollbacked transaction
   */
  public static void recordTransactionRollback(DatastoreSchemaTransactionInformation transaction) {
    // Same metric names as on success, so dashboards can split commits and rollbacks by the
    // success tag alone.
    MetricsUtil.sendSum(TRANSACTION_COMMIT_HIT, TRANSACTION_FAILURE_TAGS);
    long commitDuration = System.currentTimeMillis() - transaction.getCreationTime();
    MetricsUtil.sendHistogram(TRANSACTION_COMMIT_TIME, TRANSACTION_FAILURE_TAGS, commitDuration);
  }

}
