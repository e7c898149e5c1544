/*
 * Builds VariableData from a sorted set of configs and checks the chain rule the builder enforces:
 * configs must meet end to start with no gap or overlap, and an empty set is refused. The static
 * fixtures and helpers are shared with DomainJacksonRoundTripTest.
 */
package cern.nxcals.common.domain;

import org.junit.jupiter.api.Test;
import java.time.Instant;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import static org.assertj.core.api.Assertions.*;

class VariableDataTest {
    static final SystemData SYSTEM = SystemData.builder().id(1).name("WINCCOA").entityKeyNames(List.of("device"))
            .partitionKeyNames(List.of("class")).timeKeyName("stamp").build();
    /**
     * T1 has a nanosecond part, so serialization tests can detect a loss of precision.
     */
    static final Instant T1 = Instant.parse("2020-01-01T00:00:00.123456789Z");
    static final Instant T2 = Instant.parse("2021-01-01T00:00:00Z");

    static VariableConfigData config(Instant from, Instant to) {
        return VariableConfigData.builder().entityId(7).fieldName("f").validFromStamp(from).validToStamp(to).build();
    }

    static VariableData.VariableDataBuilder variable(VariableConfigData... configs) {
        // The TreeSet orders the configs by their natural order; the test below expects the config
        // starting at T2 first and the open-started one second.
        SortedSet<VariableConfigData> set = new TreeSet<>(List.of(configs));
        return VariableData.builder().variableName("V1").systemData(SYSTEM).configData(set);
    }

    @Test
    void chainOfTwoTouchingConfigsBuilds() {
        // One config ends at T2 and the other starts at T2, so they touch exactly.
        VariableData data = variable(config(T2, null), config(null, T2)).build();
        assertThat(data.getConfigData()).extracting(VariableConfigData::getValidFromStamp).containsExactly(T2, null);
    }

    @Test
    void gapOrOverlapBetweenConfigsIsRejected() {
        // First case: the earlier config ends at T1 but the next starts at T2, leaving a one-year
        // gap. Second case: one starts at T1 while the other ends at T2, so they overlap.
        assertThatThrownBy(() -> variable(config(T2, null), config(null, T1)).build())
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> variable(config(T1, null), config(null, T2)).build())
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void emptyConfigsAreRejected() {
        // With no arguments, variable() yields an empty TreeSet.
        assertThatThrownBy(() -> variable().build()).isInstanceOf(IllegalStateException.class);
    }
}
