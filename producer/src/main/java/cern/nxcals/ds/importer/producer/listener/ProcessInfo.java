package cern.nxcals.ds.importer.producer.listener;

import lombok.Value;

/**
 * Identifies one data transfer job: the producer instance and the data transfer group it runs for.
 */
@Value
public class ProcessInfo {
    /**
     * Value equality lets listener calls be matched by instance and group.
     */
    int instanceId;
    int groupId;
}
