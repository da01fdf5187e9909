/*
 * Reads rows from a relational database through JDBC and turns them into records published on
 * message channels. Topics are registered by name with addTopic, and fetch turns each channel,
 * with optional query parameters, into a JdbcTask run on a fixed-size pool, then waits for all of
 * them. Each task executes its topic's prepared statement, builds records with the row creator and
 * pushes them into a bounded queue drained by append threads, which group records into chunks on
 * one shared message and send it. Counts and timings flow into a JdbcPublicationInfo shared by a
 * task's threads and into a per-task JdbcFetchingInfo, which feeds reports, metrics and health
 * events.
 */
package com.ixdaro.source.jdbc.private_;

import com.ixdaro.source.common.api.IListenerKey;
import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.api.IJdbcSource;
import com.ixdaro.source.jdbc.api.IJdbcSourceBuilder;
import com.ixdaro.source.jdbc.api.IJdbcTopic;
import com.ixdaro.source.jdbc.api.observability.JdbcFetchingDoneEvent;
import com.ixdaro.source.jdbc.api.observability.JdbcFetchingFailureEvent;
import com.ixdaro.source.jdbc.api.report.IJdbcFetchingInfo;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * A source that reads data from an RDBMS, using a JDBC driver.
 *
 * @param <T> The type of records to extract or create from the rows
 */
public class JdbcSource<T> implements IJdbcSource<T> {

  /**
   * Used to log a refused fetch-size hint and failures that happen while a failed fetch is being
   * reported.
   */
  private static final Logger LOGGER = Logger.getLogger(JdbcSource.class.getName());

  private final IJdbcSourceBuilder.IJdbcRowCreator<T> recordCreator;

  /**
   * Supplies the connection for the constructor's test, for createConnection and for each task's
   * prepared statement.
   */
  private final IConnectionSupplier connectionSupplier;
  @Getter private final String name;
  /**
   * Keyed by topic name, so adding a second topic with the same name replaces the first.
   */
  private final Map<String, IJdbcTopic> topics = new HashMap<>();
  private final ThreadPoolExecutor threadPool;

  /**
   * When false, fetch returns an empty map, but each task still fills its fetching info for
   * metrics and health events.
   */
  @Getter private final boolean parsingReportEnabled;

  /**
   * A value of 1000 means "use each topic's batch size"; any other value overrides the batch size
   * of every topic (see the selection in JdbcTask.call).
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  private final int appendBatchSize;

  /**
   * Constructor.
   *
   * @param recordCreator is the creator of records from the java.sql.ResultSet.
   * @param connectionSupplier connection supplier.
   * @param sourceName the source name.
   * @param numberOfThreads the thread pool size.
   * @param parsingReportEnabled enable or not the parsing report.
   */
  public JdbcSource(
      @NonNull IJdbcSourceBuilder.IJdbcRowCreator<T> recordCreator,
      @NonNull IConnectionSupplier connectionSupplier,
      @NonNull String sourceName,
      int numberOfThreads,
      boolean parsingReportEnabled) {
    // Passes 1000, which JdbcTask.call reads as "take the batch size from the topic".
    this(recordCreator, connectionSupplier, sourceName, numberOfThreads, parsingReportEnabled, 1000);
  }

  /**
   * Constructor
   *
   * @param recordCreator           is the parser for Java records from the ResultSet
   * @param connectionSupplier      connection supplier.
   * @param sourceName              The name of the Source
   * @param numberOfThreads         The thread pool size
   * @param parsingReportEnabled    If true, enable the JDBC parsing report.
   * @param appendBatchSize         Mostly deprecated
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(
      forRemoval = "6.2",
      rationale = "The batch size is configurable at the topic level from" + " now on")
  public JdbcSource(
      @NonNull IJdbcSourceBuilder.IJdbcRowCreator<T> recordCreator,
      @NonNull IConnectionSupplier connectionSupplier,
      @NonNull String sourceName,
      int numberOfThreads,
      boolean parsingReportEnabled,
      int appendBatchSize) {
    this.recordCreator = recordCreator;
    this.connectionSupplier = connectionSupplier;
    this.name = sourceName;
    this.threadPool = createThreadPool(numberOfThreads);
    this.appendBatchSize = appendBatchSize;
    this.parsingReportEnabled = parsingReportEnabled;

    // Runs last so the connection supplier is already set; a failure makes the constructor throw.
    testJdbcConnection();
  }

  /**
   * Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait instead of
   * being rejected. Letting core threads time out ends idle threads after 10 seconds between
   * fetches. A size of zero or less makes ThreadPoolExecutor throw IllegalArgumentException.
   */
  private ThreadPoolExecutor createThreadPool(int numberOfThreads) {
    var pool =
        new ThreadPoolExecutor(
            numberOfThreads,
            numberOfThreads,
            10L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }

  private void testJdbcConnection() {
    try (var connection = createConnection()) {
      connection.createStatement();
    } catch (Exception e) {
      // The supplier's string form goes into the message, and the original failure is kept as the
      // cause.
      throw new IxdaRoRuntimeException(
          "Could not open Jdbc connection " + connectionSupplier, e);
    }
  }

  @Override
  public Connection createConnection() throws SQLException {
    return connectionSupplier.createConnection();
  }

  @Override
  public List<String> getTopics() {
    // Returns a copy, so changing the list does not change the registered topics.
    return new ArrayList<>(topics.keySet());
  }

  @Override
  public Map<String, IJdbcFetchingInfo> fetch(
      Collection<? extends IMessageChannel<String, T>> channels) {
    // Every channel gets a null parameter list; channels that compare equal collapse into one map
    // entry and so run only once.
    Map<IMessageChannel<String, T>, List<Object>> channelsWithNullParams =
        new HashMap<>(channels.size());
    for (var channel : channels) {
      channelsWithNullParams.put(channel, null);
    }
    return fetch(channelsWithNullParams);
  }

  @Override
  public Map<String, IJdbcFetchingInfo> fetch(
      Map<IMessageChannel<String, T>, List<Object>> channelsAndParams) {
    try {
      List<JdbcTask> tasks = new ArrayList<>();
      for (var entry : channelsAndParams.entrySet()) {
        final var channel = entry.getKey();
        // The topic is looked up by the channel's topic name. An unregistered name yields null,
        // and the JdbcTask constructor then fails on topic.getName(); that failure is wrapped by
        // the generic catch below.
        tasks.add(new JdbcTask(channel, topics.get(channel.getTopic()), entry.getValue()));
      }

      // invokeAll blocks until every task has finished. JdbcTask.call catches its own exceptions,
      // so most failures surface through messages and health events rather than through get.
      for (var future : threadPool.invokeAll(tasks)) {
        future.get();
      }

      Map<String, IJdbcFetchingInfo> reports;

      if (parsingReportEnabled) {
        reports = new HashMap<>();
        for (var task : tasks) {
          // Reports are keyed by topic, so two channels on the same topic leave only the report of
          // the task that comes later in map iteration order.
          reports.put(task.fetchingInfo.getTopic(), task.fetchingInfo);
        }
      } else {
        reports = Collections.emptyMap();
      }

      return reports;

    } catch (InterruptedException ex) {
      // Restores the interrupt flag before wrapping, so callers can still see the interruption.
      Thread.currentThread().interrupt();
      throw new IxdaRoRuntimeException(ex);
    } catch (Exception ex) {
      throw new IxdaRoRuntimeException(ex);
    }
  }

  @Override
  public Map<Integer, String> getColumnsMapping(final String topicName) {
    final var topic = topics.get(topicName);
    if(topic == null) {
      throw new IxdaRoRuntimeException(
          "A query should have been added with addTopic method for topic " + topicName);
    }
    // The statement is only prepared, never executed, and its metadata yields a map from
    // zero-based column index to column label.
    try (final var statementHolder =  topic.prepareStatement(this::createConnection)) {
      var statement = statementHolder.getStatement();
      return RecordMetadata.extractIndexToName(statement.getMetaData());
    } catch (Exception e) {
      throw new IxdaRoRuntimeException(e);
    }
  }

  @Override
  public LinkedHashMap<String, Integer> getMetaData(final String channelTopic) {
    LinkedHashMap<String, Integer> columnProperties = new LinkedHashMap<>();
    final var topic = topics.get(channelTopic);
    if(topic == null) {
      throw new IxdaRoRuntimeException(
          "A query should have been added with addTopic method for topic " + channelTopic);
    }
    try (final var statementHolder = topic.prepareStatement(this::createConnection)) {
      var statement = statementHolder.getStatement();
      var metaData = statement.getMetaData();
      if (metaData == null) {
        throw new IxdaRoRuntimeException(
            "This JDBC source needs to know the types of the fields in your table to work "
                + "properly, but the JDBC driver you use did not provide them. Please use a driver "
                + "that provides "
                + ResultSetMetaData.class.getSimpleName()
                + " instead, or if you know that the "
                + "types of the fields you are reading is correct use "
                + "IJdbcSource.builder().arrayRows() instead.");
      }
      int count = metaData.getColumnCount();
      // JDBC column indices start at 1, so the loop covers 1 to count inclusive.
      for (int i = 1; i < count + 1; i++) {

        int type = metaData.getColumnType(i);
        if (type == java.sql.Types.NUMERIC || type == java.sql.Types.DECIMAL) {

          int precision = metaData.getPrecision(i);
          int scale = metaData.getScale(i);

          if (scale == 0) {

            // Integer or Long
            if (precision > 9) {

              // Long
              type = Types.BIGINT;
            } else {

              // Integer
              type = Types.INTEGER;
            }
          } else if (scale == -127) {

            type = Types.BIGINT;
          } else {

            // Double Floating point
            type = Types.DOUBLE;
          }
        }
        columnProperties.put(metaData.getColumnLabel(i), type);
      }
    } catch (Exception e) {
      throw new IxdaRoRuntimeException(e);
    }
    return columnProperties;
  }

  @Override
  public void addTopic(IJdbcTopic topic) {
    // Must be called before fetching a channel on this topic or asking for its metadata.
    topics.put(topic.getName(), topic);
  }

  @Override
  public void close() throws Exception {
    if (threadPool != null) {
      // Stops new tasks but does not wait for running ones to finish.
      threadPool.shutdown();
    }
  }

  @Override
  public IListenerKey listen(IMessageChannel<String, T> channel) {
    // Always throws; this source only supports pulling with fetch.
    throw new UnsupportedOperationException(
        "Cannot listen to channels in the Jdbc source. " +
            "The 'triggers' are proprietary to each database."
    );
  }

  /**
   * The name-to-index map comes from RecordMetadata: its lookups ignore case and its indices are
   * zero-based.
   */
  public T createRecord(
      final ResultSet resultSet,
      final ResultSetMetaData resultSetMetaData,
      final Map<String, Integer> nameIndexMap)
      throws SQLException {

    return this.recordCreator.createRecord(resultSet, resultSetMetaData, nameIndexMap);
  }

  /**
   * One task per channel and fetch call, running one query and publishing its rows as a single
   * message.
   */
  private class JdbcTask implements Callable<Void> {

    /**
     * Queue occupancy is sampled once every 1000 submitted rows.
     */
    protected static final long QUEUE_SIZE_SAMPLING_PERIOD = 1000L;

    private final IJdbcTopic topic;
    private final IMessageChannel<String, T> channel;
    private final JdbcPublicationInfo publicationInfo;
    private final JdbcFetchingInfo fetchingInfo;
    private final List<Object> parameters;

    private JdbcTask(
        final IMessageChannel<String, T> channel,
        final IJdbcTopic topic,
        final List<Object> parameters) {
      this.channel = channel;
      this.topic = topic;
      // Shared with every append thread of this task, which add their published counts and times
      // to it.
      this.publicationInfo = new JdbcPublicationInfo(0, 0, 0, 0);
      this.fetchingInfo = JdbcFetchingInfo.builder().topic(topic.getName()).build();
      this.parameters = parameters;
    }

    private void trySetFetchSize(ResultSet result) {
      try {
        result.setFetchSize(topic.getFetchSize());
      } catch (SQLException e) {
        LOGGER.log(
            Level.INFO,
            "The Jdbc driver does not support hints for the number of rows to be fetched from the "
                + "database.",
            e);
      }
    }

    @Override
    public Void call() {
      // One message per task; every append thread adds chunks to it, and each one calls
      // channel.send on it when it finishes.
      IMessage<String, T> message = channel.newMessage(channel.getTopic());

      message.onStarted();

      var beginning = System.nanoTime();

      var successfulQuery = false;

      try (final var statementHolder =  topic.prepareStatement(JdbcSource.this.connectionSupplier)){

        // Records the statement text before the parameters are bound.
        fetchingInfo.setPreparedStatement(statementHolder.getStatement().toString());

        statementHolder.setParameters(this.parameters);
        var preparedStatement = statementHolder.getStatement();

        try (ResultSet result = preparedStatement.executeQuery()) {
          // Set only once executeQuery has returned; the failure path uses it to count a failed
          // fetch only when the query itself failed.
          successfulQuery = true;

          // The hint is applied to the result set after execution; a driver that refuses it is
          // only logged.
          trySetFetchSize(result);

          RecordMetadata metadata = new RecordMetadata(result.getMetaData());
          fetchingInfo.setColumns(Collections.unmodifiableSet(metadata.nameToIndex.keySet()));
          final int appendQueueCapacity = topic.getAppendQueueSize();
          // The bounded queue applies back-pressure: the reading thread waits while append threads
          // are behind.
          final var appendQueue = new LinkedBlockingQueue<T>(appendQueueCapacity);
          final var appendThreads = new LinkedList<Thread>();
          // Built up front as a collector; failures of append threads are added as suppressed
          // exceptions, and it is thrown only if it holds at least one.
          final var jdbcTaskException =
              new IxdaRoRuntimeException(
                  "Unsuccessful processing of records in Jdbc source from topic : " + topic);
          final var stopConsuming = new AtomicBoolean();
          {
            final int batchSize =
                JdbcSource.this.appendBatchSize == 1000
                    ? topic.getBatchSize()
                    : JdbcSource.this.appendBatchSize;
            for (int i = 0; i < topic.getNbAppendThreads(); i++) {
              final var r =
                  new JdbcAppendRunnable(
                      channel,
                      message,
                      appendQueue,
                      batchSize,
                      stopConsuming,
                      topic.getChunkSize(),
                      publicationInfo);

              // Append threads are plain threads started for each task, not pool threads.
              final var t = new Thread(r);
              appendThreads.add(t);
              t.setUncaughtExceptionHandler(
                  (thread, e) -> {
                    // Setting the flag lets the reader stop waiting on a full queue and lets the
                    // other append threads drain and finish.
                    stopConsuming.set(true);
                    final var childException =
                        new IxdaRoRuntimeException(
                            "Jdbc runnable "
                                + thread.getName()
                                + " exited following an unexpected error.",
                            e);
                    jdbcTaskException.addSuppressed(childException);
                  });
              t.start();
            }
          }

          long submittedRows = 0L;
          double avgQueueOccupancy = 0.0d;
          long appendTimeNanos = 0L;
          try {
            while (result.next()) {
              final T recordData =
                  JdbcSource.this.createRecord(result, metadata.getMetaData(), metadata.getNameToIndex());

              final long startAppend = System.nanoTime();
              // A timed offer instead of put lets the reader notice every 100 ms that an append
              // thread has died; it then joins all append threads so their failures are gathered
              // before throwing.
              while (!appendQueue.offer(recordData, 100, TimeUnit.MILLISECONDS)) {
                if (stopConsuming.get()) {
                  for (var t : appendThreads) {
                    t.join();
                  }
                  throw jdbcTaskException;
                }
              }
              // l holds the count before the increment, so rows 0, 1000, 2000 and so on are
              // sampled. A queue holding 250 of 1000 slots adds 0.25.
              var l = submittedRows++;
              if ((l % QUEUE_SIZE_SAMPLING_PERIOD) == 0) {
                final int queueSize = appendQueue.size();
                avgQueueOccupancy += (double) queueSize / appendQueueCapacity;
              }
              // Includes the time spent waiting for queue space, which is subtracted from the
              // fetching time below.
              appendTimeNanos += System.nanoTime() - startAppend;
            }
          } catch (Exception e) {
            // On a read or record-creation error, append threads are told to drain what is queued
            // and stop; they still send the message.
            stopConsuming.set(true);
            throw e;
          }

          // Total elapsed time minus time spent handing records to the queue, which approximates
          // database reading plus record creation.
          final var fetchingTimeNanos = System.nanoTime() - beginning - appendTimeNanos;
          fetchingInfo.setFetchingTime(Duration.ofNanos(fetchingTimeNanos));
          publicationInfo.incrementExecutionTime(fetchingTimeNanos);
          publicationInfo.incrementResultSize(submittedRows);

          // This matches the sampled rows. For example, 2500 rows are sampled at 0, 1000 and 2000,
          // and (2500 + 999) / 1000 = 3. With zero rows the divisor is still 1.
          final long numberOfSamples =
              Math.max(
                  1L,
                  (submittedRows + QUEUE_SIZE_SAMPLING_PERIOD - 1) / QUEUE_SIZE_SAMPLING_PERIOD);
          avgQueueOccupancy = avgQueueOccupancy / numberOfSamples;
          fetchingInfo.setAverageQueueOccupancyRatio(avgQueueOccupancy);
          fetchingInfo.setSubmittedRows(submittedRows);

          // Set only after every row is queued; append threads keep going until the queue is
          // empty. Joining them makes the publication counts final before they are read below.
          stopConsuming.set(true);
          for (var t : appendThreads) {
            t.join();
          }

          // A failure in any append thread fails the task, even when every row was queued.
          if (jdbcTaskException.getSuppressed().length > 0) {
            throw jdbcTaskException;
          }

          // The sum over all append threads, so with several threads it can exceed wall-clock
          // time.
          fetchingInfo.setPublicationTime(Duration.ofNanos(publicationInfo.getPublicationTime()));
          fetchingInfo.setTotalFetchedLineCount(publicationInfo.getResultSize());
          fetchingInfo.setTotalPublishedRecords(publicationInfo.getPublishedResultSize());

          message.onPublished(publicationInfo);

          final var elapsed = System.nanoTime() - beginning;
          fetchingInfo.setCompletionTime(Duration.ofNanos(elapsed));
          JdbcSourceMetricsUtil.recordFetchingTransaction(fetchingInfo);
          notifyCompletion();
        }
      } catch (Exception ex) {
        // Reports the error to health events and to the message, and still calls onPublished with
        // partial counts. Errors raised while reporting are only logged, so call returns normally
        // either way.
        try {

          final var elapsed = System.nanoTime() - beginning;
          fetchingInfo.setCompletionTime(Duration.ofNanos(elapsed));
          notifyError(ex);
          message.onError(ex);
          message.onPublished(publicationInfo);
          fetchingInfo.setTotalFetchedLineCount(publicationInfo.getResultSize());
          fetchingInfo.setTotalPublishedRecords(publicationInfo.getPublishedResultSize());
          JdbcSourceMetricsUtil.recordFetchingTransaction(fetchingInfo);
          if (!successfulQuery) {
            // Counted only when no result set was ever obtained, such as a failed connection or
            // query.
            JdbcSourceMetricsUtil.recordFailedFetchingTransaction(fetchingInfo.getTopic());
          }
        } catch (Exception ex2) {
          LOGGER.log(Level.WARNING, "Exception while handling error.", ex2);
        }
      }
      return null;
    }

    private void notifyCompletion() {
      IHealthEventDispatcher.onEvent(new JdbcFetchingDoneEvent(fetchingInfo));
    }

    private void notifyError(Throwable cause) {
      IHealthEventDispatcher.onEvent(new JdbcFetchingFailureEvent(fetchingInfo, cause));
    }
  }

  /**
   * Consumes one task's queue, turns records into chunks on the shared message, and sends the
   * message when done.
   */
  @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
  private class JdbcAppendRunnable implements Runnable {

    private final IMessageChannel<String, T> channel;
    private final IMessage<String, T> message;
    private final LinkedBlockingQueue<T> queue;
    private final int batchSize;
    private final AtomicBoolean stopConsuming;
    private final int chunkSize;
    private final JdbcPublicationInfo info;

    @Override
    public void run() {
      var chunk = message.newChunk();
      // Counts only records the chunk accepted, that is, whose append returned true.
      var chunkCount = 0;
      var recordsSubmitted = 0;
      var timePublished = 0L;

      final var drainList = new ArrayList<T>(batchSize);

      // Runs until stop is signalled and the queue is empty, so records queued before the stop are
      // still published.
      while (!stopConsuming.get() || !queue.isEmpty()) {
        final T firstRecord;
        try {
          // A timed poll makes the loop recheck the stop flag at least every 100 ms.
          firstRecord = queue.poll(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new IxdaRoRuntimeException(
              "Polling has been aborted due to an InterruptedException.", e);
        }
        if (firstRecord != null) {
          drainList.add(firstRecord);
          // Takes up to batchSize - 1 more, so each batch holds at most batchSize records; with
          // 500, that is one polled record plus up to 499 more.
          queue.drainTo(drainList, batchSize - 1);
          final long publishStart = System.nanoTime();
          for (var recordData : drainList) {
            try {
              if (chunk.append(recordData)) {
                ++recordsSubmitted;
                ++chunkCount;
                // With a chunk size of 100 and 250 accepted records, two full chunks are appended
                // here and the remaining 50 after the loop.
                if (chunkCount == chunkSize) {
                  message.append(chunk);
                  chunk = message.newChunk();
                  chunkCount = 0;
                }
              }
            } catch (Exception e) {
              // A record that fails is reported on the message and skipped, and the rest of the
              // batch goes on.
              onTranslationFailure(e);
            }
          }

          timePublished += (System.nanoTime() - publishStart);
          drainList.clear();
        }
      }

      // Appends the last partial chunk; an empty chunk is not appended.
      if (chunkCount > 0) {
        message.append(chunk);
      }

      channel.send(message);
      // The shared info is updated only after this thread has sent the message.
      info.incrementPublishedSize(recordsSubmitted);
      info.incrementPublicationTime(timePublished);
    }

    private void onTranslationFailure(Exception e) {
      TranslationException wrappedError =
          new TranslationException(
              "Error while translating a record in the JDBC topic " + channel.getTopic(), e);

      message.onError(wrappedError);
    }
  }

  /** Exception raised by a callback when error happened while translating java.sql.ResultSet. */
  @SuppressWarnings("RedundantSuppression")
  public static class TranslationException extends IxdaRoRuntimeException {
    public TranslationException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  @Getter
  private static class RecordMetadata {

    private final ResultSetMetaData metaData;
    private final Map<String, Integer> nameToIndex;

    public RecordMetadata(ResultSetMetaData metaData) throws SQLException {
      super();
      this.metaData = metaData;
      this.nameToIndex = extractNameToIndex(metaData);
    }

    private static Map<String, Integer> extractNameToIndex(ResultSetMetaData metaData)
        throws SQLException {
      final int columnCount = metaData.getColumnCount();
      // The case-insensitive TreeMap makes lookups ignore case. JDBC column 1 maps to 0, and for
      // labels that repeat or differ only in case, the later column's index wins.
      Map<String, Integer> nameToIndex = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      for (int i = 0; i < columnCount; ++i) {
        nameToIndex.put(metaData.getColumnLabel(i + 1), i);
      }

      return nameToIndex;
    }

    private static Map<Integer, String> extractIndexToName(ResultSetMetaData metaData)
        throws SQLException {
      final int columnCount = metaData.getColumnCount();
      // Keys are zero-based indices, so repeated labels are all kept, one per index.
      Map<Integer, String> indexToName = new HashMap<>(columnCount);
      for (int i = 0; i < columnCount; ++i) {
        indexToName.put(i, metaData.getColumnLabel(i + 1));
      }

      return indexToName;
    }
  }
}
