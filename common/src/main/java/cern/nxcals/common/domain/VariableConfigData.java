package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.MoreObjects;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.time.Instant;
import java.util.Comparator;

/**
 * Configuration that maps a field of an entity to a variable for a validity period.
 *
 */
@ToString
@EqualsAndHashCode
@Getter
@Builder(toBuilder = true)
@JsonDeserialize(builder = VariableConfigData.VariableConfigDataBuilder.class)
public class VariableConfigData implements Comparable<VariableConfigData> {

    private final Long id;
    private final long entityId;
    private final String fieldName;
    private final Instant validFromStamp;
    private final Instant validToStamp;

    /**
     * Sorts by validFromStamp descending, so the latest config comes first. A null start counts as
     * EPOCH and sorts last, and equal starts compare as 0 even when equals is false.
     */
    @Override
    public int compareTo(VariableConfigData o) {
        //Latest VariableConfigData is the first!
        return Comparator.<Instant>reverseOrder()
                .compare(MoreObjects.firstNonNull(this.validFromStamp, Instant.EPOCH),
                        MoreObjects.firstNonNull(o.getValidFromStamp(), Instant.EPOCH));
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class VariableConfigDataBuilder {
        //the id can only be set from an existing object via toBuilder()
        private VariableConfigDataBuilder id(Long id) {
            // Private, so callers cannot set the id directly; Lombok's toBuilder still copies it
            // from an existing object.
            this.id = id;
            return this;
        }
    }
}
