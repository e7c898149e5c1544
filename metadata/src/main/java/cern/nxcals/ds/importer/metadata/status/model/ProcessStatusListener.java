package cern.nxcals.ds.importer.metadata.status.model;

/**
 * Listens to the process status change events and updates appropriate process status record in the metadata model.
 */
public interface ProcessStatusListener {
	/**
	 * Sets the process status to RUNNING
	 */
	void onProcessingStart();

	/**
	 * Sets the process status to SCHEDULED
	 */
	void onProcessingFinish();

	/**
	 * Sets the process status to STOPPED
	 */
	void onShutdown();
}
