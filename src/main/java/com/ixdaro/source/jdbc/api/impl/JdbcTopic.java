package com.ixdaro.source.jdbc.api.impl;

import com.ixdaro.source.jdbc.api.IConnectionSupplier;
import com.ixdaro.source.jdbc.api.IJdbcTopic;
import com.ixdaro.source.jdbc.api.IPreparedStatementSupplier;
import com.ixdaro.source.jdbc.api.topic.IJdbcTopicBuilder;
import com.ixdaro.source.jdbc.private_.topic.JdbcTopicBuilder;
import com.ixdaro.tech.core.api.annotations.DeprecatedApi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/** JDBC feeding topic configuration. */
public final class JdbcTopic implements IJdbcTopic {

  private final String topicName;

  private final IPreparedStatementSupplier preparedStatementSupplier;

  private final int nbAppendThreads;

  private final int appendQueueSize;

  private final int chunkSize;

  /**
   * Validation only requires this to be no larger than the queue size. It has no lower bound here.
   */
  private final int fetchSize;

  private final int appendBatchSize;

  /** The default number of append threads */
  public static final int DEFAULT_NB_APPEND_THREAD = 2;

  /** The default maximal queue size. */
  public static final int DEFAULT_APPEND_QUEUE_SIZE = 5000;

  /** The default chunk size. */
  public static final int DEFAULT_CHUNK_SIZE = 100;

  /** The default fetch size */
  public static final int DEFAULT_FETCH_SIZE = 100;

  /**
   * Constructor with default append thread number, queue size, chunk size and fetch size.
   *
   * @deprecated Use the {@link JdbcTopic#builder()} instead.
   * @param topicName topic name
   * @param query query to execute
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.2", rationale = "Use the JdbcTopic.builder() instead")
  public JdbcTopic(String topicName, String query) {
    // The defaults pass validation: queue 5000 is at least the batch of 1000 from the chained
    // constructor, and at least the fetch size of 100.
    this(topicName, query, DEFAULT_NB_APPEND_THREAD, DEFAULT_APPEND_QUEUE_SIZE, DEFAULT_CHUNK_SIZE, DEFAULT_FETCH_SIZE);
  }

  /**
   * Constructor.
   *
   * @deprecated Use the {@link JdbcTopic#builder()} instead.
   * @param topicName topic name
   * @param query query to execute
   * @param nbAppendThreads number of append threads
   * @param appendQueueSize maximal queue size
   * @param chunkSize chunk size
   * @param fetchSize JDBC fetch size
   * @throws IllegalArgumentException if an argument is not valid
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.2", rationale = "Use the JdbcTopic.builder() instead")
  public JdbcTopic(
      String topicName, String query,
      int nbAppendThreads,
      int appendQueueSize,
      int chunkSize,
      int fetchSize) {
    // Wraps the query in a supplier with no bind parameters.
    this(topicName, new QueryPreparedStatementSupplier(query), nbAppendThreads, appendQueueSize, chunkSize, fetchSize);
  }

  /**
   * Constructor with default append batch size.
   *
   * @deprecated Use the {@link JdbcTopic#builder()} instead.
   * @param topicName topic name
   * @param preparedStatementSupplier supplier of the prepared statement to execute
   * @param nbAppendThreads number of append threads
   * @param appendQueueSize maximal queue size
   * @param chunkSize chunk size
   * @param fetchSize JDBC fetch Size
   * @throws IllegalArgumentException if an argument is not valid
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.2", rationale = "Use the JdbcTopic.builder() instead")
  public JdbcTopic(String topicName, IPreparedStatementSupplier preparedStatementSupplier, int nbAppendThreads, int appendQueueSize, int chunkSize, int fetchSize) {
    // The append batch size defaults to 1000, so appendQueueSize must be at least 1000 here or
    // validation rejects it.
    this(topicName, preparedStatementSupplier, nbAppendThreads, appendQueueSize, chunkSize, fetchSize, 1000);
  }

  /**
   * Constructor.
   *
   * @deprecated Use the {@link JdbcTopic#builder()} instead.
   * @param topicName topic name
   * @param preparedStatementSupplier supplier of the prepared statement to execute
   * @param nbAppendThreads number of append threads
   * @param appendQueueSize maximal queue size
   * @param chunkSize chunk size
   * @param fetchSize JDBC fetch Size
   * @param appendBatchSize batch size of append
   * @throws IllegalArgumentException if an argument is not valid
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.2", rationale = "Use the JdbcTopic.builder() instead")
  public JdbcTopic(
      String topicName,
      IPreparedStatementSupplier preparedStatementSupplier,
      int nbAppendThreads,
      int appendQueueSize,
      int chunkSize,
      int fetchSize,
      int appendBatchSize) {

    this.topicName = topicName;
    this.preparedStatementSupplier = preparedStatementSupplier;
    this.nbAppendThreads = nbAppendThreads;
    this.appendQueueSize = appendQueueSize;
    this.chunkSize = chunkSize;
    this.fetchSize = fetchSize;
    this.appendBatchSize = appendBatchSize;
    // Runs after the fields are set. On failure the exception propagates and the instance is never
    // returned.
    validateParameters(appendQueueSize, appendBatchSize, chunkSize, fetchSize);
  }

  /**
   * Creates a builder for a JDBC feeder.
   *
   * @return a builder
   */
  public static IJdbcTopicBuilder.INeedTopicName builder() {
    return JdbcTopicBuilder.create();
  }

  @Override
  public String getName() {
    return this.topicName;
  }

  @Override
  public IPreparedStatementSupplier.IPreparedStatementHolder prepareStatement(IConnectionSupplier connectionSupplier) throws Exception {
    // With QueryPreparedStatementSupplier each call opens a new connection. Closing the returned
    // holder closes both the statement and the connection.
    return this.preparedStatementSupplier.prepareStatement(connectionSupplier);
  }

  @Override
  public int getNbAppendThreads() {
    return this.nbAppendThreads;
  }

  @Override
  public int getAppendQueueSize() {
    return this.appendQueueSize;
  }

  @Override
  public int getChunkSize() {
    return this.chunkSize;
  }

  @Override
  public int getFetchSize() {
    return this.fetchSize;
  }

  @Override
  public int getBatchSize() {
    // The interface calls this the batch size; it returns the append batch size.
    return this.appendBatchSize;
  }

  /**
   * Closes the connection. If closing fails, the given earlier error (if any) is attached as
   * suppressed to the closing error, which is rethrown.
   */
  private static void closeConnection(final Connection connection, final Throwable t) throws SQLException {
    // If close fails, the close error wins and the earlier error t is attached to it as
    // suppressed. If close succeeds nothing is thrown, so the caller must rethrow t itself.
    try {
      connection.close();
    } catch (Throwable up) {
      if (t != null) {
        up.addSuppressed(t);
      }
      // Precise rethrow: only SQLException or unchecked throwables can reach here, so the throws
      // clause stays SQLException.
      throw up;
    }
  }

  /**
   * @deprecated Internal API
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.2", rationale = "Internal API")
  public static final class PreparedStatementHolder implements IPreparedStatementSupplier.IPreparedStatementHolder {

    private final Connection connection;
    private final PreparedStatement statement;

    public PreparedStatementHolder(final Connection connection, final PreparedStatement statement) {
      this.connection = connection;
      this.statement = statement;
    }

    @Override
    public void close() throws Exception {
      // The connection is closed even when closing the statement fails. t carries that failure so
      // that, if both fail, it is kept as suppressed.
      Throwable t = null;
      try {
        this.statement.close();
      } catch (Throwable up) {
        t = up;
        // If the connection close in finally also throws, that exception replaces this one, with
        // this one suppressed.
        throw up;
      } finally {
        closeConnection(this.connection, t);
      }
    }

    @Override
    public PreparedStatement getStatement() {
      return statement;
    }
  }

  /**
   * @deprecated Internal API
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @DeprecatedApi(forRemoval = "6.2", rationale = "Internal API")
  public static final class QueryPreparedStatementSupplier implements IPreparedStatementSupplier {

    private final List<Object> parameters;
    private final String query;

    public QueryPreparedStatementSupplier(String query) {
      this(query, List.of());
    }

    public QueryPreparedStatementSupplier(String query, List<Object> parameters) {
      this.query = query;
      // List.copyOf takes an immutable snapshot. It throws NullPointerException for a null list or
      // any null element, so null parameter values cannot be given.
      this.parameters = List.copyOf(parameters);
    }

    @Override
    public IPreparedStatementHolder prepareStatement(IConnectionSupplier connectionSupplier) throws Exception {
      Connection connection = connectionSupplier.createConnection();
      try {
        // If preparing or binding fails, the connection is closed before the error propagates.
        PreparedStatement statement = connection.prepareStatement(this.query);
        for (int index = 0; index < parameters.size(); index++) {
          // JDBC parameter indexes start at 1: list element 0 binds to the first placeholder.
          statement.setObject(index + 1, this.parameters.get(index));
        }
        return new PreparedStatementHolder(connection, statement);
      } catch (Throwable up) {
        // This throws only if closing itself fails, with up suppressed; otherwise the next line
        // rethrows the original error.
        closeConnection(connection, up);
        throw up;
      }
    }
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "(topicName=" + this.topicName + ")";
  }

  /**
   * Rules: queue, batch and chunk sizes must be above zero, and the queue must be at least the
   * batch and the fetch size. Equal sizes pass despite the "greater than" wording. The first
   * failing rule sets the message.
   */
  private static void validateParameters(
      final int appendQueueSize,
      int appendBatchSize,
      final int chunkSize,
      int fetchSize) {
    if (appendQueueSize <= 0) {
      throw new IllegalArgumentException(
          "The queue size must be strictly positive");
    }
    if (appendBatchSize <= 0) {
      throw new IllegalArgumentException(
          "The batch size must be strictly positive");
    }
    if (chunkSize <= 0) {
      throw new IllegalArgumentException(
          "The chunk size must be strictly positive");
    }
    if (appendQueueSize < appendBatchSize) {
      throw new IllegalArgumentException(
          "The queue size must be greater than the batch size");
    }
    if (appendQueueSize < fetchSize) {
      throw new IllegalArgumentException(
          "The queue size must be greater than the fetch size");
    }
  }

}
