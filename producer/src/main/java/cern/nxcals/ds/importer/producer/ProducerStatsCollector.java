/*
 * Keeps Micrometer meters for each producer group. The constructor registers three counters and
 * three gauges for every group id and stores them in a map keyed by that id; all meters are tagged
 * by group, and all but the read-time gauge also by database instance. The package-private
 * recording methods each pass one update to record, which looks up the group's meters and applies
 * it. The map is filled only in the constructor and is only read afterwards.
 */
package cern.nxcals.ds.importer.producer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("squid:S00107")
public class ProducerStatsCollector {
    private static final Logger log = LoggerFactory.getLogger(ProducerStatsCollector.class);
    private static final String READ_TIME = "winccoa.producer.read.time.ms";
    private static final String READ_ERROR = "winccoa.producer.read.error";
    private static final String READ_RECORDS = "winccoa.producer.read.records";
    private static final String PUBLISH_ERROR = "winccoa.producer.publish.error";
    private static final String PROCESSING_METADATA = "winccoa.producer.processing.metadata";
    private static final String LOCKED_METADATA = "winccoa.producer.locked.metadata";
    private static final String GROUP_ID = "group-id";
    private static final String INSTANCE = "instance";
    private final Map<Integer, GroupMetrics> groupMetrics;

    /**
     * @param registry - meter registry
     * @param groupIds - set of group identifiers
     * @param instance - database instance used as a metrics tag
     */
    public ProducerStatsCollector(MeterRegistry registry,
            Set<Integer> groupIds,
            @Value("${winccoa.producer.metrics.db.instance}") String instance) {
        groupMetrics = new HashMap<>(groupIds.size());

        for (int groupId : groupIds) {
            String group = String.valueOf(groupId);
            Counter readError = registry.counter(READ_ERROR, GROUP_ID, group, INSTANCE, instance);
            Counter publishError = registry.counter(PUBLISH_ERROR, GROUP_ID, group, INSTANCE, instance);
            Counter readRecords = registry.counter(READ_RECORDS, GROUP_ID, group, INSTANCE, instance);
            // Micrometer's gauge returns the object it was given, so setting this AtomicLong later
            // changes the reported value. Keeping it in the map holds a strong reference, which
            // Micrometer's weakly referencing gauges need to stay alive. Unlike the other meters,
            // this gauge carries no instance tag.
            AtomicLong readTime = registry
                    .gauge(READ_TIME, Tags.of(GROUP_ID, group), new AtomicLong(), AtomicLong::get);
            AtomicInteger processingMetadata = registry
                    .gauge(PROCESSING_METADATA, Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(),
                            AtomicInteger::get);
            AtomicInteger lockedMetadata = registry
                    .gauge(LOCKED_METADATA, Tags.of(GROUP_ID, group, INSTANCE, instance), new AtomicInteger(),
                            AtomicInteger::get);

            // A duplicate id cannot occur here, because the ids come from a Set.
            groupMetrics.put(groupId,
                    new GroupMetrics(readError, publishError, readRecords, readTime, processingMetadata,
                            lockedMetadata));
        }
    }

    void readError(int groupId) {
        record(groupId, m -> m.getReadError().increment());
    }

    void publishError(int groupId) {
        record(groupId, m -> m.getPublishError().increment());
    }

    void readRecords(int groupId, int size) {
        // Counters accumulate: two calls with sizes 10 and 5 leave readRecords at 15. The gauge
        // setters below instead keep only the last value.
        record(groupId, m -> m.getReadRecords().increment(size));
    }

    void readTime(int groupId, long time) {
        record(groupId, m -> m.getReadTime().set(time));
    }

    void processingMetadata(int groupId, int num) {
        record(groupId, m -> m.getProcessingMetadata().set(num));
    }

    void lockedMetadata(int groupId, int num) {
        record(groupId, m -> m.getLockedMetadata().set(num));
    }

    /**
     * Each recording method goes through here. An id that was not in the constructor's set is
     * logged as an error and dropped instead of throwing, so a bad id never interrupts the caller.
     */
    private void record(int groupId, Consumer<GroupMetrics> consumer) {
        GroupMetrics metrics = groupMetrics.get(groupId);

        if (metrics == null) {
            log.error("Cannot find producer metrics for group: {}", groupId);
            return;
        }

        consumer.accept(metrics);
    }

    @Data
    private static final class GroupMetrics {
        private final Counter readError;
        private final Counter publishError;
        private final Counter readRecords;
        private final AtomicLong readTime;
        private final AtomicInteger processingMetadata;
        private final AtomicInteger lockedMetadata;
    }
}
