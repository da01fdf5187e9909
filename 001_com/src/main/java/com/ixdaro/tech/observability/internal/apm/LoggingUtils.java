package com.ixdaro.tech.observability.internal.apm;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Collection of utility methods related to logging
 */
public class LoggingUtils {
    //--------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------

    // time units definition (expressed in milliseconds)
    //
    private static final long ONE_SEC_INTO_MILLISEC = 1000;
    /**
     * 60_000 ms per minute. The next line gives 3_600_000 per hour, the same value written out in
     * buildAdaptiveTimeDesc.
     */
    private static final long ONE_MIN_INTO_MILLISEC = ONE_SEC_INTO_MILLISEC * 60;
    private static final long ONE_HOUR_INTO_MILLISEC = ONE_MIN_INTO_MILLISEC * 60;

    // size units definition (expressed as multiple of bytes)
    //
    private static final long ONE_KB_INTO_BYTES = 1024;
    private static final long ONE_MB_INTO_BYTES = ONE_KB_INTO_BYTES * 1024;
    private static final long ONE_GB_INTO_BYTES = ONE_MB_INTO_BYTES * 1024;
    /**
     * 2^40 = 1_099_511_627_776, which is beyond int range. The chain stays in long arithmetic
     * because the first constant is a long.
     */
    private static final long ONE_TB_INTO_BYTES = ONE_GB_INTO_BYTES * 1024;

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    private LoggingUtils() {
        //Do nothing
    }

    //--------------------------------------------------------------------------
    // Exception handling
    //--------------------------------------------------------------------------

    /**
     * Returns the message of this exception, with information regarding the exceptions that caused this one,
     * especially, the root cause.
     *
     * @param throwable the root exception
     * @return exception message
     */
    public static String getMessageWithRootCauseDetail(final Throwable throwable) {
        // A null message falls back to the fully qualified class name. Example: new
        // RuntimeException("outer", new IOException("disk")) gives "outer ... caused by root
        // cause: (IOException) disk".
        final String message = throwable.getMessage();
        return String.format("%s ... caused by root cause: %s",
                message == null ?
                        throwable.getClass().getName() :
                        message,
                getRootCauseDetail(throwable));
    }

    /**
     * Returns the root cause exception description (class simple name and message) from the given root exception.
     *
     * @param throwable the root exception
     * @return root cause detail message
     */
    protected static String getRootCauseDetail(final Throwable throwable) {
        final Throwable rootCause = getRootCause(throwable);
        final String rootCauseDetail;
        // Null when the throwable has no cause; the throwable itself is never reported as its own
        // root cause.
        if (rootCause == null) {
            rootCauseDetail = "(no root cause)";
        } else {
            final String rootCauseMessage = rootCause.getMessage();
            rootCauseDetail = String.format("(%s) %s",
                    rootCause.getClass().getSimpleName(),
                    rootCauseMessage == null ? "" : rootCauseMessage);
        }
        return rootCauseDetail;
    }

    /**
     * Returns the root cause exception from the given root exception.
     *
     * @param throwable the root exception
     * @return root source exception
     */
    public static Throwable getRootCause(final Throwable throwable) {
        final List<Throwable> causeStack = getCauseStack(throwable);
        if (causeStack.isEmpty()) {
            return null;
        }
        // The deepest cause, i.e. the last element of the chain.
        return causeStack.get(causeStack.size() - 1);
    }

    /**
     * Returns the complete stack of causing exceptions from the given root exception.
     * Stop conditions for following causes
     * - a cause does not exist
     * - a cause is the same as the previous one
     *
     * @param throwable the root exception
     * @return exception stack
     */
    public static List<Throwable> getCauseStack(final Throwable throwable) {
        final List<Throwable> causeStack = new ArrayList<>();
        Throwable newCause = throwable.getCause();
        Throwable previousCause = throwable;
        // Stops on a null cause or on a cause equal to its predecessor. The list excludes the
        // starting throwable, so it is empty when there is no cause. A null argument throws
        // NullPointerException.
        while (newCause != null && !newCause.equals(previousCause)) {
            causeStack.add(newCause);
            previousCause = newCause;
            newCause = previousCause.getCause();
        }
        return causeStack;
    }

    /**
     * Returns the string representation of exception stack trace.
     *
     * @param exception the excpeption to print
     * @return the string representation of the strack trace
     */
    public static String getExceptionStack(final Throwable exception) {
        final StringWriter sw = new StringWriter(1000);
        // printStackTrace also writes the "Caused by" sections of the cause chain; 1000 above is
        // only the initial buffer capacity.
        exception.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    //--------------------------------------------------------------------------
    // Methods dealing with logging configuration
    //--------------------------------------------------------------------------

    /**
     * Update the given string buffer with information describing the given time in an adaptive way (i.e. in
     * milliseconds, in seconds, in minutes, etc.).

     * @param messageBuilder the built to update
     * @param msTime provided time to describe (expressed as an amount of milliseconds)
     */
    @SuppressWarnings({"checkstyle:MagicNumber"})
    public static void buildAdaptiveTimeDesc(final StringBuilder messageBuilder, final long msTime) {
        // The raw milliseconds are always printed, and a unit in brackets is added only from 1000
        // ms. Negative input, such as -1 before stop(), prints just "-1 ms". Example: 90_500 gives
        // "90500 ms (1.5 min)". Rounding to one decimal can reach the next unit's boundary, so
        // 59_999 prints "(60.0 s)".
        messageBuilder.append(msTime).append(" ms");
        // if a detail is needed...
        if (msTime >= ONE_SEC_INTO_MILLISEC) {
            // provide time information in adaptive format (sec, min, etc.)
            if (msTime < ONE_MIN_INTO_MILLISEC) {
                // give details in seconds
                // use Round(10*Decimal(msTime/time_unit))/10 to keep one decimal
                messageBuilder.append(" (").append(Math.round(10d * ((double) msTime / ONE_SEC_INTO_MILLISEC)) / 10d).append(" s)");
            } else if (msTime < ONE_HOUR_INTO_MILLISEC) {
                // give details in minutes
                // use Round(10*Decimal(msTime/time_unit))/10 to keep one decimal
                messageBuilder.append(" (").append(Math.round(10d * ((double) msTime / ONE_MIN_INTO_MILLISEC)) / 10d).append(" min)");
            } else {
                // give details in hours
                // use Round(10*Decimal(msTime/time_unit))/10 to keep one decimal
                messageBuilder.append(" (").append(Math.round(10d * (msTime / 3_600_000d)) / 10d).append(" h)");
            }
        }
    }

    /**
     * Update the given string buffer with information describing the given size in an adaptive way (i.e. in
     * bytes, in KB, in MB, etc.).

     * @param messageBuilder the built to update
     * @param bytesSize provided size to describe (expressed in bytes)
     */
    @SuppressWarnings({"checkstyle:MagicNumber"})
    public static void buildAdaptiveSizeDesc(final StringBuilder messageBuilder, final long bytesSize) {
        // Same shape as the time description, with 1024-based units and GB as the largest: 1536
        // gives "1536 bytes (1.5 KB)", and one TB prints "(1024.0 GB)".
        messageBuilder.append(bytesSize).append(" bytes");
        // if a detail is needed...
        if (bytesSize >= ONE_KB_INTO_BYTES) {
            // provide size information in adaptive format (GB, MB, etc.)
            if (bytesSize < ONE_MB_INTO_BYTES) {
                // give details in KBs
                // use Round(10*Decimal(bytesSize/size_unit))/10 to keep one decimal
                messageBuilder.append(" (").append(Math.round(10d * ((double) bytesSize / ONE_KB_INTO_BYTES)) / 10d).append(" KB)");
            } else if (bytesSize < ONE_GB_INTO_BYTES) {
                // give details in MBs
                // use Round(10*Decimal(bytesSize/size_unit))/10 to keep one decimal
                messageBuilder.append(" (").append(Math.round(10d * (bytesSize / 1024d / 1024d)) / 10d).append(" MB)");
            } else {
                // give details in GBs
                // use Round(10*Decimal(bytesSize/size_unit))/10 to keep one decimal
                messageBuilder.append(" (").append(Math.round(10d * (bytesSize / 1024d / 1024d / 1024d)) / 10d).append(" GB)");
            }
        }
    }

    /**
     * @param byteCount counting the number of bytes
     * @return nice description of the given byte count by choosing the appropriate unit (between TB & KB).
     */
    public static String getSizeDesc(final long byteCount) {
        // Each unit is the remainder left by the larger one. The part after the dot counts the
        // next smaller unit and is not a decimal fraction: 1536 bytes gives "1.512 KB", 1025 gives
        // "1.1 KB", and anything below 1024 gives "0.n KB".
        final long tb = byteCount / ONE_TB_INTO_BYTES;
        final long gb = byteCount % ONE_TB_INTO_BYTES / ONE_GB_INTO_BYTES;
        final long mb = byteCount % ONE_GB_INTO_BYTES / ONE_MB_INTO_BYTES;
        final long kb = byteCount % ONE_MB_INTO_BYTES / ONE_KB_INTO_BYTES;
        final long rbytes = byteCount % ONE_KB_INTO_BYTES;
        if (tb != 0) {
            return pnz(tb, gb, "TB");
        }
        if (gb != 0) {
            return pnz(gb, mb, "GB");
        }
        if (mb != 0) {
            return pnz(mb, kb, "MB");
        }
        return pnz(kb, rbytes, "KB");
    }

    /**
     * n2 is not padded, so "1.1" and "1.100" are different sizes: 1 KB plus 1 byte against 1 KB
     * plus 100 bytes.
     */
    private static String pnz(final long n1, final long n2, final String unit) {
        return n1 + "." + n2 + " " + unit;
    }
}
