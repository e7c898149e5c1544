/*
 * Feign declaration of the entity endpoints, which EntityProvider adapts to EntityService.
 */
package cern.nxcals.service.client.providers.feign;

import cern.nxcals.common.domain.EntityData;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.List;
import java.util.Map;

@Headers("Content-Type: application/json")
public interface EntityClient {
    /**
     * The key values are sent in the POST body, and a 404 makes the call return null.
     */
    @RequestLine("POST /entities/search?systemId={systemId}")
    EntityData findBySystemIdAndKeyValues(@Param("systemId") long systemId, Map<String, Object> keyValues);

    /**
     * The whole list goes in one PUT, and the stored entities come back.
     */
    @RequestLine("PUT /entities")
    List<EntityData> updateEntities(List<EntityData> entities);

    /**
     * @param request {"entityKeyValues": {..}, "partitionKeyValues": {..}, "recordSchema": "schema JSON text"}
     */
    @RequestLine("POST /entities/findOrCreate?systemId={systemId}&timestamp={timestamp}")
    EntityData findOrCreateEntityFor(@Param("systemId") long systemId, @Param("timestamp") long timestamp,
            Map<String, Object> request);
}
