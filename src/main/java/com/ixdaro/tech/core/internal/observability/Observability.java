package com.ixdaro.tech.core.internal.observability;

import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.tech.core.internal.monitoring.ITraceableQuery;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.UtilityClass;

/**
 * Util class for observability purpose based on opentelemetry.
 *
 */
@UtilityClass
public class Observability {

    /**
     * Declared before CURRENT because static initializers run in textual order, and
     * getDefaultOtelInstance logs through this logger while CURRENT is being initialized.
     */
    private static final Logger logger = Logger.getLogger("vallarel.server.observability");

    /**
     * Atomic reference to the current {@link OpenTelemetry} instance.
     */
    private static final AtomicReference<OpenTelemetry> CURRENT = new AtomicReference<>(getDefaultOtelInstance());

    /**
     * GlobalOpenTelemetry is read only once, when CURRENT is initialized. Later changes reach this
     * class only through setOtelInstance or clearOtelInstance.
     */
    private static OpenTelemetry getDefaultOtelInstance() {
        OpenTelemetry instance = GlobalOpenTelemetry.get();
        // The comparison only chooses the log message; the instance is returned either way.
        if (instance.equals(OpenTelemetry.noop())) {
            logger.log(Level.FINE, "OpenTelemetry is not globally enabled.");
        } else {
            logger.log(Level.FINE, "OpenTelemetry configured by default to {0} (type: {1}),",
                    new Object[]{instance, instance.getClass().getName()});
        }
        return instance;
    }

    public static void setOtelInstance(@NonNull OpenTelemetry instance) {
        logger.log(Level.FINE, "Tracing setup with OpenTelemetry using {0} (type: {1}),",
                new Object[]{instance, instance.getClass().getName()});
        CURRENT.set(instance);
    }


    /**
     * Resets the current instance to the no-op {@link OpenTelemetry} instance.
     */
    public static void clearOtelInstance() {
        // No-op rather than null, so tracer lookups never need a null check.
        CURRENT.set(OpenTelemetry.noop());
    }

    /**
     * @return The working {@link OpenTelemetry} instance.
     */
    public static OpenTelemetry getEffectiveOtelInstance() {
        return CURRENT.get();
    }


    /**
     * The otel scope for the trace emitter.
     */
    public static final String AP_OTEL_SCOPE = "vallarel.server";

    /**
     * {@link io.opentelemetry.api.trace.Span} attribute for the username.
     */
    public static final String USERNAME_ATTRIBUTE = "User";

    /**
     * {@link io.opentelemetry.api.trace.Span} attribute for the query.
     */
    public static final String QUERY_ATTRIBUTE = "Query";

    /**
     * {@link io.opentelemetry.api.trace.Span} attribute for the operation.
     */
    public static final String OPERATION_ATTRIBUTE = "operation";

    /**
     * {@link io.opentelemetry.api.trace.Span} attribute for the service.name (The Application name, the
     * name of IntelliJ configuration in case of run etc).
     */
    public static final String SERVICE_NAME_ATTRIBUTE = "service.name";

    /**
     * {@link io.opentelemetry.api.trace.Span} attribute for the query id.
     */
    public static final String QUERY_ID_ATTRIBUTE = "Query Id";

    /**
     * {@link io.opentelemetry.api.trace.Span} tags for root span.
     * <p>
     * For enabling only root span creation.
     */
    public static final String ROOT_ATTRIBUTE = "vallarel.root.mode";

    /**
     * {@link io.opentelemetry.api.trace.Span} attribute for the (periodic query) task id.
     */
    public static final String TASK_ATTRIBUTE = "Task";

    /**
     * {@link io.opentelemetry.api.trace.Span} attribute for the path.
     */
    public static final String PATH_ATTRIBUTE = "Path";

    /**
     * {@link io.opentelemetry.api.trace.Span} attribute for the thread.
     */
    public static final String THREAD_ATTRIBUTE = "Thread";

    /**
     * {@link io.opentelemetry.api.trace.Span} attribute for the different kind of queries.
     */
    public static final String QUERY_TYPE_ATTRIBUTE = "Query Type";

    /**
     * OpenTelemetry attribute name for component.
     */
    public static final String COMPONENT_NAME_ATTRIBUTE = "vallarel.component.name";


    /**
     * Volatile so a level set on one thread is seen by span checks on other threads.
     */
    private static volatile SpanLevel SPAN_LEVEL = SpanLevel.createNone();

    /**
     * Returns the tracer for the given name and the 6.1.2 tracer version.
     */
    private static Tracer getTracer(final String scopeName){
       // Each call goes through getEffectiveOtelInstance, so a swapped instance takes effect on
       // the next span.
       return getEffectiveOtelInstance().getTracer(scopeName,"6.1.2");
    }

    /**
     * Returns the tracer with {@link #AP_OTEL_SCOPE} on the name space.
     */
    public static Tracer getTracer(){
       return getTracer(AP_OTEL_SCOPE);
    }

    /**
     * Returns a span builder for the given span name after getting the tracer with the AP scope.
     */
    public static SpanBuilder getSpanBuilder(final String spanName) {
        return getTracer().spanBuilder(spanName);
    }

    /**
     * Returns the {@link SpanLevel}.
     */
    public static SpanLevel getSpanLevel() {
        return SPAN_LEVEL;
    }

    /**
     * Sets the {@link SpanLevel}.
     *
     * @param newSpanLevel The given {@link SpanLevel}.
     */
    public static void setSpanLevel(final SpanLevel newSpanLevel) {
        // Null is rejected so getSpanLevel never returns null.
        SPAN_LEVEL = Objects.requireNonNull(newSpanLevel);
    }

    /**
     * Whether the current {@link SpanLevel} allows tracing for the given caller or not.
     *
     * @param caller The given caller
     */
    public static boolean shouldTraceAccordingToSpanLevel(final Object caller) {
        return getSpanLevel().shouldCreateSpan(caller);
    }

    /**
     * Remove whitespaces (multi, leading and trailing) from a string.
     * Convert non-breaking whitespaces ('\u00a0') to normal ones (' ', '\u0020)
     *
     * @param str to normalize.
     * @return string without whitespaces issues.
     */
    public static String normalizeSpace(final String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        final int size = str.length();
        // The output is never longer than the input, so a buffer of the input's length always
        // suffices.
        final char[] newChars = new char[size];
        int count = 0;
        int whitespacesCount = 0;
        // Stays true until the first non-whitespace char, so leading whitespace emits nothing.
        boolean startWhitespaces = true;
        for (int i = 0; i < size; i++) {
            final char actualChar = str.charAt(i);
            final boolean isWhitespace = Character.isWhitespace(actualChar);
            if (isWhitespace) {
                // Only the first char of a whitespace run emits a space. For example, "  a \t b  "
                // becomes "a b".
                if (whitespacesCount == 0 && !startWhitespaces) {
                    newChars[count++] = ' ';
                }
                whitespacesCount++;
            } else {
                startWhitespaces = false;
                // Convert special whitespace ('\u00a0') char to normal space (' ')
                newChars[count++] = actualChar == '\u00a0' ? ' ' : actualChar;
                whitespacesCount = 0;
            }
        }
        // Input made only of whitespace yields the empty string.
        if (startWhitespaces) {
            return "";
        }
        return new String(newChars, 0, count - (whitespacesCount > 0 ? 1 : 0))
                // trim for extra spaces not removed due to special whitespace chars
                .trim();
    }

    /**
     * A receiver for a string query to be attached to the current span as an attribute.
     *
     * @param query The query to be attached.
     */
    public static void decorateSpanWithQuery(final Span span, final String query) {
        span.setAttribute(QUERY_ATTRIBUTE, normalizeSpace(query));
    }

    /**
     * A receiver for an {@link ITraceableQuery} to be attached to the current span as an attribute.
     *
     * @param query The query to be attached.
     */
    public static void decorateSpanWithQuery(final Span span, final ITraceableQuery query) {
        // The attribute holds whatever the query's toString renders, after normalization.
        span.setAttribute(QUERY_ATTRIBUTE, normalizeSpace(query.toString()));
    }

    /**
     * A receiver for an {@link OperationType} to be attached to the current span as an attribute.
     *
     * @param operation The type of the operation to be attached.
     */
    public static void decorateSpanWithOperation(Span span, final OperationType operation) {
        span.setAttribute(OPERATION_ATTRIBUTE, operation.getName());
    }

    /**
     * A receiver for the current the username get from an {@link ISecurityFacade} to be attached to
     * the current span as an attribute.
     *
     * @param securityFacade Get an {@link ISecurityDetails} by snapshot.
     */
    public static void decorateSpanWithUsername(final Span span, final ISecurityFacade securityFacade) {
        final ISecurityDetails currentSecurityDetails = securityFacade.snapshotSecurityDetails();
        decorateSpanWithUsername(span, currentSecurityDetails);
    }

    /**
     * An util method which attaches the current the username of a given {@link ISecurityDetails} to
     * the current span as an attribute.
     *
     * @param securityDetails The current {@link ISecurityDetails}.
     */
    public static void decorateSpanWithUsername(final Span span, final ISecurityDetails securityDetails) {
        if (securityDetails != null) {
            final String username = securityDetails.getUserName();
            span.setAttribute(USERNAME_ATTRIBUTE, username);
        } else {
            // Without security details the attribute is still set, so every span carries a user
            // value.
            span.setAttribute(USERNAME_ATTRIBUTE, "N/A");
        }
    }

    /**
     * Spans store the lowercase name, not the constant.
     */
    public enum OperationType {

        LOAD("load"),
        QUERY("query");

        @Getter
        private final String name;

        OperationType(final String name) {
            this.name = name;
        }

    }

    /**
     * Executes a {@link Supplier supplier} with a span and some tags (including the
     * {@link ISecurityDetails security details}'s username).
     * <p>
     * To be used when tracing a code block.
     *
     * @param <T>             The return type of the operation.
     * @param codeBlock       Block of code to be executed.
     * @param securityDetails The {@link ISecurityDetails security details} of the user executing the
     *                        block of code.
     * @param spanName        The name of the span.
     * @return The result of the code block.
     * @see #getSpanBuilder(String)
     * @see #decorateSpanWithUsername(Span, ISecurityDetails)
     */
    public static <T> T executeWithSpan(final Supplier<T> codeBlock,
                                        final ISecurityDetails securityDetails,
                                        final String spanName) {
        // Map.of() here and null in the Runnable variant both mean no extra attributes.
        return executeWithSpan(codeBlock, securityDetails, spanName, Map.of());
    }

    /**
     * Executes a {@link Runnable runnable} with a span and some tags (including the
     * {@link ISecurityDetails security details}'s username).
     * <p>
     * To be used when tracing a code block.
     *
     * @param codeBlock       Block of code to be executed.
     * @param securityDetails The {@link ISecurityDetails security details} of the user executing the
     *                        block of code.
     * @param spanName        The name of the span.
     * @see #getSpanBuilder(String)
     * @see #decorateSpanWithUsername(Span, ISecurityDetails)
     */
    public static void executeWithSpan(final Runnable codeBlock,
                                        final ISecurityDetails securityDetails,
                                        final String spanName) {
        executeWithSpan(codeBlock, securityDetails, spanName, null);
    }

    /**
     * Executes a {@link Supplier supplier} with a span and some tags (including the
     * {@link ISecurityDetails security details}'s username).
     * <p>
     * To be used when tracing a code block.
     *
     * @param <T>             The return type of the operation.
     * @param codeBlock       Block of code to be executed.
     * @param securityDetails The {@link ISecurityDetails security details} of the user executing the
     *                        block of code.
     * @param spanName        The name of the span.
     * @param attributes      Some attributes to tag the span with.
     * @return The result of the code block.
     * @see #getSpanBuilder(String)
     * @see #decorateSpanWithUsername(Span, ISecurityDetails)
     */
    public static <T> T executeWithSpan(final Supplier<T> codeBlock,
                                        final ISecurityDetails securityDetails,
                                        final String spanName,
                                        final @Nullable Map<String, String> attributes) {
        final Span span = getSpanBuilder(spanName).startSpan();
        decorateSpanWithUsername(span, securityDetails);
        if (attributes != null) {
            attributes.forEach(span::setAttribute);
        }
        // While the span is current, spans started inside codeBlock become its children. The scope
        // is closed before the catch and finally blocks run.
        try (final Scope ignored = span.makeCurrent()) {
            return codeBlock.get();
        } catch (final Exception e) {
            // Only Exception is recorded. An Error skips recording but the span is still ended in
            // finally.
            span.recordException(e).setStatus(StatusCode.ERROR);
            // Rethrowing needs no throws clause because Supplier.get declares no checked
            // exceptions, so e is always unchecked.
            throw e;
        } finally {
            // Ending in finally closes the span on success, exception and error alike.
            span.end();
        }
    }

    /**
     * Executes a {@link Runnable runnable} with a span and some tags (including the
     * {@link ISecurityDetails security details}'s username).
     * <p>
     * To be used when tracing a code block.
     *
     * @param codeBlock       Block of code to be executed.
     * @param securityDetails The {@link ISecurityDetails security details} of the user executing the
     *                        block of code.
     * @param spanName        The name of the span.
     * @param attributes      Some attributes to tag the span with.
     * @see #getSpanBuilder(String)
     * @see #decorateSpanWithUsername(Span, ISecurityDetails)
     */
    public static void executeWithSpan(final Runnable codeBlock,
                                       final ISecurityDetails securityDetails,
                                       final String spanName,
                                       final @Nullable Map<String, String> attributes) {
        final Span span = getSpanBuilder(spanName).startSpan();
        decorateSpanWithUsername(span, securityDetails);
        if (attributes != null) {
            attributes.forEach(span::setAttribute);
        }
        try (final Scope ignored = span.makeCurrent()) {
            codeBlock.run();
        } catch (final Exception e) {
            span.recordException(e).setStatus(StatusCode.ERROR);
            // Rethrowing needs no throws clause because Runnable.run declares no checked
            // exceptions.
            throw e;
        } finally {
            span.end();
        }
    }
}
