package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * A system with the names of the record fields that make up its entity keys, partition keys and time key.
 */
@Value
@Builder
@JsonDeserialize(builder = SystemData.SystemDataBuilder.class)
public class SystemData {
    long id;
    @NonNull
    String name;
    /**
     * This order is kept in the entity and partition key maps the encoder builds.
     */
    @NonNull
    List<String> entityKeyNames;
    @NonNull
    List<String> partitionKeyNames;
    /**
     * Must name an INT64 record field, as the encoder requires.
     */
    @NonNull
    String timeKeyName;

    @JsonPOJOBuilder(withPrefix = "")
    public static class SystemDataBuilder {
    }
}
