package cern.nxcals.ds.importer.common;

import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import java.util.concurrent.CompletableFuture;

/**
 * Publishes a batch to NXCALS; the future completes once the whole batch is published or has failed.
 */
public interface NxcalsPublisher<T> {
    /**
     * Interruption may be thrown before any future is returned.
     */
    CompletableFuture<BatchPublicationResult> send(T batch) throws InterruptedException;
}
