/*
 * Bundles a record's payload and timestamp with the entity it belongs to. The accessors read the
 * system, entity, partition and schema identifiers from that entity, taking partition and schema
 * from its first history entry.
 */
package cern.nxcals.client;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.common.domain.EntityData;
import cern.nxcals.common.domain.SchemaData;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
class RecordData {
    /**
     * Lombok's NonNull makes the generated constructor throw on a null entity or null data.
     */
    @NonNull
    private final EntityData entityData;

    @NonNull
    @Getter
    private final ImmutableData data;

    @Getter
    private final long timestamp;

    /**
     * Assumes the entity has a first history entry; getSchemaId also goes through here.
     */
    SchemaData getSchemaData() {
        return entityData.getFirstEntityHistoryData().getSchemaData();
    }

    long getSystemId() {
        return entityData.getSystemData().getId();
    }

    long getEntityId() {
        return entityData.getId();
    }

    long getPartitionId() {
        return entityData.getFirstEntityHistoryData().getPartitionData().getId();
    }

    long getSchemaId() {
        return getSchemaData().getId();
    }

    Map<String, Object> getEntityKeyValues() {
        return entityData.getEntityKeyValues();
    }

}
