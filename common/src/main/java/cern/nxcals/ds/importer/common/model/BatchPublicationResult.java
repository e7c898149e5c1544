package cern.nxcals.ds.importer.common.model;

import java.io.Serializable;

import lombok.Data;

/**
 * The outcome of a batch publication: a null cause means success.
 */
@Data
public class BatchPublicationResult {
    private final Serializable batchId;
    /**
     * Null on success; otherwise the failure of the batch.
     */
    private final Throwable cause;
}
