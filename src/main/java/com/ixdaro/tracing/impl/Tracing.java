package com.ixdaro.tracing.impl;

import com.selsaren.version.Versions;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.internal.observability.SpanLevel;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.Tracer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class to hold the {@link OpenTelemetry} static instance, used to create {@link Tracer}.
 *
 * <p>A {@link OpenTelemetry} instance can be set, and returned instance will always be the last
 * given one.
 *
 * <p>The instance is held statically to ensure that only one instance is used in the whole JVM.
 *
 * <p>This class is thread safe.
 */
@SuppressWarnings("WeakerAccess")
public class Tracing {

  /**
   * Starts at the no-op instance, which getEffectiveOtelInstance reads as "nothing set" and
   * answers with the global instance.
   */
  private static final AtomicReference<OpenTelemetry> CURRENT =
      new AtomicReference<>(OpenTelemetry.noop());

  public static final String AP_OTEL_SCOPE = "Vallarel Server";

  public static final String QUERY_ATTRIBUTE = "Query";
  public static final String QUERY_ID_ATTRIBUTE = "Query Id";
  public static final String QUERY_TYPE_ATTRIBUTE = "Query Type";
  public static final String THREAD_ATTRIBUTE = "Thread";
  public static final String TASK_ATTRIBUTE = "Task";

  /**
   * Sets the {@link OpenTelemetry} instance to use by the JVM.
   *
   * @param otelInstance New {@link OpenTelemetry} instance. Can never be {@code null}.
   */
  public static void setOtelInstance(OpenTelemetry otelInstance) {
    CURRENT.set(otelInstance);
  }

  /**
   * Returns the OpenTelemetry instance to use. If a local instance is found, then use it. If not,
   * returns global instance.
   *
   * @return the OpenTelemetry instance to use. Can not be {@code null}.
   */
  public static OpenTelemetry getEffectiveOtelInstance() {
    OpenTelemetry localOTel = CURRENT.get();

    // An instance equal to the no-op default counts as unset, so the global OpenTelemetry is used
    // instead.
    if (localOTel.equals(OpenTelemetry.noop())) {
      return GlobalOpenTelemetry.get();
    }

    return localOTel;
  }

  private static Tracer getTracer(String scopeName) {
    // Tracers are scoped by name and tagged with the product version.
    return getEffectiveOtelInstance().getTracer(scopeName, Versions.VERSION);
  }

  /**
   * Returns the {@link Tracer} instance to use in the given {@link OpenTelemetry}. Can never be
   * {@code null}.
   *
   * @return {@link Tracer} instance to use, wrapping the given {@link #setOtelInstance(OpenTelemetry)
   *     OpenTelemetry instance}.
   */
  public static Tracer getTracer() {
    return getTracer(AP_OTEL_SCOPE);
  }

  /**
   * Returns a {@link SpanBuilder} for the given span name, created from the {@link Tracer}
   * returned by {@link #getTracer()}.
   *
   * @return {@link SpanBuilder} for the given span name.
   */
  public static SpanBuilder getSpanBuilder(String spanName) {
    return getTracer().spanBuilder(spanName);
  }

  /**
   * Volatile so a level change is seen by every thread without locking.
   */
  private static volatile SpanLevel SPAN_LEVEL = SpanLevel.NONE;

  public static SpanLevel getSpanLevel() {
    return SPAN_LEVEL;
  }

  /**
   * Configure the level of spans to include. Parameter is case-insensitive.
   *
   * @param newSpanLevel new {@link SpanLevel}. Can not be {@code null}.
   */
  public static void setSpanLevel(String newSpanLevel) {
    // Upper-cased before lookup so "none" matches NONE; an unknown name makes valueOf throw
    // IllegalArgumentException.
    SPAN_LEVEL = SpanLevel.valueOf(newSpanLevel.toUpperCase());
  }

  public static void setSpanLevel(SpanLevel newSpanLevel) {
    SPAN_LEVEL = Objects.requireNonNull(newSpanLevel);
  }

  public static boolean shouldTraceAccordingToSpanLevel(Object caller) {
    return getSpanLevel().shouldCreateSpan(caller);
  }

  /**
   * Collapses each whitespace run to one space and drops leading and trailing whitespace, e.g. "
   * a \t b  " gives "a b". Null, empty or all-whitespace input gives "".
   */
  public static String normalizeSpace(final String string) {
    if (string == null || string.isEmpty()) {
      return "";
    } else {
      final int size = string.length();

      char[] newChars = new char[size];
      int count = 0;
      int whitespacesCount = 0;
      boolean startWhitespaces = true;
      for (int i = 0; i < size; i++) {
        char actualChar = string.charAt(i);
        boolean isWhitespace = Character.isWhitespace(actualChar);
        if (isWhitespace) {
          // Only the first char of a run writes the space, and never before the first
          // non-whitespace char.
          if (whitespacesCount == 0 && !startWhitespaces) {
            newChars[count++] = " ".charAt(0);
          }

          whitespacesCount++;
        } else {
          startWhitespaces = false;
          // Character.isWhitespace does not count char 160, so it is kept but written as a plain
          // space.
          newChars[count++] = actualChar == 160 ? ' ' : actualChar;
          whitespacesCount = 0;
        }
      }

      if (startWhitespaces) {
        return "";
      } else {
        // A trailing run has already written one space; it is cut here.
        return new String(newChars, 0, count - (whitespacesCount > 0 ? 1 : 0)).trim();
      }
    }
  }

  public static <R> void decorateSpanWithQuery(Span span, IQuery<R> query) {
    // The query text is flattened to one line for the span attribute.
    span.setAttribute(QUERY_ATTRIBUTE, normalizeSpace(query.toString()));
  }
}
