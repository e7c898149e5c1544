/*
 * Passes variable lookups and registrations directly to the Feign VariableClient. The inherited
 * cache is never used, so each call reaches the service.
 */
package cern.nxcals.service.client.providers;

import cern.nxcals.common.domain.VariableData;
import cern.nxcals.service.client.api.VariableService;
import cern.nxcals.service.client.providers.feign.VariableClient;

import lombok.NonNull;

/**
 * Finds and registers variables; nothing is cached, as variables change under the metadata program.
 */
class VariableProvider extends AbstractProvider<String, String, VariableData, VariableClient>
        implements VariableService {

    VariableProvider(VariableClient httpClient) {
        super(httpClient);
    }

    @Override
    protected VariableData createDataForCache(String systemName, String variableName) {
        return null;
    }

    /**
     * Returns null when the service answers 404.
     */
    @Override
    public VariableData findBySystemNameAndVariableName(@NonNull String systemName, @NonNull String variableName) {
        return getHttpClient().findBySystemNameAndVariableName(systemName, variableName);
    }

    /**
     * The result carries the id the service assigned. Sending a variable again with that id
     * updates it, and this is how a rename works.
     */
    @Override
    public VariableData registerOrUpdateVariableFor(@NonNull VariableData variableData) {
        return getHttpClient().registerOrUpdateVariableFor(variableData);
    }
}
