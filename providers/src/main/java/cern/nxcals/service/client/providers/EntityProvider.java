package cern.nxcals.service.client.providers;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.service.client.api.EntityService;
import cern.nxcals.service.client.providers.feign.EntityClient;

import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.Value;

/**
 * Finds, creates and renames entities. Found-or-created entities are cached by system, key values, partition key
 * values and schema, so a record with a new partition or schema still reaches the service.
 */
class EntityProvider extends AbstractProvider<EntityProvider.Key, Long, EntityData, EntityClient>
        implements EntityService {

    EntityProvider(EntityClient httpClient) {
        super(httpClient);
    }

    @Override
    protected EntityData createDataForCache(Key key, Long timestamp) {
        return getHttpClient().findOrCreateEntityFor(key.systemId, timestamp, Map.of(
                "entityKeyValues", key.entityKeyValues,
                "partitionKeyValues", key.partitionKeyValues,
                "recordSchema", key.recordSchema));
    }

    @Override
    public EntityData findBySystemIdAndKeyValues(long systemId, @NonNull Map<String, Object> keyValues) {
        // This is not cached, so a lookup after updateEntities sees the new key values at once.
        return getHttpClient().findBySystemIdAndKeyValues(systemId, keyValues);
    }

    @Override
    public List<EntityData> updateEntities(@NonNull List<EntityData> entities) {
        // Cached entities may carry the old key values.
        invalidateCache();
        return getHttpClient().updateEntities(entities);
    }

    @Override
    public EntityData findOrCreateEntityFor(long systemId, @NonNull Map<String, Object> entityKeyValues,
            @NonNull Map<String, Object> partitionKeyValues, @NonNull String recordSchema, long timestamp) {
        // The timestamp is not part of the key, so later records with the same entity, partition
        // and schema get the first answer without a request.
        return getDataFromCache(new Key(systemId, entityKeyValues, partitionKeyValues, recordSchema), timestamp);
    }

    @Value
    static class Key {
        long systemId;
        Map<String, Object> entityKeyValues;
        Map<String, Object> partitionKeyValues;
        String recordSchema;
    }
}
