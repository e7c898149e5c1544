package cern.nxcals.ds.importer.producer.listener;

import java.time.Instant;

/**
 * Listens to the state changes of the data transfer jobs.
 */
public interface DataProducerListener {
    /**
     * A run of the job has started.
     */
    void onProcessingStart(ProcessInfo processInfo);

    /**
     * A run of the job has finished.
     */
    void onProcessingFinish(ProcessInfo processInfo);

    /**
     * The job is stopped.
     */
    void onShutdown(ProcessInfo processInfo);

    /**
     * The job's first run is scheduled at the given time.
     */
    void onInitialProcessingScheduled(ProcessInfo processInfo, Instant at);
}
