/*
 * Holds the gauge for the inconsistent-metadata count. The constructor registers an AtomicInteger
 * with the meter registry, and each update sets that integer, which the registry reads whenever it
 * samples.
 */
package cern.nxcals.ds.importer.metadata.consistency;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.springframework.stereotype.Component;

@Component
public class MetadataStatsCollector {

    private static final String INCONSISTENT_METADATA = "winccoa.metadata.inconsistent";

    private final MetadataMetrics metadataMetrics;

    public MetadataStatsCollector(MeterRegistry registry) {
        // Micrometer keeps only a weak reference to a gauged object, so the returned integer is
        // stored in the metrics holder to keep it reachable.
        AtomicInteger inconsistentMetadata = registry.gauge(INCONSISTENT_METADATA, new AtomicInteger(), AtomicInteger::get);
        this.metadataMetrics = new MetadataMetrics(inconsistentMetadata);
    }

    /**
     * Package-private; the checker in the same package calls it after each count.
     */
    void inconsistentMetadata(int num) {
        metadataMetrics.getInconsistentMetadata().set(num);
    }

    @ToString
    @EqualsAndHashCode
    private static final class MetadataMetrics {
        private final AtomicInteger inconsistentMetadata;

        public MetadataMetrics(AtomicInteger inconsistentMetadata) {
            this.inconsistentMetadata = inconsistentMetadata;
        }

        public AtomicInteger getInconsistentMetadata() {
            return this.inconsistentMetadata;
        }
    }
}
