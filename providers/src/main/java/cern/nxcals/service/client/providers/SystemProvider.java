/*
 * Answers system lookups by name or by id from two separate in-memory caches, each filling a
 * missing entry with one call to the matching HTTP client method and reusing it afterwards.
 */
package cern.nxcals.service.client.providers;

import cern.nxcals.common.domain.SystemData;
import cern.nxcals.service.client.api.internal.InternalSystemService;
import cern.nxcals.service.client.providers.feign.SystemClient;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import lombok.NonNull;

/**
 * Looks up systems on request and caches the results by name and by id.
 */
class SystemProvider extends AbstractProvider<String, String, SystemData, SystemClient>
        implements InternalSystemService {

    /**
     * No size limit or expiry is set, so a loaded system stays cached for the provider's lifetime.
     */
    private final LoadingCache<String, SystemData> cacheByName;
    private final LoadingCache<Long, SystemData> cacheById;

    SystemProvider(SystemClient httpClient) {
        super(httpClient);
        cacheByName = Caffeine.newBuilder().build(httpClient::findByName);
        cacheById = Caffeine.newBuilder().build(httpClient::findById);
    }

    @Override
    protected SystemData createDataForCache(String system, String value) {
        return null;
    }

    @Override
    public SystemData findByName(@NonNull String name) {
        // Lombok rejects a null name with a NullPointerException before the cache is consulted.
        return cacheByName.get(name);
    }

    @Override
    public SystemData findById(long systemId) {
        return cacheById.get(systemId);
    }
}
