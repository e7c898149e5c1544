/*
 * Lists the reserved field names that the system adds to records, with each constant holding its
 * literal name. A static set of those names is built once, when the enum loads, so that checking
 * whether a name is reserved takes one set lookup.
 */
package cern.nxcals.common;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Contains names of the system fields that are created automatically by the Data Importer or Data Extractor on avro
 * schemas.
 *
 */
@SuppressWarnings({ "squid:CommentedOutCodeLine", "squid:S1192" })
public enum SystemFields {

    @SuppressWarnings("squid:S881")
    //@formatter:off
    NXC_SYSTEM_ID("__sys_nxcals_system_id__"),
    NXC_PARTITION_ID("__sys_nxcals_partition_id__"),
    NXC_ENTITY_ID("__sys_nxcals_entity_id__"),
    NXC_SCHEMA_ID("__sys_nxcals_schema_id__"),
    NXC_TIMESTAMP("__sys_nxcals_timestamp__"),
    NXC_KAFKA_KEY_TIMESTAMP("timestamp"),
    NXC_EXTR_VARIABLE_NAME("nxcals_variable_name"),
    NXC_EXTR_TIMESTAMP("nxcals_timestamp"),
    NXC_EXTR_VALUE("nxcals_value"),
    NXC_EXTR_ENTITY_ID("nxcals_entity_id");

    //@formatter:on

    private static final Set<String> SYSTEM_FIELD_NAMES = Arrays.stream(values()).map(SystemFields::getValue)
            .collect(Collectors.toSet());

    private final String value;

    SystemFields(String newValue) {
        this.value = newValue;
    }

    public String getValue() {
        return value;
    }

    // Returns the same shared set on every call, not a copy; it holds all ten names, since no two
    // constants share a name.
    public static Set<String> getAllSystemFieldNames() {
        return SYSTEM_FIELD_NAMES;
    }

    // Matching is exact and case-sensitive: "timestamp" matches, but "Timestamp" does not. A null
    // name gives false and never reaches the set.
    public static boolean isFieldName(String fieldName) {
        if (fieldName == null) {
            return false;
        } else {
            return SYSTEM_FIELD_NAMES.contains(fieldName);
        }
    }
}
