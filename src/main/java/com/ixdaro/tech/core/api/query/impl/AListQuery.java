package com.ixdaro.tech.core.api.query.impl;

import com.ixdaro.tech.core.api.query.IListQuery;

/**
 * Base implementation of {@link IListQuery}.
 *
 */
public abstract class AListQuery<T> implements IListQuery<T> {

  private static final long serialVersionUID = 6165452500117419457L;

  /** Set when offset must be specified */
  protected int firstResult;

  /** Set maximum number of table rows to be selected */
  protected int maxResults;

  /** Default constructor, set skipped row count to 0 and max rows count to -1 (no limit) */
  protected AListQuery() {
    // The default skips nothing and stores -1 for maxResults, the value the field comment reads as
    // no limit.
    this.firstResult = 0;
    this.maxResults = -1;
  }

  /**
   * Constructor
   *
   * @param firstResult Skipped row count
   * @param rowMax Max rows count
   */
  protected AListQuery(final int firstResult, final int rowMax) {
    checkFirstResult(firstResult);
    this.firstResult = firstResult;
    // Unlike firstResult, rowMax is stored unchecked, so any negative value is accepted.
    this.maxResults = rowMax;
  }

  @Override
  public int getFirstResult() {
    return this.firstResult;
  }

  @Override
  public int getMaxResults() {
    return this.maxResults;
  }

  @Override
  public void setFirstResult(final int skippedRowCount) {
    checkFirstResult(skippedRowCount);
    this.firstResult = skippedRowCount;
  }

  @Override
  public void setMaxResults(final int resultMax) {
    this.maxResults = resultMax;
  }

  @Override
  public abstract String getType();

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only the two paging fields are hashed, matching equals, so subclass fields never affect the
    // hash.
    result = prime * result + this.firstResult;
    result = prime * result + this.maxResults;
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class comparison: a subclass and its parent, or two sibling subclasses, are never
    // equal even with the same paging.
    if (this.getClass() != obj.getClass()) {
      return false;
    }
    final AListQuery<?> other = (AListQuery<?>) obj;
    if (this.firstResult != other.firstResult) {
      return false;
    }
    if (this.maxResults != other.maxResults) {
      return false;
    }
    return true;
  }

  /**
   * Only negatives are rejected; zero means skip no rows.
   */
  private static void checkFirstResult(int firstResult) {
    if (firstResult < 0) {
      throw new IllegalArgumentException("firstResult cannot be negative");
    }
  }
}
