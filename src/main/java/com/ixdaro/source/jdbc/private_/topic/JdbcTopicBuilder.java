/*
 * Builds a JdbcTopic in fixed steps. create returns the builder typed as the first step, so a
 * caller gives the topic name, then the prepared statement supplier, and only then reaches the
 * sizing options and build. A single mutable instance plays all three roles: each step sets a
 * field and returns this. Sizes left unset keep the defaults of JdbcTopic, except the batch size,
 * whose default is declared here.
 */
package com.ixdaro.source.jdbc.private_.topic;

import com.ixdaro.source.jdbc.api.IPreparedStatementSupplier;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.topic.IJdbcTopicBuilder;

/** The builder of {@link JdbcTopic}, with the default sizes of the topic. */
public final class JdbcTopicBuilder
    implements IJdbcTopicBuilder, IJdbcTopicBuilder.INeedTopicName,
        IJdbcTopicBuilder.INeedPreparedStatement {

  /** The default number of rows taken from the queue at a time. */
  public static final int DEFAULT_BATCH_SIZE = 1000;

  /**
   * Set by the first step; through the step interfaces, build is reachable only after this and the
   * statement supplier are set.
   */
  private String topicName;
  private IPreparedStatementSupplier preparedStatementSupplier;
  private int nbAppendThreads = JdbcTopic.DEFAULT_NB_APPEND_THREAD;
  private int appendQueueSize = JdbcTopic.DEFAULT_APPEND_QUEUE_SIZE;
  private int chunkSize = JdbcTopic.DEFAULT_CHUNK_SIZE;
  private int fetchSize = JdbcTopic.DEFAULT_FETCH_SIZE;
  private int batchSize = DEFAULT_BATCH_SIZE;

  /**
   * Private, so a builder can only be obtained from create, typed as the first step.
   */
  private JdbcTopicBuilder() {}

  /**
   * @return a new builder
   */
  public static INeedTopicName create() {
    return new JdbcTopicBuilder();
  }

  @Override
  public INeedPreparedStatement topicName(final String topicName) {
    this.topicName = topicName;
    return this;
  }

  @Override
  public IJdbcTopicBuilder preparedStatement(
      final IPreparedStatementSupplier preparedStatementSupplier) {
    this.preparedStatementSupplier = preparedStatementSupplier;
    return this;
  }

  @Override
  public IJdbcTopicBuilder appendThreads(final int nbAppendThreads) {
    this.nbAppendThreads = nbAppendThreads;
    return this;
  }

  @Override
  public IJdbcTopicBuilder queueSize(final int appendQueueSize) {
    this.appendQueueSize = appendQueueSize;
    return this;
  }

  @Override
  public IJdbcTopicBuilder chunkSize(final int chunkSize) {
    this.chunkSize = chunkSize;
    return this;
  }

  @Override
  public IJdbcTopicBuilder fetchSize(final int fetchSize) {
    this.fetchSize = fetchSize;
    return this;
  }

  @Override
  public IJdbcTopicBuilder batchSize(final int batchSize) {
    this.batchSize = batchSize;
    return this;
  }

  /**
   * Each call creates a new topic from the current fields, so calling build twice gives two topics
   * with the same settings.
   */
  @Override
  @SuppressWarnings("removal")
  public JdbcTopic build() {
    // The constructor checks the sizes.
    return new JdbcTopic(
        this.topicName,
        this.preparedStatementSupplier,
        this.nbAppendThreads,
        this.appendQueueSize,
        this.chunkSize,
        this.fetchSize,
        this.batchSize);
  }
}
