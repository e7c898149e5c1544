/*
 * Pairs the schema and partition an entity is recorded with. Jackson builds it through the Lombok
 * builder.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * The partition and schema an entity is recorded with.
 */
@Value
@Builder
@JsonDeserialize(builder = EntityHistoryData.EntityHistoryDataBuilder.class)
public class EntityHistoryData {
    @NonNull
    SchemaData schemaData;
    @NonNull
    PartitionData partitionData;

    /**
     * The annotation tells Jackson the builder's methods carry no "with" prefix.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class EntityHistoryDataBuilder {
    }
}
