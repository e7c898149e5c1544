/*
 * Forwards lookups and registrations of hierarchy nodes straight to the Feign HierarchyClient. The
 * inherited cache is never filled, so every call is an HTTP request.
 */
package cern.nxcals.service.client.providers;

import cern.nxcals.common.domain.HierarchyData;
import cern.nxcals.service.client.api.HierarchyService;
import cern.nxcals.service.client.providers.feign.HierarchyClient;

import lombok.NonNull;

/**
 * Finds and registers hierarchy nodes; nothing is cached.
 */
class HierarchyProvider extends AbstractProvider<String, String, HierarchyData, HierarchyClient>
        implements HierarchyService {

    HierarchyProvider(HierarchyClient httpClient) {
        super(httpClient);
    }

    @Override
    protected HierarchyData createDataForCache(String nodePath, String value) {
        return null;
    }

    /**
     * Returns null when the service answers 404, because of the dismiss404 setting in the factory.
     */
    @Override
    public HierarchyData findWithNodePath(@NonNull String nodePath) {
        return getHttpClient().findWithNodePath(nodePath);
    }

    /**
     * The stored node comes back from the service, including its node path.
     */
    @Override
    public HierarchyData registerOrUpdate(@NonNull HierarchyData hierarchyData) {
        return getHttpClient().registerOrUpdate(hierarchyData);
    }
}
