/*
 * Holds the string keys attached to structured log markers, so that log records and whatever reads
 * them agree on attribute names. AActionMonitor's constructor uses KEY_EVENT_TYPE to tag its start
 * and stop markers with the subclass's start or stop tag, and later adds further keys to the same
 * markers. The class is final and cannot be instantiated, so it serves only as a namespace.
 */
package com.ixdaro.tech.observability.internal.apm;

/**
 * Utility class proposing logging constants
 */
public final class LoggingConstants {

    /**
     * Throwing rather than doing nothing also stops instantiation through reflection, which can
     * bypass the private modifier.
     */
    private LoggingConstants() {
        throw new IllegalStateException("Constants class");
    }

    // default key (to be used when speciying values to be logged which won't precise a key)
    public static final String NO_KEY = "no_key";

    // logs (common)
    public static final String KEY_EVENT_TYPE = "event_type";

    // logs (query monitoring)
    public static final String KEY_QUERY_ID = "query_id";
    public static final String KEY_QUERY_TYPE = "query_type";
    public static final String KEY_QUERY = "query";
    public static final String KEY_QUERY_START_TIMESTAMP = "query_start_timestamp";
    public static final String KEY_QUERY_EXE_ID = "query_exe_id";
    /**
     * AActionMonitor.generateReport writes this key and query_completion_time as string literals
     * rather than through these constants, so a rename here must be repeated there or the markers
     * will carry two names.
     */
    public static final String KEY_QUERY_STATUS = "query_status";
    public static final String KEY_QUERY_TOTAL_REPLY_SIZE = "query_total_reply_size";
    /**
     * The value logged under this key is whole milliseconds: a nanosecond difference divided by
     * one million, so 2,500,000 ns gives 2.
     */
    public static final String KEY_QUERY_COMPLETION_TIME = "query_completion_time";
    public static final String KEY_QUERY_PERF_PAST_AVG_TIME = "query_perf_past_avg_time";
    public static final String KEY_QUERY_PERF_THRESHOLD = "query_perf_threshold";

    // logs (communications)
    public static final String KEY_NETTY_FROM = "netty_from";
    public static final String KEY_NETTY_TO = "netty_to";
    public static final String KEY_NETTY_STATUS = "netty_status";
    public static final String KEY_NETTY_EXECUTION_TIME = "netty_execution_time";
    public static final String KEY_NETTY_PROCESSING_TIME = "netty_processing_time";
    public static final String KEY_NETTY_BROADCASTING_TIME = "netty_broadcasting_time";
    public static final String KEY_NETTY_REPLY_SIZE = "netty_reply_size";
    public static final String KEY_NETTY_NB_POINT_RESULTS = "netty_nb_point_results";

    // logs (data loading monitoring)
    public static final String KEY_SOURCE_FILE = "source_file";
    public static final String KEY_SOURCE_LINE_COUNT = "source_line_count";
    public static final String KEY_SOURCE_LINE_SKIPPED_COUNT = "source_line_skipped_count";
    public static final String KEY_SOURCE_PUBLISHED_COUNT = "source_published_object_count";
    public static final String KEY_SOURCE_EXCEPTION_COUNT = "source_exception_count";
    public static final String KEY_SOURCE_TRAN_ERR_COUNT = "source_tran_err_count";

    // logs (streaming monitoring)
    public static final String KEY_STREAMING_REPLY_SIZE = "stream_total_reply_size";
    public static final String KEY_STREAMING_CELL_SIZE = "stream_cell_size";
}
