package cern.nxcals.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * An entity of a system, identified by its key values, with its history newest first.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = EntityData.EntityDataBuilder.class)
public class EntityData {
    long id;
    @NonNull
    SystemData systemData;
    @NonNull
    Map<String, Object> entityKeyValues;
    @NonNull
    List<EntityHistoryData> entityHistoryData;

    public static EntityDataBuilder builder() {
        return new EntityDataBuilder();
    }

    /**
     * A copy builder of the given entity, so that some of its values can be replaced.
     */
    public static EntityDataBuilder builder(EntityData entityData) {
        return entityData.toBuilder();
    }

    /**
     * The newest history entry; throws if the history is empty. JsonIgnore keeps it out of the
     * JSON, where the builder has no property of that name.
     */
    @JsonIgnore
    public EntityHistoryData getFirstEntityHistoryData() {
        return entityHistoryData.get(0);
    }

    /**
     * An empty prefix lets Jackson call the builder methods named after the fields.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class EntityDataBuilder {
        /**
         * Same as entityKeyValues, under another name.
         */
        public EntityDataBuilder withNewEntityKeyValues(Map<String, Object> newEntityKeyValues) {
            return entityKeyValues(newEntityKeyValues);
        }
    }
}
