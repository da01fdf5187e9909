package com.ixdaro.tech.core.api.properties;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** The properties that tune the engine. Each is read as a system property named by its key. */
@Getter
@RequiredArgsConstructor
public enum IxdaRoProperty implements IIxdaRoProperty {

  /** NUMA placement policy of the pools: {@code free} or {@code placed}. */
  NUMA_POLICY_PROPERTY("ixdaro.numa.policy"),
  /** Number of threads of each pool (one value, or one per NUMA node). */
  POOL_SIZE_PROPERTY("ixdaro.pool.size"),
  /** Size of the scheduler service. */
  SCHEDULER_SERVICE_SIZE_PROPERTY("ixdaro.pool.scheduler.size"),
  /** NUMA nodes the process may use, e.g. {@code 0-1,3}. */
  ALLOWED_NODES_PROPERTY("ixdaro.numa.nodes"),
  /** Processors the process may use, e.g. {@code 0-7}. */
  ALLOWED_PROCESSORS_PROPERTY("ixdaro.numa.processors"),
  /** Whether suppressed exceptions of tasks are logged. */
  LOG_SUPPRESSED_PROPERTY("ixdaro.log.suppressed"),
  /** Max number of lookups on a unique index for one condition. */
  MAX_LOOKUPS_ON_UNIQUE_INDEX("ixdaro.query.maxLookupsOnUniqueIndex"),
  /** Max number of lookups on a secondary index for one condition. */
  MAX_LOOKUPS_ON_SECONDARY_INDEX("ixdaro.query.maxLookupsOnSecondaryIndex"),
  /** Max number of range operands with multiple values. */
  MAX_RANGE_OPERANDS_WITH_MULTIPLE_VALUES("ixdaro.query.maxRangeOperandsWithMultipleValues"),
  /** Max time of a catch-up of a continuous selection. */
  CATCH_UP_MAX_TIME_PROPERTY("ixdaro.selection.catchUpMaxTime"),
  /** Separator of the paths of fields. */
  PATH_SEPARATOR_SYSTEM_PROPERTY("ixdaro.path.separator"),
  /** Renewing frequency of the memory fences. */
  FENCE_RENEWING_FREQUENCY_PROPERTY("ixdaro.memory.fenceRenewingFrequency"),
  /** Whether the parsing reports of the sources are built. */
  PARSING_REPORT_ENABLED("ixdaro.source.parsingReport"),
  /** Whether mmap calls are tracked. */
  ENABLE_MMAP_TRACKING_PROPERTY("ixdaro.memory.mmapTracking"),
  /** Whether JSON primitive values are parsed strictly. */
  JSON_STRONG_PRIMITIVE_PARSING("ixdaro.json.strongPrimitiveParsing");

  /** The system property name. */
  private final String key;

  @Override
  public String toString() {
    return key;
  }
}
