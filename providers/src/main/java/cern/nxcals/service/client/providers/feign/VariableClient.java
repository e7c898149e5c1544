/*
 * Feign declaration of the variable endpoints, wrapped by VariableProvider.
 */
package cern.nxcals.service.client.providers.feign;

import cern.nxcals.common.domain.VariableData;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

@Headers("Content-Type: application/json")
public interface VariableClient {
    /**
     * Both names go into the query string, and a 404 yields null.
     */
    @RequestLine("GET /variables?systemName={systemName}&variableName={variableName}")
    VariableData findBySystemNameAndVariableName(@Param("systemName") String systemName,
            @Param("variableName") String variableName);

    /**
     * A PUT registers the variable, or updates the one with its id.
     */
    @RequestLine("PUT /variables")
    VariableData registerOrUpdateVariableFor(VariableData variableData);
}
