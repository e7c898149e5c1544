/*
 * Reads ResourceData from JSON and checks that paths become URIs, table names are kept, and a
 * blank or missing hbaseNamespace reads back as "default".
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import java.net.URI;
import static org.assertj.core.api.Assertions.*;

class ResourceDataImplTest {
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void readsSetsAndDefaultsBlankNamespace() throws Exception {
        // A namespace of only spaces counts as blank, just like a missing one.
        ResourceData blank = mapper.readValue(
                "{\"hbaseNamespace\":\"  \",\"hdfsPaths\":[\"/a\",\"/b\"],\"hbaseTableNames\":[\"t1\"]}",
                ResourceData.class);
        assertThat(blank.getHbaseNamespace()).isEqualTo("default");
        // The order is not checked, because the paths are read into a set.
        assertThat(blank.getHdfsPaths()).containsExactlyInAnyOrder(URI.create("/a"), URI.create("/b"));
        assertThat(blank.getHbaseTableNames()).containsExactly("t1");
        // Without the hbaseNamespace key, the same default applies.
        ResourceData missing = mapper.readValue("{\"hdfsPaths\":[],\"hbaseTableNames\":[]}", ResourceData.class);
        assertThat(missing.getHbaseNamespace()).isEqualTo("default");
    }
}
