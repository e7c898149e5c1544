/*
 * Loads and saves the metadata process status row for the current host.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.status.model.ProcessStatus;

public interface MetadataProcessStatusDAO {

    ProcessStatus getProcessStatus();

    void updateProcessStatus(ProcessStatus status);

}
