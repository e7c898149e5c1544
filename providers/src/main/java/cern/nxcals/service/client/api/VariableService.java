package cern.nxcals.service.client.api;

import cern.nxcals.common.domain.VariableData;

/**
 * VariableProvider caches nothing, so the next find sees a rename and the old name gives null.
 */
public interface VariableService {
    /**
     * @return the variable with this name in the named system, or null if there is none
     */
    VariableData findBySystemNameAndVariableName(String systemName, String variableName);

    /**
     * Registers a new variable, or updates the one with the same id.
     *
     * @return the variable as stored
     */
    VariableData registerOrUpdateVariableFor(VariableData variableData);
}
