package cern.nxcals.service.client.api;

import cern.nxcals.common.domain.HierarchyData;

/**
 * HierarchyProvider caches nothing here, so each call is one request to the service.
 */
public interface HierarchyService {
    /**
     * @return the hierarchy node with this path, or null if there is none
     */
    HierarchyData findWithNodePath(String nodePath);

    /**
     * Registers the node, or replaces the one with the same path, together with its variables.
     *
     * @return the node as stored
     */
    HierarchyData registerOrUpdate(HierarchyData hierarchyData);
}
