package cern.nxcals.service.client.api;

import cern.nxcals.common.domain.SystemData;

/**
 * Repeated lookups make no new request, as ServiceClientFactoryTest checks.
 */
public interface SystemService {
    /**
     * @return the system with this name, or null if there is none
     */
    SystemData findByName(String name);
}
