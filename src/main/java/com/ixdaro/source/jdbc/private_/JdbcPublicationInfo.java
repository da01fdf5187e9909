package com.ixdaro.source.jdbc.private_;

import com.ixdaro.source.jdbc.api.report.IJdbcPublicationInfo;

import java.util.concurrent.atomic.AtomicLong;

/** Thread-safe counters describing a JDBC publication. */
public class JdbcPublicationInfo implements IJdbcPublicationInfo {

  /** Serialization version UID. */
  private static final long serialVersionUID = -7429655412266403984L;

  /** Number of rows from the result set. */
  protected final AtomicLong resultSize;
  /** Number of rows published. */
  protected final AtomicLong publishedSize;
  /** Time spent on query execution. */
  protected final AtomicLong executionTime;
  /** Time spent on publication. */
  protected final AtomicLong publicationTime;

  /**
   * Constructor.
   *
   * @param resultSize The size of the result
   * @param publishedSize The size of the published result
   * @param executionTime The query execution time
   * @param publicationTime The publication time
   */
  public JdbcPublicationInfo(
      final long resultSize,
      final long publishedSize,
      final long executionTime,
      final long publicationTime) {
    // Each counter is an AtomicLong so several threads can add to it at once without losing
    // updates.
    this.resultSize = new AtomicLong(resultSize);
    this.publishedSize = new AtomicLong(publishedSize);
    this.executionTime = new AtomicLong(executionTime);
    this.publicationTime = new AtomicLong(publicationTime);
  }

  /** @return the resultSize */
  @Override
  public long getResultSize() {
    // Getters read each counter on its own, so values read together during publication may come
    // from different moments.
    return this.resultSize.get();
  }

  /** @return the executionTime */
  @Override
  public long getExecutionTime() {
    return this.executionTime.get();
  }

  /** @return the publicationTime */
  @Override
  public long getPublicationTime() {
    return this.publicationTime.get();
  }

  /** @return the publishedSize */
  @Override
  public long getPublishedResultSize() {
    return this.publishedSize.get();
  }

  /** @param delta the amount to add to the result size */
  public void incrementResultSize(long delta) {
    // A negative delta is accepted and lowers the counter. addAndGet wraps on overflow:
    // Long.MAX_VALUE plus 1 gives Long.MIN_VALUE.
    this.resultSize.addAndGet(delta);
  }

  /** @param delta the amount to add to the published size */
  public void incrementPublishedSize(long delta) {
    this.publishedSize.addAndGet(delta);
  }

  /** @param delta the amount to add to the execution time */
  public void incrementExecutionTime(long delta) {
    this.executionTime.addAndGet(delta);
  }

  /** @param delta the amount to add to the publication time */
  public void incrementPublicationTime(long delta) {
    this.publicationTime.addAndGet(delta);
  }
}
