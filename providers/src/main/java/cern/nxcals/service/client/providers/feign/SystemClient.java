/*
 * Feign declaration of the two system lookups, by name and by numeric id.
 */
package cern.nxcals.service.client.providers.feign;

import cern.nxcals.common.domain.SystemData;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

@Headers("Content-Type: application/json")
public interface SystemClient {
    @RequestLine("GET /systems?name={name}")
    SystemData findByName(@Param("name") String name);

    /**
     * The id is placed in the request path.
     */
    @RequestLine("GET /systems/{id}")
    SystemData findById(@Param("id") long id);
}
