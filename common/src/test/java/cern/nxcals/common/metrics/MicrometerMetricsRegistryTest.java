/*
 * Runs MicrometerMetricsRegistry against a SimpleMeterRegistry. It checks that repeated gauge
 * updates reuse one meter, that counter increments add up, and that blank names throw before any
 * meter is created.
 */
package cern.nxcals.common.metrics;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import org.junit.jupiter.api.Test;
import static org.assertj.core.api.Assertions.*;

class MicrometerMetricsRegistryTest {
    private final SimpleMeterRegistry meters = new SimpleMeterRegistry();
    private final MicrometerMetricsRegistry registry = new MicrometerMetricsRegistry(meters);

    @Test
    void gaugeShowsLastValueOnSameGauge() {
        registry.updateGaugeTo("g", 5);
        registry.updateGaugeTo("g", 7);
        // A single gauge under "g" proves the second update changed the existing gauge instead of
        // registering another.
        assertThat(meters.get("g").gauges()).hasSize(1);
        assertThat(meters.get("g").gauge().value()).isEqualTo(7.0);
    }

    @Test
    void counterIncrementsAddUp() {
        registry.incrementCounterBy("c", 2);
        registry.incrementCounterBy("c", 1.5);
        // Fractional increments are kept: 2 + 1.5 = 3.5.
        assertThat(meters.get("c").counter().count()).isEqualTo(3.5);
    }

    @Test
    void blankNamesAreRefused() {
        assertThatThrownBy(() -> registry.updateGaugeTo(" ", 1)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> registry.incrementCounterBy("", 1)).isInstanceOf(IllegalArgumentException.class);
        // The refused calls left no meter behind.
        assertThat(meters.getMeters()).isEmpty();
    }
}
