/*
 * Feign declaration of the hierarchy endpoints, wrapped by HierarchyProvider.
 */
package cern.nxcals.service.client.providers.feign;

import cern.nxcals.common.domain.HierarchyData;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

@Headers("Content-Type: application/json")
public interface HierarchyClient {
    /**
     * The node path goes into the query string.
     */
    @RequestLine("GET /hierarchies?nodePath={nodePath}")
    HierarchyData findWithNodePath(@Param("nodePath") String nodePath);

    @RequestLine("PUT /hierarchies")
    HierarchyData registerOrUpdate(HierarchyData hierarchyData);
}
