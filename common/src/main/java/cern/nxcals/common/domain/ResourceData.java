package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.net.URI;
import java.util.Set;

/**
 * Interface representing a set of resources: an HBase namespace with its table names and HDFS paths
 *
 */
@JsonDeserialize(as = ResourceDataImpl.class)
public interface ResourceData {

    String getHbaseNamespace();
    /**
     * ResourceDataImpl makes both sets unmodifiable and rejects null for them.
     */
    Set<URI> getHdfsPaths();
    Set<String> getHbaseTableNames();

}
