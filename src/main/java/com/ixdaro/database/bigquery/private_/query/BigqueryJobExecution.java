package com.ixdaro.database.bigquery.private_.query;

import static com.google.cloud.RetryOption.initialRetryDelay;
import static com.google.cloud.RetryOption.retryDelayMultiplier;
import static org.threeten.bp.Duration.ofMillis;

import com.google.cloud.RetryOption;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.TableId;

import java.util.concurrent.Callable;

import lombok.RequiredArgsConstructor;

/**
 * Class used to execute a BigQuery job asynchronously.<br>
 * This allows to place the job inside a thread pool and retrieve its result later.
 */
@RequiredArgsConstructor
public class BigqueryJobExecution implements Callable<TableId> {

	/**
	 * Polling delays start at 100 ms and grow by 1.5 each retry: 100, 150, 225 ms, and so on.
	 */
	private static final RetryOption[] DEFAULT_RETRY_OPTIONS = {
		initialRetryDelay(ofMillis(100)),
		retryDelayMultiplier(1.5)
	};

	private final Job queryJob;

	@Override
	public TableId call() throws Exception {
		// This blocks the pool thread until the job finishes, then yields its result table.
		return BigqueryQueryUtil.getResultTable(this.queryJob, DEFAULT_RETRY_OPTIONS);
	}

}
