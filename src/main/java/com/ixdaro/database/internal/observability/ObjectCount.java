package com.ixdaro.database.internal.observability;

import lombok.RequiredArgsConstructor;

/**
 * Value class keeping track of how many objects of a given {@link CountedObject category} have been
 * read or written. It allows giving a coherent format to these counts when output in the logs.
 *
 */
@RequiredArgsConstructor
public class ObjectCount {

  /** The type of object that was counted. */
  private final CountedObject countedObject;

  /** The number of objects. */
  private final long count;

  @Override
  public String toString() {
    // The category's label follows the count, so count 3 with ROW prints "3 row(s)".
    return this.count + " " + this.countedObject;
  }
}
