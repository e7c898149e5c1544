package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl.PublicationStatus;

import java.time.Instant;
import java.util.Collection;

/**
 * Keeps the published batches of each metadata until their results are stored.
 */
public interface PublicationStatusManager {

    /**
     * Records one more published batch under its metadata.
     */
    void addPublishedBatch(Metadata metadata, BatchDAO.Batch batch);

    /**
     * The status of the metadata's published batches that end at or before the given stamp.
     */
    PublicationStatus getPublicationStatus(Metadata metadata, Instant until);

    /**
     * Drops the given batches, typically once their status is stored.
     */
    void removePublishedBatches(Metadata metadata, Collection<BatchInfo> batches);

    /**
     * Forgets every published batch of the metadata.
     */
    void remove(Metadata metadata);
}
