/*
 * Counts inconsistent metadata rows through the consistency DAO, publishes the count to the stats
 * collector's gauge and returns it to the caller.
 */
package cern.nxcals.ds.importer.metadata.consistency;

import cern.nxcals.ds.importer.metadata.dao.MetadataConsistencyDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetadataConsistencyChecker {

    private final MetadataConsistencyDAO metadataDAO;
    private final MetadataStatsCollector statsCollector;

    @Autowired
    public MetadataConsistencyChecker(MetadataConsistencyDAO metadataDAO, MetadataStatsCollector statsCollector) {
        this.metadataDAO = metadataDAO;
        this.statsCollector = statsCollector;
    }

    /**
     * Each call overwrites the gauge with the latest count, so a result of 0 resets it after an
     * earlier nonzero count.
     */
    public int check() {
        int inconsistencies = metadataDAO.getInconsistentMetadata();
        statsCollector.inconsistentMetadata(inconsistencies);
        return inconsistencies;
    }
}
