/*
 * Feeds JDBC publication results into the loading reports under the key "SQL" for the named store.
 * Keys pass through unchanged, errors are reported by their toString text, and the line count is
 * the published result size.
 */
package io.vallarel.loading.sql.private_;

import com.ixdaro.source.jdbc.private_.JdbcPublicationInfo;

import com.ixdaro.vallarel.application.private_.loading.report.AMessageHandlerForReport;
import com.ixdaro.vallarel.application.private_.loading.report.LoadingReports;

import java.util.concurrent.TimeUnit;

/**
 * Message handler which records some information about the published messages and write it inside
 * the reports store.
 */
public class SqlMessageHandler extends AMessageHandlerForReport<String, JdbcPublicationInfo> {

  public static final String SQL_KEY = "SQL";

  /** Constructor. */
  public SqlMessageHandler(LoadingReports reports, String storeName) {
    super(SQL_KEY, reports, storeName);
  }

  @Override
  protected String getKey(String key) {
    return key;
  }

  protected String cleanMessageInfo(Throwable ex) {
    return ex.toString();
  }

  @Override
  protected long getLineCount(JdbcPublicationInfo jdbcPublicationInfo) {
    return jdbcPublicationInfo.getPublishedResultSize();
  }

  @Override
  protected long getDurationInMs(JdbcPublicationInfo jdbcPublicationInfo) {
    // Execution and publication times are summed in nanoseconds and then truncated to
    // milliseconds. For example, 1,500,000,000 ns + 700,400,000 ns gives 2200 ms.
    return TimeUnit.NANOSECONDS.toMillis(
        jdbcPublicationInfo.getExecutionTime() + jdbcPublicationInfo.getPublicationTime());
  }
}
