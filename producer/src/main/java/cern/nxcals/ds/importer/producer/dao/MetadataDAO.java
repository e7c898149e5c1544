/*
 * Declares metadata access for a transfer group: reading the group's metadata, locking metadata or
 * its variables against changes at a given import time, and counting how many are locked.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.Collection;

public interface MetadataDAO {
    Collection<Metadata> getMetadata(int groupId);

    void lockVariablesForChangesIfNeeded(Metadata metadata, Instant importTime);

    Metadata lockMetadata(Metadata metadata, Instant importTime);

    int getLockedMetadata(int groupId);
}
