package com.ixdaro.tech.core.api.logger;

import java.util.logging.Logger;

/** The loggers of the technical foundation. */
public final class TechLoggerConstants {

  /** Root name of the loggers. */
  public static final String ROOT = "com.ixdaro.tech";

  /** Concurrency (tasks, completers). */
  public static final Logger CONCURRENCY_LOGGER = Logger.getLogger(ROOT + ".concurrency");

  /** NUMA platform. */
  public static final Logger NUMA_LOGGER = Logger.getLogger(ROOT + ".numa");

  /** Health events. */
  public static final Logger HEALTH_EVENT_LOGGER = Logger.getLogger(ROOT + ".health");

  /** Arrow readers and writers. */
  public static final Logger ARROW_LOGGER = Logger.getLogger(ROOT + ".arrow");

  /** Properties. */
  public static final Logger PROPERTY_LOGGER = Logger.getLogger(ROOT + ".property");

  /** Thread pools. */
  public static final Logger THREADS_LOGGER = Logger.getLogger(ROOT + ".threads");

  private TechLoggerConstants() {}
}
