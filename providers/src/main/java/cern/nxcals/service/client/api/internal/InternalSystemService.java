package cern.nxcals.service.client.api.internal;

import cern.nxcals.common.domain.SystemData;
import cern.nxcals.service.client.api.SystemService;

/**
 * createSystemService returns this wider type, so callers can also look systems up by id.
 */
public interface InternalSystemService extends SystemService {
    /**
     * @return the system with this id, or null if there is none
     */
    SystemData findById(long systemId);
}
