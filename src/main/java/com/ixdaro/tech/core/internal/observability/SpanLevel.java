package com.ixdaro.tech.core.internal.observability;

/** Which callers create tracing spans. */
public enum SpanLevel {

  /** No span is created. */
  NONE,

  /** Every caller creates its spans. */
  ALL;

  /** @return the level creating no span */
  public static SpanLevel createNone() {
    return NONE;
  }

  /**
   * @param caller the object about to create a span
   * @return whether it should create it at this level
   */
  public boolean shouldCreateSpan(final Object caller) {
    return this == ALL;
  }
}
