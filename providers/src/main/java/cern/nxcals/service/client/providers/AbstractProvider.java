package cern.nxcals.service.client.providers;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;

/**
 * A provider of data of type V over the http client C, with a cache of V by key K that
 * {@link #createDataForCache(Object, Object)} fills on a miss (null results are not cached).
 */
abstract class AbstractProvider<K, P, V, C> {
    @Getter(AccessLevel.PROTECTED)
    private final C httpClient;
    /**
     * There is no size limit or expiry; only invalidateCache removes entries.
     */
    private final Cache<K, V> cache = Caffeine.newBuilder().build();

    AbstractProvider(@NonNull C httpClient) {
        this.httpClient = httpClient;
    }

    protected abstract V createDataForCache(K key, P param);

    protected V getDataFromCache(K key, P param) {
        // The param is not part of the key, so a hit returns the value built with the param of the
        // first call.
        return cache.get(key, k -> createDataForCache(k, param));
    }

    protected void invalidateCache() {
        cache.invalidateAll();
    }
}
