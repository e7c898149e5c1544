/*
 * Adapts the metrics interface to a Micrometer registry. It creates each named gauge or counter on
 * first use and caches it in a concurrent map, so later calls update the same meter.
 */
package cern.nxcals.common.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class MicrometerMetricsRegistry implements MetricsRegistry {
    private static final String EXCEPTION_MESSAGE_METRIC_NAME_REQUIRED =
            "Metric name should not be null, empty or whitespace only!";

    /**
     * Micrometer gauges only weakly reference the observed AtomicLong, so keeping it here keeps
     * the gauge reporting values.
     */
    private final Map<String, AtomicLong> gaugeMetricsMap = new ConcurrentHashMap<>();
    private final Map<String, Counter> counterMetricsMap = new ConcurrentHashMap<>();

    @NonNull
    private final MeterRegistry meterRegistry;

    public MicrometerMetricsRegistry(final MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Override
    public void updateGaugeTo(String metricName, long value) {
        if (StringUtils.isBlank(metricName)) {
            throw new IllegalArgumentException(EXCEPTION_MESSAGE_METRIC_NAME_REQUIRED);
        }
        // gauge registers the new AtomicLong and returns it, so the map stores the very object the
        // gauge reads; computeIfAbsent registers it once per name.
        gaugeMetricsMap.computeIfAbsent(metricName, key -> meterRegistry.gauge(key, new AtomicLong(0L))).set(value);
    }

    @Override
    public void incrementCounterBy(String metricName, double amountToIncrement) {
        if (StringUtils.isBlank(metricName)) {
            throw new IllegalArgumentException(EXCEPTION_MESSAGE_METRIC_NAME_REQUIRED);
        }
        // meterRegistry::counter creates or looks up a counter with this name and no tags.
        counterMetricsMap
                .computeIfAbsent(metricName, meterRegistry::counter).increment(amountToIncrement);
    }
}
