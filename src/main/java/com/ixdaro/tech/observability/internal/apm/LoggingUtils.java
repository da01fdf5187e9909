package com.ixdaro.tech.observability.internal.apm;

import jakarta.annotation.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.event.Level;

/**
 * Utility class for common log operations.
 */
public class LoggingUtils {

    /**
     * The number of milliseconds in one second.
     */
    private static final long ONE_SEC_INTO_MILLISEC = 1000L;

    /**
     * The number of milliseconds in one minute.
     */
    private static final long ONE_MIN_INTO_MILLISEC = 60L * ONE_SEC_INTO_MILLISEC;

    /**
     * The number of milliseconds in one hour.
     */
    private static final long ONE_HOUR_INTO_MILLISEC = 60L * ONE_MIN_INTO_MILLISEC;

    /**
     * The number of bytes in one kilobyte.
     */
    private static final long ONE_KB_INTO_BYTES = 1024L;

    /**
     * The number of bytes in one megabyte.
     */
    private static final long ONE_MB_INTO_BYTES = 1024L * ONE_KB_INTO_BYTES;

    /**
     * The number of bytes in one gigabyte.
     */
    private static final long ONE_GB_INTO_BYTES = 1024L * ONE_MB_INTO_BYTES;

    /**
     * The number of bytes in one terabyte.
     */
    private static final long ONE_TB_INTO_BYTES = 1024L * ONE_GB_INTO_BYTES;

    /**
     * Not instantiable; all members are static.
     */
    private LoggingUtils() {
        // utility class
    }

    /**
     * Returns the exception message with root cause information.
     * <p>
     * This is different from replacing or amending the message of a thrown exception at wrapping
     * time.
     *
     * @param throwable The exception to analyze.
     * @return The message of the incoming exception, amended with the underlying root cause.
     */
    public static String getMessageWithRootCauseDetail(final Throwable throwable) {
        // A null message falls back to the class name, e.g. "java.lang.IllegalStateException ...
        // caused by root cause: (no root cause)".
        final var message = throwable.getMessage();
        final var messagePart = message == null ? throwable.getClass().getName() : message;
        return String.format("%s ... caused by root cause: %s", messagePart, getRootCauseDetail(throwable));
    }

    /**
     * Retrieves detailed root cause information for a throwable.
     *
     * @param throwable The throwable to analyze.
     * @return A formatted string with root cause details.
     */
    protected static String getRootCauseDetail(final Throwable throwable) {
        // The throwable itself never counts as its own root cause, so one with no cause reads "(no
        // root cause)".
        String rootCauseDetail;
        final var rootCause = getRootCause(throwable);
        if (rootCause == null) {
            rootCauseDetail = "(no root cause)";
        } else {
            // A root cause with a null message still gets its simple class name, followed by an
            // empty message.
            final var rootCauseMessage = rootCause.getMessage();
            rootCauseDetail = String.format(
                    "(%s) %s",
                    rootCause.getClass().getSimpleName(),
                    rootCauseMessage == null ? "" : rootCauseMessage);
        }
        return rootCauseDetail;
    }

    /**
     * Returns the root cause of the incoming exception or {@code null} if there is none.
     *
     * @param throwable The thrown exception to get the root cause for.
     * @return The root cause of the incoming exception or {@code null} if there is none.
     */
    public static Throwable getRootCause(final Throwable throwable) {
        // Returns null, not the throwable itself, when there is no cause at all.
        final var causeStack = getCauseStack(throwable);
        if (causeStack.isEmpty()) {
            return null;
        }
        return causeStack.get(causeStack.size() - 1);
    }

    /**
     * Returns the stack of causes leading to the incoming exception.
     *
     * @param throwable The thrown exception to get the cause stack for.
     * @return The stack of causes leading to the incoming exception.
     */
    public static List<Throwable> getCauseStack(final Throwable throwable) {
        // The list starts at the direct cause and ends at the deepest one. The throwable passed in
        // is never included, so a throwable with no cause gives an empty list.
        final var result = new ArrayList<Throwable>();
        Throwable newCause = throwable.getCause();
        Throwable previousCause = throwable;
        // Stops when a cause is equal to the one before it, which ends the walk on a throwable
        // that is its own cause.
        while (newCause != null && !newCause.equals(previousCause)) {
            result.add(newCause);
            previousCause = newCause;
            newCause = previousCause.getCause();
        }
        return result;
    }

    /**
     * A {@link Throwable}'s stack trace as a {@link String}, similar to how a console or file log
     * would print it.
     *
     * @param throwable The throwable to be printed
     * @return The stack trace formatted as a string
     */
    public static String getExceptionStack(final Throwable throwable) {
        // 1000 is only the initial buffer capacity; the writer grows for longer traces.
        final var writer = new StringWriter(1000);
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Builds a description for elapsed time with the most adaptive unit.
     *
     * @param messageBuilder The message builder to fill with an elapsed time description produced.
     * @param msTime         An elapsed time in ms.
     */
    public static void buildAdaptiveTimeDesc(final StringBuilder messageBuilder, final long msTime) {
        // The raw millisecond value is always written. Below one second, including negative
        // values, nothing else is added.
        messageBuilder.append(msTime).append(" ms");
        // Each unit is rounded to one decimal: 1500 gives "1500 ms (1.5 s)", 90000 gives "90000 ms
        // (1.5 min)". Hours is the largest unit, so 2 days gives "(48.0 h)".
        if (msTime < ONE_SEC_INTO_MILLISEC) {
            //NOP
        } else if (msTime < ONE_MIN_INTO_MILLISEC) {
            //nb: round time to seconds with a single decimal digit
            messageBuilder.append(" (")
                    .append(Math.round(10 * (msTime / ((double) ONE_SEC_INTO_MILLISEC))) / 10.0)
                    .append(" s)");
        } else if (msTime < ONE_HOUR_INTO_MILLISEC) {
            //nb: round time to minutes with a single decimal digit
            messageBuilder.append(" (")
                    .append(Math.round(10 * (msTime / ((double) ONE_MIN_INTO_MILLISEC))) / 10.0)
                    .append(" min)");
        } else {
            //nb: round time to hours with a single decimal digit
            messageBuilder.append(" (")
                    .append(Math.round(10 * (msTime / ((double) ONE_HOUR_INTO_MILLISEC))) / 10.0)
                    .append(" h)");
        }
    }

    /**
     * Builds a description for size with the most adaptive unit.
     *
     * @param messageBuilder The message builder to fill with a size description produced.
     * @param bytesSize      A byte size.
     */
    public static void buildAdaptiveSizeDesc(
            final StringBuilder messageBuilder,
            final long bytesSize) {
        // The raw byte count is always written. Below 1024, including negative values, nothing
        // else is added.
        messageBuilder.append(bytesSize).append(" bytes");
        // Base 1024 with one decimal: 1536 gives "1536 bytes (1.5 KB)". GB is the largest unit
        // here, so 2 TB gives "(2048.0 GB)".
        if (bytesSize < ONE_KB_INTO_BYTES) {
            //NOP
        } else if (bytesSize < ONE_MB_INTO_BYTES) {
            //nb: round size to KB with a single decimal digit
            messageBuilder.append(" (")
                    .append(Math.round(10 * (bytesSize / ((double) ONE_KB_INTO_BYTES))) / 10.0)
                    .append(" KB)");
        } else if (bytesSize < ONE_GB_INTO_BYTES) {
            //nb: round size to MB with a single decimal digit
            messageBuilder.append(" (")
                    .append(Math.round(10 * (bytesSize / ((double) ONE_MB_INTO_BYTES))) / 10.0)
                    .append(" MB)");
        } else {
            //nb: round size to GB with a single decimal digit
            messageBuilder.append(" (")
                    .append(Math.round(10 * (bytesSize / ((double) ONE_GB_INTO_BYTES))) / 10.0)
                    .append(" GB)");
        }
    }

    /**
     * Returns a human-readable representation of the given integer data size, using base 1024,
     * as {@code <maxUnit>.<minUnit> <maxUnit 2 letter name>}.
     *
     * @param byteCount the data size, in bytes. Must be positive.
     * @return a human-readable string describing the data size.
     */
    public static String getSizeDesc(final long byteCount) {
        // Splits the count into base-1024 digits: whole TB, then the GB, MB and KB left over, and
        // finally the bytes below one KB.
        final long largestUnit = byteCount / ONE_TB_INTO_BYTES;
        final long secondMaxUnit = byteCount % ONE_TB_INTO_BYTES / ONE_GB_INTO_BYTES;
        final long thirdMaxUnit = byteCount % ONE_GB_INTO_BYTES / ONE_MB_INTO_BYTES;
        final long fourthMaxUnit = byteCount % ONE_MB_INTO_BYTES / ONE_KB_INTO_BYTES;
        final long smallestUnit = byteCount % ONE_KB_INTO_BYTES;

        // The largest non-zero unit is printed, followed by the whole count of the next unit down.
        // That count is not a decimal fraction: 1536 bytes gives "1.512 KB". Below 1024 bytes the
        // result is "0.N KB".
        if (largestUnit != 0) {
            return pnz(largestUnit, secondMaxUnit, "TB");
        } else if (secondMaxUnit != 0) {
            return pnz(secondMaxUnit, thirdMaxUnit, "GB");
        } else if (thirdMaxUnit != 0) {
            return pnz(thirdMaxUnit, fourthMaxUnit, "MB");
        } else {
            return pnz(fourthMaxUnit, smallestUnit, "KB");
        }
    }

    /**
     * Builds "<larger>.<smaller> <name>" with no padding, so 1 TB plus 5 GB reads "1.5 TB".
     */
    private static String pnz(long largestUnit, long smallestUnit, String smallestUnitName) {
        return largestUnit + "." + smallestUnit + " " + smallestUnitName;
    }

    /**
     * Returns the SLF4J level for the JUL {@code level} provided.
     *
     * @param level the JUL level to convert
     * @return the equivalent SLF4J level, or {@code null} if there is none
     */
    @Nullable
    public static Level getSlf4jLevel(final java.util.logging.Level level) {
        // Matches on the level name, so JUL levels such as ALL or OFF, and custom level names,
        // return null. A null level throws.
        return switch (level.getName()) {
            case "FINEST" -> Level.TRACE;
            // FINER maps to DEBUG rather than TRACE; only FINEST maps to TRACE.
            case "FINE", "FINER" -> Level.DEBUG;
            case "INFO", "CONFIG" -> Level.INFO;
            case "WARNING" -> Level.WARN;
            case "SEVERE" -> Level.ERROR;
            default -> null;
        };
    }
}
