/*
 * Reports how many variables are in an inconsistent metadata state.
 */
package cern.nxcals.ds.importer.metadata.dao;

public interface MetadataConsistencyDAO {

    int getInconsistentMetadata();
}
