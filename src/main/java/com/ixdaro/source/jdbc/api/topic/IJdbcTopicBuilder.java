package com.ixdaro.source.jdbc.api.topic;

import com.ixdaro.source.jdbc.api.IPreparedStatementSupplier;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;

/** Builds a {@link JdbcTopic}: a name, a statement, then optional sizes. */
public interface IJdbcTopicBuilder {

  /**
   * @param nbAppendThreads the number of threads publishing the rows
   * @return this builder
   */
  IJdbcTopicBuilder appendThreads(int nbAppendThreads);

  /**
   * @param appendQueueSize the capacity of the queue between fetching and publishing
   * @return this builder
   */
  IJdbcTopicBuilder queueSize(int appendQueueSize);

  /**
   * @param chunkSize the number of rows per chunk
   * @return this builder
   */
  IJdbcTopicBuilder chunkSize(int chunkSize);

  /**
   * @param fetchSize the number of rows fetched at a time
   * @return this builder
   */
  IJdbcTopicBuilder fetchSize(int fetchSize);

  /**
   * @param batchSize the number of rows taken from the queue at a time
   * @return this builder
   */
  IJdbcTopicBuilder batchSize(int batchSize);

  /**
   * @return the topic
   */
  JdbcTopic build();

  /** First step: the name of the topic. */
  interface INeedTopicName {

    /**
     * @param topicName the name of the topic
     * @return the next step
     */
    INeedPreparedStatement topicName(String topicName);
  }

  /** Second step: the statement of the topic. */
  interface INeedPreparedStatement {

    /**
     * @param preparedStatementSupplier the supplier of the statement of the topic
     * @return the builder of the options
     */
    IJdbcTopicBuilder preparedStatement(IPreparedStatementSupplier preparedStatementSupplier);
  }
}
