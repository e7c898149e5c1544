package cern.nxcals.service.client.api;

import cern.nxcals.common.domain.EntityData;

import java.util.List;
import java.util.Map;

/**
 * EntityProvider caches findOrCreateEntityFor answers but not findBySystemIdAndKeyValues. It also
 * drops its cache on updateEntities, because cached entities still hold the old key values.
 */
public interface EntityService {
    /**
     * @return the entity of the system with exactly these key values, or null if there is none
     */
    EntityData findBySystemIdAndKeyValues(long systemId, Map<String, Object> keyValues);

    /**
     * Replaces the key values of the given entities, found by their ids.
     *
     * @return the entities as stored
     */
    List<EntityData> updateEntities(List<EntityData> entities);

    /**
     * Finds the entity with these key values, creating it, its partition and its schema on first use. The first
     * history entry of the result holds the partition of the partition key values and the record schema.
     *
     * @param recordSchema the Avro schema of the record, as JSON text
     * @param timestamp    the time of the record, in nanoseconds
     */
    EntityData findOrCreateEntityFor(long systemId, Map<String, Object> entityKeyValues,
            Map<String, Object> partitionKeyValues, String recordSchema, long timestamp);
}
