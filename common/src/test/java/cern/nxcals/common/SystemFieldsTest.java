/*
 * Checks that SystemFields accepts its own field names and rejects a user name and null, and that
 * the list of all names includes the timestamp field.
 */
package cern.nxcals.common;

import org.junit.jupiter.api.Test;
import static org.assertj.core.api.Assertions.*;

class SystemFieldsTest {
    @Test
    void recognisesSystemFieldsOnly() {
        assertThat(SystemFields.isFieldName("__sys_nxcals_entity_id__")).isTrue();
        assertThat(SystemFields.isFieldName("myUserField")).isFalse();
        assertThat(SystemFields.isFieldName(null)).isFalse();
    }

    @Test
    void allSystemFieldNamesContainsTimestamp() {
        // hasSize ties the list to the constants, so a missing or repeated name fails.
        assertThat(SystemFields.getAllSystemFieldNames()).contains("__sys_nxcals_timestamp__")
                .hasSize(SystemFields.values().length);
    }
}
