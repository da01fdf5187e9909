/*
 * Holds the string constants used as span names, tag keys, source type labels and metric names for
 * observing source fetching and watcher-service processing. The metric names are composed at class
 * load from one shared prefix and a set of suffixes.
 */
package com.ixdaro.source.common.internal;

/**
 * Utility class for source related observability objects.
 *
 */
public class SourceObservabilityUtil {

  /**
   * The private constructor blocks instantiation, since only the static constants are meant to be
   * used.
   */
  private SourceObservabilityUtil() {}

  public static final String SPAN_SOURCE_FETCHING = "Fetching source";
  public static final String SPAN_SOURCE_WATCHER_SERVICE = "Watcher service processing events";
  
  public static final String TAG_SOURCE_TYPE = "source-type";
  public static final String TAG_LIST_TOPICS = "source-list-topics";
  public static final String TAG_WATCHER_SERVICE_NUMBER_EVENTS = "number-events";
  
  public static final String CSV_TYPE = "CSV";
  public static final String JDBC_TYPE = "JDBC";
  public static final String LOADING_PREFIX = "loading.";
  public static final String FILES_PREFIX = "files";
  /**
   * Evaluates to "loading.files".
   */
  public static final String FILES_FEEDING_METRIC = LOADING_PREFIX + FILES_PREFIX;
  public static final String FEEDING_TIME_SUFFIX = ".time";
  public static final String LINES_INGESTED_SUFFIX = ".lines.ingested";
  /**
   * Built from the same prefix and files part, giving "loading.files.lines.ingested".
   */
  public static final String FILES_LINES_INGESTED_METRIC = LOADING_PREFIX + FILES_PREFIX + LINES_INGESTED_SUFFIX;

  public static final String LINES_ERRORED_SUFFIX = ".lines.errored";
  /**
   * Gives "loading.files.lines.errored", matching the ingested metric's naming.
   */
  public static final String FILES_LINES_ERRORED_METRIC = LOADING_PREFIX + FILES_PREFIX + LINES_ERRORED_SUFFIX;

  public static final String MODE_TAG = "mode";
  public static final String SOURCE_TAG = "source.type";
  public static final String STORE_NAME_TAG = "store.name";
  public static final String TOPIC_TAG = "topic.name";
}
