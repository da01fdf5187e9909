/*
 * Runs an aggregate query on BigQuery and feeds the rows to a partitioned acceptor as a tree of
 * counted-completer tasks. computeSafely turns the query into SQL for the data version, builds a
 * Storage Read client and starts a child query task. That task passes the result TableId to
 * processResult. processResult opens a read session, splits its streams up to a target based on
 * row count, and forks one download task per stream. The client, computed query and span are set
 * before the child runs and are released when the task completes normally or with an error.
 */
package com.ixdaro.database.bigquery.private_.query;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;
import com.ixdaro.database.bigquery.private_.BigqueryDataVersion;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.observability.CountedObject;
import com.ixdaro.database.internal.observability.DataSize;
import com.ixdaro.database.internal.observability.ObjectCount;
import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.database.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.sql.internal.query.ComputedQueryWithNamedParameters;
import com.ixdaro.database.sql.internal.query.ExecutableQueryWithNamedParameters;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.google.api.gax.rpc.ServerStream;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.google.cloud.bigquery.storage.v1.ReadStream;
import com.google.cloud.bigquery.storage.v1.SplitReadStreamRequest;
import com.google.cloud.bigquery.storage.v1.SplitReadStreamResponse;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountedCompleter;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;

/**
 * Handling of BigQuery aggregated queries.
 */
public class BigqueryAggregatedQueryTask extends CancellableCountedCompleterWithChildren<Void> {

	/** The number of rows needed in order to have a stream. */
	private static final BigInteger READ_CHUNK_ROW_COUNT = BigInteger.valueOf(1000);
	/** The number of streams to be created for the {@link ReadSession}. */
	private static final int NUM_THREADS = BigqueryQueryUtil.THREAD_POOL.getParallelism();
	/** The fraction to use when splitting streams. */
	private static final double SPLIT_FRACTION = 0.5d;
	/**
	 * Completed exactly by one of the completion paths: complete() in onRegularCompletion, or
	 * completeExceptionally in doExceptionalCompletion.
	 */
	@Getter(AccessLevel.PACKAGE)
	private final transient IPartitionedAggregateResultAcceptor acceptor;
	private final transient AggregateRunnableQuery aggregateQuery;
	/**
	 * Supplies the configuration used for the SQL translation, the table metadata lookup and the
	 * read client settings.
	 */
	private final transient BigqueryDataVersion version;
	/**
	 * Null until computeSafely runs; getArrowConverter reads its result model, so no download task
	 * can be built before then.
	 */
	@Getter(AccessLevel.PACKAGE)
	private transient ComputedQueryWithNamedParameters computedQuery;
	/**
	 * Started in computeSafely and ended on either completion path; the completion paths
	 * null-check it because completion can happen before it is started.
	 */
	private transient Span span;

	/**
	 * Download tasks report batch statistics here; onRegularCompletion summarizes them into a log
	 * line and a span attribute.
	 */
	@Getter(AccessLevel.PACKAGE)
	private final transient BatchStatsCollector batchStatsCollector = new BatchStatsCollector();
	/**
	 * Created in computeSafely before the child query starts, so processResult can use it for the
	 * session, splits and reads; closeReadClient resets it to null.
	 */
	private transient BigQueryReadClient readClient;
	/**
	 * Wall-time start is set in processResult and wall-time end in logStats; the number of
	 * download tasks is added in processResult.
	 */
	@Getter(AccessLevel.PACKAGE)
	private final transient AggregateQueryResultStats aggregateQueryResultStats = new AggregateQueryResultStats();

	/**
	 * Only stores its inputs; all work is deferred to computeSafely.
	 */
	public BigqueryAggregatedQueryTask(
			CountedCompleter<?> parent,
			AggregateRunnableQuery aggregateQuery,
			BigqueryDataVersion version,
			IPartitionedAggregateResultAcceptor acceptor) {
		super(parent);
		this.aggregateQuery = aggregateQuery;
		this.version = version;
		this.acceptor = acceptor;
	}

	@Override
	protected void computeSafely() {
		// The span is a child of the inherited parentSpan; tags and attributes go on the builder,
		// so they must be added before startSpan.
		final SpanBuilder spanBuilder = ObservabilityUtil.buildSpanNotStarted(
				parentSpan,
				"Database query",
				aggregateQuery.getQueryTags())
				.setAttribute("database", "bigquery")
				.setAttribute("query.type", aggregateQuery.getType());
		QueryUtil.contributeQueryTags(aggregateQuery.getQuery(), spanBuilder);
		this.span = spanBuilder.startSpan();

		DatabaseLoggerConstants.QUERY_EXECUTION_LOGGER.fine(() -> "Executing query : " + aggregateQuery.describe());

		// The span stays current while the SQL is computed and the child query is prepared and
		// launched; the scope closes on exit from the try.
		try (Scope scope = this.span.makeCurrent()) {
			this.computedQuery = BigquerySqlUtil.compute(this.version, aggregateQuery.toUnifiedApiQuery());
			final ExecutableQueryWithNamedParameters sqlQuery = this.computedQuery.getQuery();
			this.span.setAttribute("sql-query", sqlQuery.getSql())
					.setAttribute("sql-query-params", sqlQuery.getParameters().toString());
			// Built before the query task is created, because processResult dereferences this
			// client as soon as the result table is known.
			this.readClient = BigqueryQueryUtil.buildBigqueryReadClient(this.version.getConfiguration().getBigquery());

			// processResult receives the result table id; query failures go straight to the
			// acceptor, which must also implement IPartitionedGenericResultAcceptor or the cast
			// throws ClassCastException.
			final BigqueryQueryTask queryTask = BigqueryQueryUtil.prepareQueryTask(
					this,
					sqlQuery,
					this.version.getConfiguration(),
					this::processResult,
					((IPartitionedGenericResultAcceptor) acceptor)::completeExceptionally);
			addChild(queryTask);
			BigqueryQueryUtil.runBigqueryTask(queryTask);
		}
	}

	/**
	 * The parent hook runs first and the acceptor is completed next. If either throws, the error
	 * path completes the acceptor exceptionally, closes the client, ends the span and rethrows, so
	 * the stats below are skipped.
	 */
	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		try {
			super.onRegularCompletion(caller);
			this.acceptor.complete();
		} catch (final Throwable t) {
			doExceptionalCompletion(t);
			throw t;
		}
		logStats();

		closeReadClient();
		DatabaseLoggerConstants.QUERY_HANDLING_LOGGER
				.fine(() -> "Query statistics : " + DetailedStatistics.of(this.batchStatsCollector.getStreamStats())
						.toString());
		// Null when completion happens before computeSafely started the span.
		if (this.span != null) {
			this.span.setAttribute("bigquery-stream-statistics",
					DetailedStatistics.of(this.batchStatsCollector.getStreamStats())
							.toString());
			this.span.end();
		}
	}

	/**
	 * Closes the wall-time window opened in processResult and tags the span that is current on the
	 * calling thread.
	 */
	private void logStats() {
		this.aggregateQueryResultStats.setWallTimeEnd(System.nanoTime());
		DatabaseLoggerConstants.QUERY_HANDLING_LOGGER
				.fine(() -> "Query processing statistics : " + this.aggregateQueryResultStats);
		ObservabilityUtil.tagCurrentSpan("sql-agg-query-processing-stats", this.aggregateQueryResultStats::toString);
	}

	/**
	 * Releases the acceptor, client and span, then returns whatever the parent implementation
	 * decides.
	 */
	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		doExceptionalCompletion(ex);
		return super.onExceptionalCompletion(ex, caller);
	}

	private void doExceptionalCompletion(final Throwable ex) {
		this.acceptor.completeExceptionally(ex);
		closeReadClient();
		if (this.span != null) {
			this.span.recordException(ex).setStatus(StatusCode.ERROR).end();
		}
	}

	/**
	 * Safe to call repeatedly: it does nothing on a null or already shut-down client, and nulling
	 * the field makes later calls no-ops.
	 */
	private void closeReadClient() {
		if (null != this.readClient && !this.readClient.isShutdown()) {
			this.readClient.close();
		}
		this.readClient = null;
	}

	/**
	 * Callback from the query task with the destination table. The processing span covers only
	 * session creation, stream splitting and task building. It ends before the downloads run.
	 */
	private void processResult(final TableId tableId) {
		final Span resultProcessingSpan = ObservabilityUtil.buildSpanNotStarted(
				Span.current(),
				"Bigquery result Processing").startSpan();
		this.aggregateQueryResultStats.setWallTimeStart(System.nanoTime());
		// this.span is non-null here because computeSafely starts it before creating the query
		// task that calls back into this method.
		try (Scope scope = this.span.makeCurrent()) {
			final List<BigqueryDownloadSingleStreamTask> downloadTasks = this.createTasks(tableId);
			resultProcessingSpan.end();
			this.aggregateQueryResultStats.addTasks(downloadTasks.size());
			// Every download task is registered as a child before any of them is forked.
			downloadTasks.forEach(this::addChild);
			ConcurrencyUtils.forkAll(downloadTasks);
		}
	}

	/**
	 * Produces one download task per opened server stream, all sharing the same read session.
	 */
	private List<BigqueryDownloadSingleStreamTask> createTasks(final TableId tableId) {
		if (tableId == null) {
			throw new IllegalStateException("Cannot handle the query result before receiving it.");
		}
		final ReadSession session = resolveReadSession(tableId, this.readClient);
		final List<ServerStream<ReadRowsResponse>> streams = resolveServerStreams(
				this.readClient,
				session,
				tableId);
		return streams.stream()
				.map(stream -> this.createDownloadTask(session, stream))
				.toList();
	}

	/**
	 * The row count comes from the table metadata. It sets how many streams to aim for. Streams
	 * are split toward that target and a ReadRows call is opened on each one.
	 */
	private List<ServerStream<ReadRowsResponse>> resolveServerStreams(
			final BigQueryReadClient client,
			final ReadSession session,
			final TableId tableId) {
		final Table table = this.version.getConfiguration().getBigquery().getTable(tableId);
		final BigInteger rowCount = table.getNumRows();
		int targetStreamCount = resolveTargetStreamCount(rowCount, READ_CHUNK_ROW_COUNT, NUM_THREADS);
		List<ReadStream> readStreams = session.getStreamsList();
		readStreams = splitStreams(client, readStreams, targetStreamCount);
		return this.resolveStreams(client, readStreams);
	}

	/**
	 * Computes ceil(rowCount / chunkCount), clamped to the range 1 to numThreads, with chunkCount
	 * 1000 in practice. With 8 threads: 2500 rows gives quotient 2 and remainder 500, so 3. 3000
	 * rows gives exactly 3. 20000 rows gives quotient 20, so the cap returns 8. 1999 rows gives
	 * quotient 1, which returns 1 without rounding up. A result above numThreads is impossible,
	 * since the round-up only runs when quotient < numThreads. A zero chunkCount makes
	 * divideAndRemainder throw ArithmeticException.
	 */
	static int resolveTargetStreamCount(final BigInteger rowCount, final BigInteger chunkCount, final int numThreads) {
		final BigInteger[] result = rowCount.divideAndRemainder(chunkCount);
		final BigInteger quotient = result[0];
		if (quotient.compareTo(BigInteger.valueOf(numThreads)) >= 0) {
			return numThreads;
		} else if (quotient.compareTo(BigInteger.ONE) <= 0) {
			return 1;
		} else {
			final BigInteger remainder = result[1];
			if (remainder.signum() == 0) {
				return quotient.intValue();
			} else {
				return quotient.intValue() + 1;
			}
		}
	}

	/**
	 * Splits at most one level deep. It splits the first gap streams in two and keeps the rest as
	 * they are, so the count only grows. With 3 session streams and a target of 5, gap is 2:
	 * streams 1 and 2 become four and stream 3 is appended, giving 5. With 1 stream and a target
	 * of 4, only 2 streams result. An empty list stays empty.
	 */
	private List<ReadStream> splitStreams(
			final BigQueryReadClient client,
			List<ReadStream> readStreams,
			final int targetStreamCount) {
		int streamGap = targetStreamCount - readStreams.size();
		if (streamGap <= 0) {
			return readStreams;
		}
		final List<ReadStream> splitStreams = new ArrayList<>(targetStreamCount);
		final Iterator<ReadStream> readStreamIt = readStreams.iterator();
		while (streamGap > 0 && readStreamIt.hasNext()) {
			final ReadStream readStream = readStreamIt.next();
			final List<ReadStream> splitStream = this.splitStream(client, readStream);
			splitStreams.addAll(splitStream);
			--streamGap;
		}
		while (readStreamIt.hasNext()) {
			splitStreams.add(readStreamIt.next());
		}
		return splitStreams;
	}

	/**
	 * Asks the server to split the stream at the 0.5 fraction. It returns the primary stream and
	 * then the remainder, replacing the original stream in the caller's list.
	 */
	private List<ReadStream> splitStream(
			final BigQueryReadClient client,
			final ReadStream streamToSplit) {
		final SplitReadStreamRequest splitRequest = SplitReadStreamRequest.newBuilder()
				.setName(streamToSplit.getName())
				.setFraction(SPLIT_FRACTION)
				.build();
		final SplitReadStreamResponse splitResponse = client.splitReadStream(splitRequest);
		return List.of(splitResponse.getPrimaryStream(), splitResponse.getRemainderStream());
	}

	/**
	 * Creates a download task for a {@link ServerStream}.
	 *
	 * @param session         the parent session
	 * @param serverStream    the stream to be handled
	 * @return the {@link BigqueryDownloadSingleStreamTask}
	 */
	BigqueryDownloadSingleStreamTask createDownloadTask(
			final ReadSession session,
			final ServerStream<ReadRowsResponse> serverStream) {
		// Every task gets its own converter but the same session Arrow schema, so all streams
		// decode with one schema.
		return new BigqueryDownloadSingleStreamTask(
				this,
				serverStream,
				session.getArrowSchema(),
				getArrowConverter());
	}

	/**
	 * Needs computedQuery to be set already. The partitioning method reference evaluates
	 * getPartitioning() now, so a null partitioning fails here instead of during download.
	 */
	private ArrowToAggregateQueryResultConverter getArrowConverter() {
		return new ArrowToAggregateQueryResultConverter(this.computedQuery.getResultModel(),
				this.aggregateQuery.getQuery().getChunkSize(),
				this.aggregateQuery.getSizeTracker(),
				this.aggregateQuery.getQuery().getPartitioning()::getPartitionId);
	}

	/**
	 * Resolves the {@link ServerStream}s related to the specified {@link ReadStream}s.
	 *
	 * @param client      {@link BigQueryReadClient}
	 * @param readStreams the collection of {@link ReadStream}
	 * @return the list of corresponding {@link ServerStream}
	 */
	private List<ServerStream<ReadRowsResponse>> resolveStreams(
			final BigQueryReadClient client,
			final List<ReadStream> readStreams) {
		// Opens one ReadRows call per stream in list order; any null result is dropped from the
		// list.
		return readStreams.stream()
				.map(rs -> resolveStream(client, rs))
				.filter(Objects::nonNull)
				.toList();
	}

	/**
	 * Resolves the {@link ServerStream} related to the specified {@link ReadStream}.
	 *
	 * @param client     {@link BigQueryReadClient}
	 * @param readStream the {@link ReadStream}
	 * @return the corresponding {@link ServerStream}
	 */
	private ServerStream<ReadRowsResponse> resolveStream(
			final BigQueryReadClient client,
			final ReadStream readStream) {
		final String streamName = readStream.getName();
		// Only the stream name is set, so reading starts at the beginning of the stream.
		final ReadRowsRequest readRowsRequest = ReadRowsRequest.newBuilder().setReadStream(streamName).build();
		return client.readRowsCallable().call(readRowsRequest);
	}

	/**
	 * The server decides how many streams the session holds; splitStreams can later add streams to
	 * that set but never removes any.
	 */
	private ReadSession resolveReadSession(final TableId table, final BigQueryReadClient client) {
		final CreateReadSessionRequest readSessionRequest = BigqueryQueryUtil.getCreateReadSessionRequest(
				table,
				NUM_THREADS);
		return client.createReadSession(readSessionRequest);
	}

	/**
	 * A concurrent queue lets download tasks on different pool threads report at the same time.
	 * Each report call adds one collection, which the statistics treat as one stream.
	 */
	static class BatchStatsCollector {

		/**
		 * Each element is the collection of batch statistics from one report call, which
		 * DetailedStatistics counts as one stream.
		 */
		private final ConcurrentLinkedQueue<Collection<BigqueryDownloadSingleStreamTask.BatchStats>> streamStats = new ConcurrentLinkedQueue<>();

		public void report(final Collection<BigqueryDownloadSingleStreamTask.BatchStats> batchStats) {
			this.streamStats.add(batchStats);
		}

		public ConcurrentLinkedQueue<Collection<BigqueryDownloadSingleStreamTask.BatchStats>> getStreamStats() {
			return this.streamStats;
		}
	}

	/**
	 * Immutable summary of the collected batch statistics, built only through of().
	 */
	@Builder
	private static class DetailedStatistics {

		private final ObjectCount streamCount;
		private final ObjectCount batchCount;
		private final ObjectCount totalRowCount;
		private final ObjectCount averageRowCountPerStream;
		private final ObjectCount maxRowCountPerStream;
		private final ObjectCount averageRowCountPerBatch;
		private final ObjectCount maxRowCountPerBatch;
		private final DataSize totalSizeInByte;
		private final DataSize averageSizePerStream;
		private final DataSize maxSizePerStream;
		private final DataSize averageSizePerBatch;
		private final DataSize maxSizePerBatch;

		/**
		 * Sums are taken per stream and then over all batches. For streams with batches [100, 50]
		 * and [30], the per-stream sums are 150 and 30, so there are 2 streams, 180 rows, an
		 * average of 90 per stream and a maximum of 150. Per batch, there are 3 batches with an
		 * average of 60 and a maximum of 100. Averages are truncated by the long cast. With
		 * nothing reported, counts and averages are 0 and maxima are Long.MIN_VALUE.
		 */
		private static DetailedStatistics of(final Collection<Collection<BigqueryDownloadSingleStreamTask.BatchStats>> allStreamStats) {
			final var rowCountStreamStats = allStreamStats.stream()
					.mapToLong(s -> s.stream().mapToLong(BigqueryDownloadSingleStreamTask.BatchStats::getRowCount).sum())
					.summaryStatistics();
			final var rowCountBatchStats = allStreamStats.stream().flatMap(Collection::stream)
					.mapToLong(BigqueryDownloadSingleStreamTask.BatchStats::getRowCount)
					.summaryStatistics();

			final var sizeStreamStats = allStreamStats.stream()
					.mapToLong(s -> s.stream()
							.mapToLong(BigqueryDownloadSingleStreamTask.BatchStats::getSerializedSizeInBytes)
							.sum())
					.summaryStatistics();
			final var sizeBatchStats = allStreamStats.stream().flatMap(Collection::stream)
					.mapToLong(BigqueryDownloadSingleStreamTask.BatchStats::getSerializedSizeInBytes)
					.summaryStatistics();

			final var builder = DetailedStatistics.builder();
			return builder
					.streamCount(new ObjectCount(CountedObject.STREAM, rowCountStreamStats.getCount()))
					.batchCount(new ObjectCount(CountedObject.BATCH, rowCountBatchStats.getCount()))
					.totalRowCount(new ObjectCount(CountedObject.ROW, rowCountStreamStats.getSum()))
					.averageRowCountPerStream(new ObjectCount(CountedObject.ROW, (long) rowCountStreamStats.getAverage()))
					.maxRowCountPerStream(new ObjectCount(CountedObject.ROW, rowCountStreamStats.getMax()))
					.averageRowCountPerBatch(new ObjectCount(CountedObject.ROW, (long) rowCountBatchStats.getAverage()))
					.maxRowCountPerBatch(new ObjectCount(CountedObject.ROW, rowCountBatchStats.getMax()))
					.totalSizeInByte(new DataSize(sizeStreamStats.getSum()))
					.averageSizePerStream(new DataSize((long) sizeStreamStats.getAverage()))
					.maxSizePerStream(new DataSize(sizeStreamStats.getMax()))
					.averageSizePerBatch(new DataSize((long) sizeBatchStats.getAverage()))
					.maxSizePerBatch(new DataSize(sizeBatchStats.getMax()))
					.build();
		}

		/**
		 * Lists every field in declaration order for the log line and the span attribute.
		 */
		@Override
		public String toString() {
			return "streamCount=" + this.streamCount +
					", batchCount=" + this.batchCount +
					", totalRowCount=" + this.totalRowCount +
					", averageRowCountPerStream=" + this.averageRowCountPerStream +
					", maxRowCountPerStream=" + this.maxRowCountPerStream +
					", averageRowCountPerBatch=" + this.averageRowCountPerBatch +
					", maxRowCountPerBatch=" + this.maxRowCountPerBatch +
					", totalSizeInByte=" + this.totalSizeInByte +
					", averageSizePerStream=" + this.averageSizePerStream +
					", maxSizePerStream=" + this.maxSizePerStream +
					", averageSizePerBatch=" + this.averageSizePerBatch +
					", maxSizePerBatch=" + this.maxSizePerBatch;
		}
	}
}
