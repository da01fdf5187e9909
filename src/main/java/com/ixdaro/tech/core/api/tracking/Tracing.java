package com.ixdaro.tech.core.api.tracking;

import com.ixdaro.tech.core.api.annotations.DeprecatedApi;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.Tracer;

import lombok.NonNull;

/**
 * Helper to create traced objects.
 *
 * @deprecated The Tracing API should be implemented in each project.
 */
@Deprecated(since = "6.1.0", forRemoval = true)
@DeprecatedApi(forRemoval = "7.0.0", rationale = "Should be implemented by each project")
public final class Tracing {

  /** Instrumentation scope name of the tracer. */
  public static final String AP_OTEL_SCOPE = "vallarel.server";

  public static final String QUERY_ATTRIBUTE = "Query";

  public static final String QUERY_ID_ATTRIBUTE = "Query Id";

  public static final String QUERY_TYPE_ATTRIBUTE = "Query Type";

  public static final String THREAD_ATTRIBUTE = "Thread";

  public static final String TASK_ATTRIBUTE = "Task";

  public static final String SERVICE_NAME_ATTRIBUTE = "service.name";

  /**
   * We don't expect instances of this class to be created, hence the private constructor. All
   * methods should be static and may be imported for simplicity.
   */
  private Tracing() {
    // Throws even when the constructor is reached by reflection, so no instance can exist.
    throw new UnsupportedOperationException(
        "This is a utility class and cannot be instantiated.");
  }

  @SuppressWarnings("checkstyle:HiddenField")
  public static void setOtelInstance(final @NonNull OpenTelemetry instance) {
    Observability.setOtelInstance(instance);
  }

  public static OpenTelemetry getEffectiveOtelInstance() {
    return Observability.getEffectiveOtelInstance();
  }

  private static Tracer getTracer(final String scopeName) {
    // The instance is looked up on every call rather than cached, so a later setOtelInstance
    // affects tracers obtained afterwards. The version string is fixed.
    return getEffectiveOtelInstance().getTracer(scopeName, "6.1.2");
  }

  public static Tracer getTracer() {
    return getTracer(AP_OTEL_SCOPE);
  }

  public static SpanBuilder getSpanBuilder(final String spanName) {
    return getTracer().spanBuilder(spanName);
  }

  /**
   * Returns a new string representing the given String where all white-space is collapsed
   * according to the following rules:
   *
   * <ul>
   *   <li>All leading and trailing white space is removed.
   *   <li>Any spans of more than one consecutive white space are replaced by a single space.
   *   <li>Non-breaking spaces are replaced by a regular space.
   * </ul>
   *
   * @param value input string.
   * @return a string with some constraints on whitespace characters.
   */
  public static String normalizeSpace(final String value) {
    if (value == null || value.isEmpty()) {
      return "";
    }

    int length = value.length();
    char[] buf = new char[length];
    int pos = 0;
    int whitespaces = 0;
    boolean trimStart = true;
    for (int i = 0; i < length; ++i) {
      char ch = value.charAt(i);

      if (Character.isWhitespace(ch)) {
        // Only the first character of a whitespace run writes a space, and none is written before
        // the first visible character, which trims the start.
        if (whitespaces == 0 && !trimStart) {
          buf[pos++] = ' ';
        }
        ++whitespaces;
      } else {
        trimStart = false;
        buf[pos++] = (ch == 0xa0) ? ' ' : ch;
        whitespaces = 0;
      }
    }

    // Input made only of whitespace never cleared the flag.
    if (trimStart) {
      return "";
    }
    // Drops the single space written for a trailing run, e.g. "a b  " leaves "a b". trim() then
    // also strips spaces that came from leading or trailing 0xa0.
    return new String(buf, 0, pos - (whitespaces > 0 ? 1 : 0)).trim();
  }

  public static <R> void decorateSpanWithQuery(final Span span, final IQuery<R> query) {
    // The query must not be null. Its toString output is flattened to one line for the attribute.
    span.setAttribute(QUERY_ATTRIBUTE, normalizeSpace(query.toString()));
  }
}
