/*
 * Checks that domain objects survive a Jackson round trip: each test writes an object to a JSON
 * string, reads it back into its class and compares the copy with the source. The fixtures SYSTEM,
 * T1, T2, config and variable come from VariableDataTest through the static import.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import org.junit.jupiter.api.Test;
import java.util.List;
import java.util.Map;
import java.util.Set;
import static cern.nxcals.common.domain.VariableDataTest.*;
import static org.assertj.core.api.Assertions.*;

class DomainJacksonRoundTripTest {
    /**
     * JavaTimeModule is needed because VariableData and its configs carry Instant values, which a
     * plain ObjectMapper cannot write or read.
     */
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());
    /**
     * The two configs touch at T2, a chain that VariableDataTest shows is accepted. T1 has
     * nanoseconds, so the comparison also catches any loss of precision in the creation time.
     */
    private final VariableData v1 = variable(config(T2, null), config(null, T2)).description("d").unit("A")
            .creationTime(T1).hierarchyNames(Set.of("/a")).build();

    /**
     * Serializes to a String and deserializes into the requested type, which yields a separate
     * instance built only from the JSON.
     */
    private <T> T roundTrip(Object v, Class<T> type) throws Exception {
        return mapper.readValue(mapper.writeValueAsString(v), type);
    }

    @Test
    void variableDataRoundTrips() throws Exception {
        v1.setId(42L);
        // Recursive comparison checks the copy field by field, including the id set just above,
        // instead of relying on equals.
        assertThat(roundTrip(v1, VariableData.class)).usingRecursiveComparison().isEqualTo(v1);
    }

    @Test
    void entityDataRoundTrips() throws Exception {
        EntityHistoryData history = EntityHistoryData.builder().partitionData(PartitionData.builder().id(3).build())
                .schemaData(SchemaData.builder().id(4).schemaJson("{\"type\":\"long\"}").build()).build();
        EntityData entity = EntityData.builder().id(9).systemData(SYSTEM)
                .entityKeyValues(Map.of("device", "dev1")).entityHistoryData(List.of(history)).build();
        // Here the check relies on EntityData's own equals, including the nested history,
        // partition and schema.
        assertThat(roundTrip(entity, EntityData.class)).isEqualTo(entity);
    }

    @Test
    void hierarchyPathsAndVariablesRoundTrip() throws Exception {
        HierarchyData a = HierarchyData.builder().hierarchyName("a").parent(HierarchyData.ROOT).build();
        HierarchyData b = HierarchyData.builder().hierarchyName("b").parent(a).description("x").build();
        // A node path is the parent's path plus the name: under ROOT "a" gives "/a", and under
        // that "b" gives "/a/b".
        assertThat(a.getNodePath()).isEqualTo("/a");
        assertThat(b.getNodePath()).isEqualTo("/a/b");
        b.addVariable(v1);
        HierarchyData read = roundTrip(b, HierarchyData.class);
        assertThat(read).usingRecursiveComparison().isEqualTo(b);
        // The linked variable must come back whole inside the hierarchy, not only as a reference.
        assertThat(read.getVariables()).singleElement().usingRecursiveComparison().isEqualTo(v1);
    }
}
