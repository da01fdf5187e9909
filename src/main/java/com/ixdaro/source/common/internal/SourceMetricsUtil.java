package com.ixdaro.source.common.internal;

/** Contains the definition of the source metrics. */
public final class SourceMetricsUtil {

  /** Prefix used by all metrics about the loading process. */
  public static final String LOADING_PREFIX = "loading.";

  /** Prefix used by all metrics about the loading process of files. */
  public static final String FILES_PREFIX = "files";

  /** Suffix of the metric measuring the time since the start of a feed. */
  public static final String FEEDING_TIME_SUFFIX = ".time";

  /** Suffix of the metric measuring the number of lines successfully ingested. */
  public static final String LINES_INGESTED_SUFFIX = ".lines.ingested";

  /** Suffix of the metric measuring the number of erroneous lines. */
  public static final String LINES_ERRORED_SUFFIX = ".lines.errored";

  /** Mode tag. */
  public static final String MODE_TAG = "mode";

  /** Source tag. */
  public static final String SOURCE_TAG = "source.type";

  /** Name of the store in which the data is added. */
  public static final String STORE_NAME_TAG = "store.name";

  /** Name of the topic of a message. */
  public static final String TOPIC_TAG = "topic.name";

  /** Name of the metric to record the time it takes to feed files. */
  public static final String FILES_FEEDING_METRIC = LOADING_PREFIX + "files";

  /** Name of the metric to count the number of lines (from the files) loaded by the source. */
  public static final String FILES_LINES_INGESTED_METRIC = "loading.files.lines.ingested";

  /**
   * Name of the metric to count the number of erroneous lines during file loading.
   */
  public static final String FILES_LINES_ERRORED_METRIC = "loading.files.lines.errored";

  /**
   * Holds constants only and is never instantiated. The prefixes and suffixes compose the literal
   * names: LOADING_PREFIX + FILES_PREFIX + LINES_ERRORED_SUFFIX gives
   * "loading.files.lines.errored", which equals FILES_LINES_ERRORED_METRIC.
   */
  private SourceMetricsUtil() {}
}
