/*
 * Holds a schema's id and JSON text. The sink parses the text once per distinct string, and the
 * tests decode values with it. Jackson builds it through the builder.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * A registered Avro record schema, as JSON text.
 */
@Value
@Builder
@JsonDeserialize(builder = SchemaData.SchemaDataBuilder.class)
public class SchemaData {
    long id;
    @NonNull
    String schemaJson;

    @JsonPOJOBuilder(withPrefix = "")
    public static class SchemaDataBuilder {
    }
}
