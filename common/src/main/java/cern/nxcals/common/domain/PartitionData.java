/*
 * Holds only a partition's id. The tests compare it with the partition id in the record key, and
 * Jackson builds it through the unprefixed builder.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

/**
 * A registered partition of a system.
 */
@Value
@Builder
@JsonDeserialize(builder = PartitionData.PartitionDataBuilder.class)
public class PartitionData {
    long id;

    @JsonPOJOBuilder(withPrefix = "")
    public static class PartitionDataBuilder {
    }
}
