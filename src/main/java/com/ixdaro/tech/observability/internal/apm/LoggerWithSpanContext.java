/*
 * Decorates another IStandardLogger so that each log call runs inside a SpanContextMdcPropagator
 * built from the current OpenTelemetry span context. Every log overload first checks the level on
 * the wrapped logger. It then reads Span.current(), opens the propagator in a try-with-resources
 * block and forwards the call unchanged. The level queries simply delegate, and java.util.logging
 * levels are converted to SLF4J levels before the check.
 */
package com.ixdaro.tech.observability.internal.apm;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.event.Level;

/**
 * Logger wrapper which adds the currently active span trace and id to the MDC (thread-local log
 * enrichment mechanism). This is required for all log statements on a {@link
 * com.ixdaro.tech.observability.api.tracer.trace.UserTrace} to pick up the trace id.
 */
@RequiredArgsConstructor
public class LoggerWithSpanContext implements IStandardLogger {

  /**
   * Receives all forwarded calls; Lombok's RequiredArgsConstructor generates the constructor that
   * takes it.
   */
  private final IStandardLogger underlying;

  @Override
  public void log(Level logLevel, String pattern, Object... arguments) {
    // Checking the level first skips the span lookup and propagator setup when the event would be
    // dropped anyway.
    if (this.isEnabledForLevel(logLevel)) {
      final SpanContext currentSpanContext = Span.current().getSpanContext();
      // The try-with-resources closes the propagator once the forwarded call returns or throws, so
      // nothing stays open after this log call.
      try (final SpanContextMdcPropagator ignored =
             new SpanContextMdcPropagator(currentSpanContext)) {
        this.underlying.log(logLevel, pattern, arguments);
      }
    }
  }

  @Override
  public void log(Level logLevel, String pattern, List<Map.Entry<String, Object>> keyValues) {
    if (this.isEnabledForLevel(logLevel)) {
      final SpanContext currentSpanContext = Span.current().getSpanContext();
      try (final SpanContextMdcPropagator ignored =
             new SpanContextMdcPropagator(currentSpanContext)) {
        this.underlying.log(logLevel, pattern, keyValues);
      }
    }
  }

  @Override
  public void log(
    Level logLevel, String pattern, List<Map.Entry<String, Object>> keyValues, Throwable cause) {
    if (this.isEnabledForLevel(logLevel)) {
      final SpanContext currentSpanContext = Span.current().getSpanContext();
      try (final SpanContextMdcPropagator ignored =
             new SpanContextMdcPropagator(currentSpanContext)) {
        this.underlying.log(logLevel, pattern, keyValues, cause);
      }
    }
  }

  @Override
  public void log(Level logLevel, IStandardMarker marker, String pattern) {
    if (this.isEnabledForLevel(logLevel)) {
      final SpanContext currentSpanContext = Span.current().getSpanContext();
      try (final SpanContextMdcPropagator ignored =
             new SpanContextMdcPropagator(currentSpanContext)) {
        this.underlying.log(logLevel, marker, pattern);
      }
    }
  }

  @Override
  public void log(java.util.logging.Level logLevel, String message) {
    // Resolves to the private java.util.logging overload below, which maps the level through
    // LoggingUtils.getSlf4jLevel before asking the wrapped logger.
    if (this.isEnabledForLevel(logLevel)) {
      final SpanContext currentSpanContext = Span.current().getSpanContext();
      try (final SpanContextMdcPropagator ignored =
             new SpanContextMdcPropagator(currentSpanContext)) {
        this.underlying.log(logLevel, message);
      }
    }
  }

  @Override
  public void log(java.util.logging.Level logLevel, String message, Throwable cause) {
    if (this.isEnabledForLevel(logLevel)) {
      final SpanContext currentSpanContext = Span.current().getSpanContext();
      try (final SpanContextMdcPropagator ignored =
             new SpanContextMdcPropagator(currentSpanContext)) {
        this.underlying.log(logLevel, message, cause);
      }
    }
  }

  /**
   * The level queries go straight to the wrapped logger, with no span handling.
   */
  @Override
  public boolean isInfoEnabled() {
    return this.underlying.isInfoEnabled();
  }

  @Override
  public boolean isDebugEnabled() {
    return this.underlying.isDebugEnabled();
  }

  @Override
  public boolean isErrorEnabled() {
    return this.underlying.isErrorEnabled();
  }

  @Override
  public boolean isWarnEnabled() {
    return this.underlying.isWarnEnabled();
  }

  @Override
  public boolean isEnabledForLevel(Level logLevel) {
    return this.underlying.isEnabledForLevel(logLevel);
  }

  /**
   * This private overload is chosen by parameter type; it converts the level and then calls the
   * public SLF4J check, which delegates to the wrapped logger.
   */
  private boolean isEnabledForLevel(java.util.logging.Level logLevel) {
    return this.isEnabledForLevel(LoggingUtils.getSlf4jLevel(logLevel));
  }
}
