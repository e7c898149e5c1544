package cern.nxcals.ds.importer.consumer;

import java.io.Serializable;

import lombok.Data;

/**
 * One datum of a batch, with the id of the batch it belongs to.
 */
@Data
public class BatchRecord<T> {
    /**
     * The publisher uses this id to find the batch's counter and task when the record finishes.
     */
    private final Serializable batchId;
    private final T data;
}
