/*
 * Temporarily puts a span's trace and span IDs into the SLF4J MDC under both camelCase and
 * snake_case keys, then puts back whatever those four keys held before when closed. The
 * constructor records the prior values before writing, which suits a try-with-resources block.
 * Since the MDC is per-thread, close belongs on the thread that created the instance.
 */
package com.ixdaro.tech.observability.internal.apm;

import io.opentelemetry.api.trace.SpanContext;

import org.slf4j.MDC;

/**
 * Enables temporary enriching of the MDC with a {@link SpanContext}
 */
public class SpanContextMdcPropagator implements AutoCloseable {

    private static final String TRACE_ID_CAMEL_CASE = "traceId";
    private static final String SPAN_ID_CAMEL_CASE = "spanId";
    private static final String TRACE_ID_SNAKE_CASE = "trace_id";
    private static final String SPAN_ID_SNAKE_CASE = "span_id";

    /**
     * Prior MDC values captured at construction; null means the key was absent then.
     */
    private final String existingTraceIdCamelCase;
    private final String existingSpanIdCamelCase;
    private final String existingTraceIdSnakeCase;
    private final String existingSpanIdSnakeCase;

    public SpanContextMdcPropagator(final SpanContext spanContext) {
        this.existingTraceIdCamelCase = MDC.get(TRACE_ID_CAMEL_CASE);
        this.existingSpanIdCamelCase = MDC.get(SPAN_ID_CAMEL_CASE);
        this.existingTraceIdSnakeCase = MDC.get(TRACE_ID_SNAKE_CASE);
        this.existingSpanIdSnakeCase = MDC.get(SPAN_ID_SNAKE_CASE);

        // A null or invalid context leaves the MDC untouched, and close then clears and restores
        // it, ending with the same values as before.
        if (spanContext != null && spanContext.isValid()) {
            enrichMdc(spanContext);
        }
    }

    private static void enrichMdc(final SpanContext spanContext) {
        final String traceId = spanContext.getTraceId();
        final String spanId = spanContext.getSpanId();

        MDC.put(TRACE_ID_CAMEL_CASE, traceId);
        MDC.put(SPAN_ID_CAMEL_CASE, spanId);

        MDC.put(TRACE_ID_SNAKE_CASE, traceId);
        MDC.put(SPAN_ID_SNAKE_CASE, spanId);
    }

    @Override
    public void close() {
        // Removing first clears keys that had no prior value; restoring then puts back only the
        // captured non-null ones, so a key absent at construction stays absent after close.
        cleanMdc();
        restoreExistingMdcEntries();
    }

    /**
     * Removes all keys used to store trace and span IDs (but it does not restore values from another trace there may have been).
     */
    private static void cleanMdc() {
        MDC.remove(TRACE_ID_CAMEL_CASE);
        MDC.remove(SPAN_ID_CAMEL_CASE);
        MDC.remove(TRACE_ID_SNAKE_CASE);
        MDC.remove(SPAN_ID_SNAKE_CASE);
    }

    private void restoreExistingMdcEntries() {
        if (this.existingTraceIdCamelCase != null) {
            MDC.put(TRACE_ID_CAMEL_CASE, this.existingTraceIdCamelCase);
        }
        if (this.existingSpanIdCamelCase != null) {
            MDC.put(SPAN_ID_CAMEL_CASE, this.existingSpanIdCamelCase);
        }
        if (this.existingTraceIdSnakeCase != null) {
            MDC.put(TRACE_ID_SNAKE_CASE, this.existingTraceIdSnakeCase);
        }
        if (this.existingSpanIdSnakeCase != null) {
            MDC.put(SPAN_ID_SNAKE_CASE, this.existingSpanIdSnakeCase);
        }
    }
}
