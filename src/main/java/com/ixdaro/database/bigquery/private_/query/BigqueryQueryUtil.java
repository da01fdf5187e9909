package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.bigquery.internal.BigqueryConfiguration;
import com.ixdaro.database.bigquery.private_.arrow.ArrowCustomReaderConfigurer;
import com.ixdaro.database.bigquery.private_.arrow.ArrowRowReader;
import com.ixdaro.database.bigquery.private_.arrow.SimpleArrowRowReader;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.query.PlainToDictionarizedCursorAdapter;
import com.ixdaro.database.internal.query.QueryExceptionUtil;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.resolution.SqlResolvedSelectionField;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.readers.IResponseReaderCreator;
import com.ixdaro.database.sql.internal.schema.SqlSchemaHelper;
import com.ixdaro.tech.arrow.internal.read.ArrowCursor;
import com.ixdaro.tech.arrow.internal.read.record.ArrowRecordBlock;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.internal.pool.impl.PoolFactoryPlugin;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.util.NamedThreadFactory;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.InternalServiceException;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.cursor.EmptyResultCursor;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.rpc.ServerStream;
import com.google.cloud.RetryOption;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableResult;
import com.google.cloud.bigquery.storage.v1.ArrowSchema;
import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import com.google.cloud.bigquery.storage.v1.BigQueryReadSettings;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.DataFormat;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.google.common.base.Preconditions;

import io.grpc.ManagedChannelBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;

@SuppressWarnings("CheckReturnValue")
public class BigqueryQueryUtil {

	/** System property naming a plain-text Storage Read endpoint (host:port) used instead of Google's. */
	public static final String STORAGE_ENDPOINT_PROPERTY = "ixdaro.bigquery.storage.endpoint";

	/** Pool name prefix used to create threads by filtered pools and other executor services */
	public static final String BIGQUERY_THREAD_PREFIX = "-bigquery";

	/** Prefix of the pool name used to create threads by filtered pools and other executor services */
	public static final String BIGQUERY_FJP_PREFIX = "ixdaro" + BIGQUERY_THREAD_PREFIX + "-fjp";

	/**
	 * Evaluates to "-bigquery-sql". BIGQUERY_FJP_PREFIX evaluates to "ixdaro-bigquery-fjp".
	 */
	public static final String BIGQUERY_SQL_EXECUTOR_PREFIX = BIGQUERY_THREAD_PREFIX + "-sql";

	/** Pool used to execute bigquery related tasks */
	public static final ForkJoinPool THREAD_POOL = PoolFactoryPlugin.getFactory("MONITORED_POOL")
			.create(BIGQUERY_FJP_PREFIX, -1);

	/**
	 * BigQueryException code that getResultTable reports as a request closed by the client.
	 */
	private static final Integer BQ_ERROR_CLIENT_CLOSED_REQUEST = 499;

	/** Pool used to execute bigquery blocking operations */
	public static final ExecutorService SQL_EXECUTOR_SERVICE = Executors.newCachedThreadPool(
			new NamedThreadFactory(
					BigqueryQueryUtil.BIGQUERY_SQL_EXECUTOR_PREFIX
			)
	);

	/**
	 * Static members only, never instantiated.
	 */
	private BigqueryQueryUtil() {
	}

	/**
	 * Only builds the task and does not run it. Either completion callback may be null.
	 */
	public static BigqueryQueryTask prepareQueryTask(
			final CountedCompleter<?> parent,
			final ExecutableQueryWithNamedParameters executableQuery,
			final BigqueryConfiguration bigqueryConfig,
			@Nullable final Consumer<TableId> regularCompletion,
			@Nullable final Consumer<Throwable> exceptionalCompletion) {
		return new BigqueryQueryTask(
				parent,
				executableQuery,
				bigqueryConfig,
				regularCompletion,
				exceptionalCompletion
		);
	}

	/**
	 * Return true if the current thread is part of the Bigquery {@link #THREAD_POOL pool}.
	 */
	public static boolean inBigqueryPool() {
		return ConcurrencyUtils.inPool(THREAD_POOL);
	}

	/**
	 * Runs task in the Bigquery {@link #THREAD_POOL pool} and wait for it. If called from within the pool, will run task in current
	 * ForkJoin environment. See {@link CountedCompleter#invoke} and {@link ForkJoinPool#invoke} for more details.
	 *
	 * @param task task which will be run in the pool
	 */
	public static void runBigqueryTask(final CountedCompleter<?> task) {
		ConcurrencyUtils.runInPool(THREAD_POOL, task);
	}

	/**
	 * Submit task in the Bigquery {@link #THREAD_POOL pool} to be run asynchronously. If called from within the pool, will run task in
	 * current ForkJoin environment. See {@link ForkJoinTask#fork} and {@link ForkJoinPool#invoke} for more details.
	 *
	 * @param task task which will be run in the pool
	 */
	public static void submitBigqueryTask(final ForkJoinTask<?> task) {
		ConcurrencyUtils.submitInPool(THREAD_POOL, task);
	}

	/**
	 * Create a job with configuration {@link BigqueryQueryUtil#createQueryJobConfig(BigqueryConfiguration, ExecutableQueryWithNamedParameters)}
	 *
	 * @param query the select query to be run
	 * @param configuration the configuration
	 * @return the job to be run
	 */
	public static JobInfo createQueryJobInfo(
			final BigqueryConfiguration configuration,
			final ExecutableQueryWithNamedParameters query) {
		// Fails fast, with the SQL in the message, because the job timeout below is built from
		// this value.
		if (query.getTimeout() == null) {
			throw new IxdaRoRuntimeException("Timeout should have been set for query " + query.getSql());
		}
		final Span jobCreationSpan =
				ObservabilityUtil.buildSpanNotStarted(Span.current(), "Bigquery job Creation").startSpan();
		try (Scope scope = jobCreationSpan.makeCurrent()) {
			final QueryJobConfiguration jobConfig = createQueryJobConfig(configuration, query);
			// A fresh random job id per call, so each call creates a distinct job. The id is also
			// recorded on the span.
			final JobId jobId = JobId.of(UUID.randomUUID().toString());
			final JobInfo jobInfo = JobInfo.newBuilder(jobConfig).setJobId(jobId).build();
			jobCreationSpan.setAttribute("bigquery-job-id", jobId.toString());
			return jobInfo;
		} finally {
			// The span ends even when building the job fails.
			jobCreationSpan.end();
		}
	}

	/**
	 * Start job and wait for completion.
	 *
	 * @param bigquery the client to use
	 * @param jobInfo the job to be run
	 * @return the result of the query that has been run in the job
	 * @throws InterruptedException if the job was aborted
	 */
	public static TableResult executeQueryJob(
			final BigQuery bigquery,
			final JobInfo jobInfo,
			final RetryOption... waitOptions) throws InterruptedException {
		final Span jobExecutionSpan =
				ObservabilityUtil.buildSpanNotStarted(Span.current(), "Bigquery job Execution").startSpan();
		Job completedJob = null;
		try {
			final Job queryJob = startJob(bigquery, jobInfo);
			completedJob = queryJob.waitFor(waitOptions);
			return getResultFromCompletedJob(completedJob);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag before rethrowing so code further up still sees the
			// interruption.
			Thread.currentThread().interrupt();
			jobExecutionSpan.recordException(e).setStatus(StatusCode.ERROR);
			throw e;
		} catch (final Exception e) {
			jobExecutionSpan.recordException(e).setStatus(StatusCode.ERROR);
			throw e;
		} finally {
			// completedJob stays null if creating or waiting failed, so job status and statistics
			// are recorded only when waitFor returned a job.
			if (null != completedJob) {
				jobExecutionSpan.setAttribute("bigquery-job-status", completedJob.getStatus().toString());
				jobExecutionSpan.setAttribute(
						"bigquery-job-statistics",
						completedJob.getStatistics().toString());
			}
			// The span always ends, whatever the outcome.
			jobExecutionSpan.end();
		}
	}

	/**
	 * Wraps BigQueryException so a failed creation surfaces as IxdaRoRuntimeException.
	 */
	private static Job startJob(BigQuery bigquery, JobInfo jobInfo) {
		try {
			return bigquery.create(jobInfo);
		} catch (BigQueryException e) {
			throw new IxdaRoRuntimeException("Job could not be created", e);
		}
	}

	private static TableResult getResultFromCompletedJob(Job completedJob) throws InterruptedException {
		// A null here means waitFor returned no job, which is reported as the job no longer
		// existing.
		if (completedJob == null) {
			throw new IxdaRoRuntimeException("Job no longer exists");
		} else if (completedJob.getStatus().getError() != null) {

			// A job that finished with an error is rejected before any results are read.
			throw new IxdaRoRuntimeException(
					"Job failed for reason " + completedJob.getStatus().getError().getMessage());
		} else {
			// Get the results.
			return completedJob.getQueryResults();
		}
	}

	/**
	 * Create BigQuery query job configuration using {@link BigqueryConfiguration} and SQL query.
	 * <ul>
	 *   <li> Use SQL from query
	 *   <li> Use named parameters from query
	 *   <li> Use query cache unless it has been deactivated
	 *   <li> Set job timeout from the query timeout
	 *   <li> Set job labels from the sanitized query tags
	 * </ul>
	 *
	 * @param configuration the bigquery configuration to use to create the job parameters
	 * @param query the reference query to build the job
	 * @return the job parameters
	 */
	private static QueryJobConfiguration createQueryJobConfig(
			final BigqueryConfiguration configuration,
			final ExecutableQueryWithNamedParameters query) {
		// Standard SQL is forced. The query cache follows the configuration.
		final QueryJobConfiguration.Builder configBuilder =
				QueryJobConfiguration.newBuilder(query.getSql())
						.setNamedParameters(CollectionUtil.mapValues(
								query.getParameters(),
								BigquerySqlUtil::generateParameterValue
						))
						.setUseLegacySql(false)
						.setUseQueryCache(configuration.useCache());

		final long jobTimeoutMs = DatabaseQueryUtil.getSafeTimeout(query.getTimeout()).toMillis();
		configBuilder.setJobTimeoutMs(jobTimeoutMs);
		// Trace context is added to the tags before they are turned into job labels.
		final Map<String, String> newTags = ObservabilityUtil.propagateTraceInTags(query.getTags());
		// Collectors.toMap throws IllegalStateException if two tags sanitize to the same label
		// key, e.g. "My Tag" and "my_tag".
		Map<String, String> labels = newTags
				.entrySet()
				.stream()
				.collect(Collectors.toMap(e -> sanitizeTags(e.getKey()), e -> sanitizeTags(e.getValue())));
		configBuilder.setLabels(labels);
		return configBuilder.build();
	}

	/**
	 * Lowercases with Locale.ROOT so the result does not depend on the default locale. Whitespace
	 * becomes "_" and every other character outside [a-z0-9_] is dropped. For example, "My Tag-1"
	 * becomes "my_tag-1" and then "my_tag1".
	 */
	private static String sanitizeTags(String value) {
		return value.toLowerCase(Locale.ROOT).replaceAll("\\s", "_").replaceAll("[^a-z0-9_]", "");
	}

	/**
	 * Extract data from a {@link TableId BQ table} using the {@link ReadSession session API} and transform data to an {@link
	 * ArrowRowReader arrow format}. This method will run a synchronous {@link ReadRowsRequest request} to the session API.
	 *
	 * @param tableId
	 * 		the table to read
	 * @param bigquery
	 * 		the client used to resolve the table schema
	 * @param readerProducer
	 * 		the producer of {@link ArrowRowReader}
	 * @return the extracted data
	 */
	static <T extends ArrowRowReader> T readTable(
			final TableId tableId,
			final BigQuery bigquery,
			final Function<ArrowSchema, T> readerProducer) {
		// At most one stream is requested so the whole table is read in order from a single
		// stream. The check below relies on this.
		final var readSessionRequest = getCreateReadSessionRequest(tableId, 1);

		// The client is closed when this block exits, so the stream is fully read inside it before
		// the reader is returned.
		try (var client = buildBigqueryReadClient(bigquery)) {
			final ReadSession session = client.createReadSession(readSessionRequest);
			if (session.getStreamsCount() == 0) {
				// there is no data to read
				return readerProducer.apply(session.getArrowSchema());
			}

			// Enforces the single-stream request made by readTable.
			Preconditions.checkArgument(session.getStreamsCount() == 1);
			String streamName = session.getStreams(0).getName();

			ReadRowsRequest readRowsRequest =
					ReadRowsRequest.newBuilder().setReadStream(streamName).build();

			ServerStream<ReadRowsResponse> stream = client.readRowsCallable().call(readRowsRequest);
			return readArrowBatchesFromResponse(readerProducer, session, stream);
		}
	}

	/**
	 * For project p, dataset d and table t, the parent is "projects/p" and the table is
	 * "projects/p/datasets/d/tables/t". Data is requested as Arrow.
	 */
	static CreateReadSessionRequest getCreateReadSessionRequest(
			final TableId table,
			final int maxStreamCount) {
		final String parent = String.format("projects/%s", table.getProject());

		final String srcTable = String.format(
				"projects/%s/datasets/%s/tables/%s",
				table.getProject(),
				table.getDataset(),
				table.getTable()
		);
		final ReadSession.Builder sessionBuilder =
				ReadSession.newBuilder().setTable(srcTable).setDataFormat(DataFormat.ARROW);

		final CreateReadSessionRequest.Builder builder =
				CreateReadSessionRequest.newBuilder()
						.setParent(parent)
						.setReadSession(sessionBuilder)
						.setMaxStreamCount(maxStreamCount);

		return builder.build();
	}

	private static <T extends ArrowRowReader> T readArrowBatchesFromResponse(
			final Function<ArrowSchema, T> readerProducer,
			final ReadSession session,
			final ServerStream<ReadRowsResponse> stream) {
		// The reader is built from the session schema, so every batch below is decoded against
		// that schema. Any failure, including a missing batch, is rethrown as
		// InternalServiceException.
		try (T reader = readerProducer.apply(session.getArrowSchema())) {
			for (ReadRowsResponse response : stream) {
				// The session asked for ARROW, so each response must carry an Arrow record batch.
				// Otherwise checkState throws IllegalStateException.
				Preconditions.checkState(response.hasArrowRecordBatch());
				reader.processRows(response.getArrowRecordBatch());
			}
			return reader;
		} catch (Exception e) {
			throw new InternalServiceException("Failed to read stream", e);
		}
	}

	/**
	 * The read client takes its credentials from the BigQuery client's options, so both use the
	 * same identity.
	 */
	static BigQueryReadClient buildBigqueryReadClient(final BigQuery bigquery) {
		try {
			BigQueryReadSettings.Builder clientSettings =
					BigQueryReadSettings.newBuilder()
							.setCredentialsProvider(() -> bigquery.getOptions().getCredentials());
			// Seam for a local stand-in service: a plain-text endpoint given by a system property,
			// sent no credentials.
			final String endpoint = System.getProperty(STORAGE_ENDPOINT_PROPERTY);
			if (endpoint != null) {
				clientSettings.setEndpoint(endpoint).setCredentialsProvider(NoCredentialsProvider.create())
						.setTransportChannelProvider(InstantiatingGrpcChannelProvider.newBuilder()
						.setEndpoint(endpoint).setChannelConfigurator(ManagedChannelBuilder::usePlaintext).build());
			}
			return BigQueryReadClient.create(clientSettings.build());
		} catch (IOException ex) {
			throw new IxdaRoRuntimeException("Failed to build Bigquery read client", ex);
		}
	}

	/**
	 * Extract result destination table from Bigquery job. If the job is not completed, wait until completed.
	 *
	 * @param queryJob the job to wait completed from and retrieve result from.
	 * @param waitOptions
	 * 		the wait options for job to complete. see {@link Job#waitFor(RetryOption...)}
	 * @return the id of the result table
	 * @throws InterruptedException
	 * 		if job is interrupted while waiting
	 * @throws InternalServiceException
	 * 		if waiting for the job fails
	 */
	static TableId getResultTable(final Job queryJob, final RetryOption... waitOptions)
			throws InterruptedException {
		// The configuration is read before waiting so both error messages can show the query and
		// its named parameters.
		final QueryJobConfiguration queryConfig = queryJob.getConfiguration();
		try {
			// The job returned by waitFor is checked for existence and errors. The destination
			// table comes from the configuration read above.
			final Job completedJob = queryJob.waitFor(waitOptions);
			if (completedJob == null) {
				throw new IxdaRoRuntimeException("Job no longer exists: " + queryConfigLog(queryConfig));
			} else if (completedJob.getStatus().getError() != null) {
				throw new IxdaRoRuntimeException(
						"Job failed for reason " + completedJob.getStatus().getError().getMessage() + ": "
								+ queryConfigLog(queryConfig));
			}
			return queryConfig.getDestinationTable();
		} catch (BigQueryException e) {
			// Only code 499 becomes IxdaRoRuntimeException flagged as a possible timeout.
			// Every other BigQueryException becomes InternalServiceException.
			if (BQ_ERROR_CLIENT_CLOSED_REQUEST.equals(e.getCode())) {
				throw new IxdaRoRuntimeException(
						"SQL query was closed by client (possible timeout):" + queryConfigLog(queryConfig),
						e
				);
			} else {
				throw new InternalServiceException("Query interrupted: " + queryConfigLog(queryConfig), e);
			}
		}
	}

	static ICursor runQueryForCursor(
			final BigQuery bigQuery,
			final ComputedQueryWithNamedParameters sqlQuery,
			final JobInfo jobInfo,
			final boolean dictionarizedValues) {

		// The job runs to completion first, then its result table is read, each step under its own
		// span.
		final TableId resultTableId = doRunQuery(bigQuery, sqlQuery, jobInfo);
		return createCursorFromTableWrapException(bigQuery, sqlQuery, dictionarizedValues, resultTableId);
	}

	@Nullable
	public static IRecordReader runQueryForSingleRecord(
			final BigQuery bigquery,
			final ComputedQueryWithNamedParameters computedQuery,
			final JobInfo jobInfo) {

		final TableId resultTableId = doRunQuery(bigquery, computedQuery, jobInfo);
		return createRecordReaderFromTableWrapException(bigquery, computedQuery, resultTableId);
	}

	private static TableId doRunQuery(
			final BigQuery bigQuery,
			final ComputedQueryWithNamedParameters sqlQuery,
			final JobInfo jobInfo) {
		final Span jobExecutionSpan = ObservabilityUtil.buildSpanNotStarted(Span.current(), "Bigquery job Execution")
				.setAttribute("bigquery-job-id", jobInfo.getJobId().toString())
				.startSpan();
		try {
			// A BigQueryException from create is not wrapped here. It is recorded on the span and
			// rethrown by the generic catch.
			final Job queryJob = bigQuery.create(jobInfo);
			// No wait options are passed, so the job is waited on with the library defaults.
			final TableId resultTableId = getResultTable(queryJob);
			jobExecutionSpan.setAttribute("bigquery-job-status", queryJob.getStatus().toString());
			jobExecutionSpan.setAttribute("bigquery-job-statistics", queryJob.getStatistics().toString());
			return resultTableId;
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			final var serviceException = new InternalServiceException(
					"Query interrupted: " + sqlQuery.getQuery().getSql(),
					e
			);
			jobExecutionSpan.recordException(serviceException).setStatus(StatusCode.ERROR);
			throw serviceException;
		} catch (final Exception e) {
			jobExecutionSpan.recordException(e).setStatus(StatusCode.ERROR);
			throw e;
		} finally {
			// The span always ends, whatever the outcome.
			jobExecutionSpan.end();
		}
	}

	private static ICursor createCursorFromTableWrapException(
			final BigQuery bigQuery,
			final ComputedQueryWithNamedParameters sqlQuery,
			final boolean dictionarizedValues,
			final TableId resultTableId) {
		final SpanBuilder cursorCreationSpan =
				ObservabilityUtil.buildSpanNotStarted(Span.current(), "Bigquery result Processing");

		return ObservabilityUtil.supplyInSpan(
				cursorCreationSpan,
				() -> doCreateCursorFromTableWrapException(
						bigQuery,
						sqlQuery,
						dictionarizedValues,
						resultTableId
				)
		);
	}

	private static ICursor doCreateCursorFromTableWrapException(
			BigQuery bigQuery,
			ComputedQueryWithNamedParameters sqlQuery,
			boolean dictionarizedValues,
			TableId resultTableId) {
		try {
			return createCursorFromTable(bigQuery, sqlQuery.getResultModel(), resultTableId, dictionarizedValues);
		} catch (Exception e) {
			// Any failure while reading results is wrapped together with the query that produced
			// them.
			throw QueryExceptionUtil.wrapResultProcessingException(sqlQuery.getQuery(), e);
		}
	}

	public static ICursor createCursorFromTable(
			final BigQuery bigquery,
			final SqlResultModel resultModel,
			final TableId tableId,
			final boolean dictionarizedValues) {
		final var vectors = getVectors(bigquery, tableId);
		final List<IFieldType> fieldTypes = getSelectionFieldTypes(resultModel);
		final IRecordFormat plainRecordFormat = SqlSchemaHelper.getPlainRecordFormat(fieldTypes, resultModel);

		// getVectors may return null. An empty cursor with the same record format is then used, so
		// callers see the same columns either way.
		final ICursor plainCursor = vectors == null ?
				new EmptyResultCursor(plainRecordFormat) :
				createCursor(resultModel, vectors, fieldTypes, plainRecordFormat);
		// With dictionarized values, the plain cursor is wrapped rather than rebuilt.
		if (dictionarizedValues) {
			final var dictionaryProvider = DatabaseQueryUtil.buildDictionaryProvider(resultModel);
			return new PlainToDictionarizedCursorAdapter(plainCursor, dictionaryProvider);
		} else {
			return plainCursor;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static ICursor createCursor(
			SqlResultModel resultModel,
			VectorSchemaRoot vectors,
			List<IFieldType> fieldTypes,
			IRecordFormat plainRecordFormat) {
		// One custom reader creator per selection field, in selection order, matching the indices
		// list below. The raw cast is why unchecked warnings are suppressed.
		List<IResponseReaderCreator<List<FieldVector>>> customReaderCreators = (List) resultModel
				.getSelectionFields()
				.stream()
				.map(ArrowCustomReaderConfigurer::getCustomReaderCreator)
				.collect(Collectors.toList());

		var indices = getIndicesMapping(vectors, resultModel);
		var arrowBlock = ArrowRecordBlock.createArrowRecordBlock(
				vectors,
				fieldTypes,
				plainRecordFormat,
				indices,
				Map.of()
		);
		var arrowBlockWithReaders = ArrowCustomReaderConfigurer.withCustomReaders(
				arrowBlock,
				indices,
				customReaderCreators
		);
		return new ArrowCursor(arrowBlockWithReaders);
	}

	private static IRecordReader createRecordReaderFromTableWrapException(
			final BigQuery bigquery,
			final ComputedQueryWithNamedParameters computedQuery,
			final TableId resultTableId) {
		final SpanBuilder recordCreationSpan =
				ObservabilityUtil.buildSpanNotStarted(Span.current(), "Bigquery result Processing");
		return ObservabilityUtil.supplyInSpan(
				recordCreationSpan,
				() -> {
					try {
						return createRecordReaderFromTable(bigquery, computedQuery.getResultModel(), resultTableId);
					} catch (Exception e) {
						// Any failure while reading results is wrapped together with the query
						// that produced them.
						throw QueryExceptionUtil.wrapResultProcessingException(computedQuery.getQuery(), e);
					}
				}
		);
	}

	private static IRecordReader createRecordReaderFromTable(
			final BigQuery bigquery,
			final SqlResultModel resultModel,
			final TableId tableId) {
		// The cursor is closed once the single record has been read.
		try (final ICursor cursor = createCursorFromTable(bigquery, resultModel, tableId, false)) {
			// An empty result yields null, matching @Nullable on runQueryForSingleRecord.
			if (!cursor.next()) {
				return null;
			}

			// The row is copied into a new record from the cursor's format so the result stays
			// valid after the cursor moves on and closes.
			final Object[] recordData = cursor.getRecord().toTuple();
			final IRecordReader resultRecord = cursor.getRecordFormat().newRecord(recordData);

			// Passes whether a second row exists to the check for by-key queries, which expect at
			// most one result.
			QueryUtil.ensureGetByKeyQueryHasNoMoreResult(cursor.next());

			return resultRecord;
		}
	}

	private static List<IFieldType> getSelectionFieldTypes(final SqlResultModel resultModel) {
		return resultModel.getSelectionFields().stream().map(SqlResolvedSelectionField::getType).toList();
	}

	private static VectorSchemaRoot getVectors(final BigQuery bigquery, final TableId tableId) {
		try (final SimpleArrowRowReader arrowRowReader = readTable(
				tableId,
				bigquery,
				SimpleArrowRowReader::new
		)) {
			return arrowRowReader.getVector();
		}
	}

	private static List<List<Integer>> getIndicesMapping(
			VectorSchemaRoot vectors,
			SqlResultModel resultModel) {
		final var vectorPositions = getVectorPositions(vectors);
		return resultModel.getSelectionFields()
				.stream()
				.map(field -> resolveIndices(resultModel, vectorPositions, field))
				.toList();
	}

	/**
	 * Maps each sanitized column name to its vector index. For example, vectors named "a" and "b"
	 * give {a=0, b=1}.
	 */
	private static Map<SanitizedColumnIdentifier, Integer> getVectorPositions(VectorSchemaRoot vectors) {
		return StreamUtil.ofIndexes(vectors.getFieldVectors())
				.mapToObj(i -> Map.entry(new SanitizedColumnIdentifier(vectors.getVector(i).getField().getName()), i))
				.collect(StreamUtil.entriesToUnmodifiableMap());
	}

	/**
	 * One selection field may map to several SQL columns, each resolved to its vector position. A
	 * column missing from the result fails with NullPointerException naming the field alias.
	 */
	private static List<Integer> resolveIndices(
			SqlResultModel resultModel,
			Map<SanitizedColumnIdentifier, Integer> vectorPositions,
			SqlResolvedSelectionField field) {
		return resultModel.getSqlResultColumn(field)
				.stream()
				.map(sqlColumn -> Objects.requireNonNull(
						vectorPositions.get(sqlColumn.getReference()),
						() -> String.format(
								"No column in the result for field %s aliased as `%s`",
								field.getFieldAlias(),
								sqlColumn
						)
				))
				.toList();
	}

	private static String queryConfigLog(final QueryJobConfiguration queryConfig) {
		return MessageUtil.formMessage(
				"query: {0}, namedParameters: {1}",
				queryConfig.getQuery(),
				queryConfig.getNamedParameters()
		);
	}
}
