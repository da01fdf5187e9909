/*
 * Captures a point-in-time snapshot of garbage collector and heap figures from the JVM's
 * management beans and formats it as one text line. snapshotMemoryManagementInfo fills a
 * MemoryManagementStats with per-collector counts and times keyed by collector name, plus heap
 * used, committed and max in whole megabytes. appendMemoryManagementInfo writes a GC section
 * followed by a heap section to a StringBuilder. When an earlier snapshot is given, it adds the
 * difference against that snapshot after each figure.
 */
package com.ixdaro.tech.observability.internal.apm;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility to monitor memory usage of a JVM.
 *
 */
public class MemoryMonitoringUtils {

    /**
     * Private constructor; the class offers only static methods.
     */
    private MemoryMonitoringUtils() {
    }

    /**
     * 1024 * 1024 = 1,048,576 bytes; dividing by it truncates, so 268,435,456 bytes gives 256 MB
     * and 1,000,000 bytes gives 0.
     */
    private static final long ONE_MB = 1024 * 1024;

    /**
     * Generates GC and heap stats.
     *
     * @return Memory stats of the JVM
     */
    public static MemoryManagementStats snapshotMemoryManagementInfo() {
        MemoryManagementStats result = new MemoryManagementStats();

        final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        final List<GarbageCollectorMXBean> gcBeans =
                ManagementFactory.getGarbageCollectorMXBeans();

        // Both maps receive the same key for each collector, and appendGcStats relies on that when
        // it looks up times by the names found in the counts map.
        for (GarbageCollectorMXBean gcBean : gcBeans) {
            final String gcName = gcBean.getName();
            // getCollectionTime is in milliseconds and the integer division truncates to whole
            // seconds, so 2,999 ms records as 2 s. The management API reports -1 for an undefined
            // count or time, which stores -1 and 0 respectively.
            final long collectionCount = gcBean.getCollectionCount();
            // convert to sec
            final long collectionTime = gcBean.getCollectionTime() / 1000;

            result.getGcCollectionCounts().put(gcName, collectionCount);
            result.getGcCollectionTimes().put(gcName, collectionTime);
        }

        // getMax() is -1 when no maximum is defined, which integer division turns into 0 here.
        result.setHeapMaxMb(memoryBean.getHeapMemoryUsage().getMax() / ONE_MB);
        result.setHeapUsedMb(memoryBean.getHeapMemoryUsage().getUsed() / ONE_MB);
        result.setHeapCommittedMb(memoryBean.getHeapMemoryUsage().getCommitted() / ONE_MB);

        return result;
    }

    /**
     * Appends GC and heap stats to a provided {@link StringBuilder}. If the
     * {@code previousMemoryManagementStats} <b>are provided</b>, differences between the
     * {@code memoryManagementStats} and {@code previousMemoryManagementStats} are appended.
     *
     * @param message to append memory stats to
     * @param memoryManagementStats memory stats to append
     * @param previousMemoryManagementStats previous memory stats to compare to
     */
    public static void appendMemoryManagementInfo(final StringBuilder message,
            final MemoryManagementStats memoryManagementStats,
            final MemoryManagementStats previousMemoryManagementStats) {
        // A null current snapshot yields a fixed n/a text for both sections; a null previous
        // snapshot only suppresses the diffs.
        if (memoryManagementStats == null) {
            message.append("GC stats: n/a, Heap stats: n/a");
        } else {
            // The GC section must come first, since the heap section opens with ", " as its
            // separator.
            appendGcStats(message, memoryManagementStats, previousMemoryManagementStats);
            appendHeapStats(message, memoryManagementStats, previousMemoryManagementStats);
        }
    }

    private static void appendGcStats(final StringBuilder message,
            final MemoryManagementStats memoryManagementStats,
            final MemoryManagementStats previousMemoryManagementStats) {
        message.append("GC stats: ");
        // Entries are joined with " | " and nothing precedes the first; with an empty counts map
        // the section is just "GC stats: ". Order follows HashMap iteration, not insertion.
        boolean first = true;
        final boolean hasPrevious = previousMemoryManagementStats != null;
        for (Map.Entry<String, Long> gcCollectionEntry : memoryManagementStats.getGcCollectionCounts()
                .entrySet()) {
            final String gcName = gcCollectionEntry.getKey();
            final long collectionCount = gcCollectionEntry.getValue();

            if (!first) {
                message.append(" | ");
            } else {
                first = false;
            }
            message.append(gcName);
            message.append(" [count=").append(collectionCount);
            // Diffs require the previous snapshot to hold every collector name in the current one,
            // because the looked-up value is unboxed to long. A collector at count 12 before and
            // 15 now writes "[count=15(diff=3)".
            if (hasPrevious) {
                message.append("(diff=")
                        .append(collectionCount
                                - previousMemoryManagementStats.getGcCollectionCounts().get(gcName))
                        .append(")");
            }

            // Unboxing assumes the times map has every key of the counts map, which the snapshot
            // provides.
            final long collectionTime = memoryManagementStats.getGcCollectionTimes().get(gcName);
            message.append("; time=").append(collectionTime).append("s");
            if (hasPrevious) {
                message.append("(diff=")
                        .append(collectionTime
                                - previousMemoryManagementStats.getGcCollectionTimes().get(gcName))
                        .append("s)");
            }
            message.append("]");
        }
    }

    private static void appendHeapStats(final StringBuilder message,
            final MemoryManagementStats memoryManagementStats,
            final MemoryManagementStats previousMemoryManagementStats) {
        // With heap used growing from 256 to 300 MB, this produces "[used=300MB(diff=44MB);
        // committed=512MB(diff=0MB); max=1024MB(diff=0MB)]"; diffs go negative after a collection
        // shrinks usage.
        final boolean hasPrevious = previousMemoryManagementStats != null;

        message.append(", Heap stats: ");

        message.append("[used=").append(memoryManagementStats.getHeapUsedMb()).append("MB");
        if (hasPrevious) {
            message
                    .append("(diff=")
                    .append(memoryManagementStats.getHeapUsedMb()
                            - previousMemoryManagementStats.getHeapUsedMb())
                    .append("MB)");
        }
        message.append("; committed=").append(memoryManagementStats.getHeapCommittedMb())
                .append("MB");
        if (hasPrevious) {
            message
                    .append("(diff=")
                    .append(memoryManagementStats.getHeapCommittedMb()
                            - previousMemoryManagementStats.getHeapCommittedMb())
                    .append("MB)");
        }
        message.append("; max=").append(memoryManagementStats.getHeapMaxMb()).append("MB");
        if (hasPrevious) {
            message
                    .append("(diff=")
                    .append(memoryManagementStats.getHeapMaxMb()
                            - previousMemoryManagementStats.getHeapMaxMb())
                    .append("MB)");
        }
        message.append("]");
    }

    /**
     * Memory stats class.
     */
    public static class MemoryManagementStats {

        /**
         * Starts with zero heap figures and empty mutable HashMaps, which
         * snapshotMemoryManagementInfo fills through the getters.
         */
        public MemoryManagementStats() {
            this.heapMaxMb = 0;
            this.heapUsedMb = 0;
            this.heapCommittedMb = 0;
            this.gcCollectionCounts = new HashMap<>();
            this.gcCollectionTimes = new HashMap<>();
        }

        protected long heapMaxMb;
        protected long heapUsedMb;
        protected long heapCommittedMb;


        /**
         * Keyed by collector name; counts are raw collection counts and times are whole seconds as
         * stored by the snapshot.
         */
        protected Map<String, Long> gcCollectionCounts;
        protected Map<String, Long> gcCollectionTimes;

        public long getHeapMaxMb() {
            return heapMaxMb;
        }

        public void setHeapMaxMb(long heapMaxMb) {
            this.heapMaxMb = heapMaxMb;
        }

        public long getHeapUsedMb() {
            return heapUsedMb;
        }

        public void setHeapUsedMb(long heapUsedMb) {
            this.heapUsedMb = heapUsedMb;
        }

        public long getHeapCommittedMb() {
            return heapCommittedMb;
        }

        public void setHeapCommittedMb(long heapCommittedMb) {
            this.heapCommittedMb = heapCommittedMb;
        }

        /**
         * Returns the live map rather than a copy, so a caller's puts change this snapshot
         * directly.
         */
        public Map<String, Long> getGcCollectionCounts() {
            return gcCollectionCounts;
        }

        /**
         * Keep the key sets of both maps equal when replacing either, since appendGcStats looks up
         * times by the names in the counts map.
         */
        public void setGcCollectionCounts(Map<String, Long> gcCollectionCounts) {
            this.gcCollectionCounts = gcCollectionCounts;
        }

        public Map<String, Long> getGcCollectionTimes() {
            return gcCollectionTimes;
        }

        public void setGcCollectionTimes(Map<String, Long> gcCollectionTimes) {
            this.gcCollectionTimes = gcCollectionTimes;
        }
    }
}
