/*
 * Holds an HBase namespace, its table names and HDFS paths as an immutable value. It is built
 * either through the Lombok builder or by Jackson through the annotated constructor, and both
 * routes pass through that one constructor.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Singular;
import lombok.ToString;
import lombok.Value;

import java.net.URI;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@Value
@Builder(builderClassName = "Builder")
@EqualsAndHashCode
@ToString
public class ResourceDataImpl implements ResourceData {

    private static final String HBASE_NAMESPACE_DEFAULT = "default";

    String hbaseNamespace;
    @Singular
    Set<URI> hdfsPaths;
    @Singular
    Set<String> hbaseTableNames;

    ResourceDataImpl(@JsonProperty("hbaseNamespace") String hbaseNamespace,
            @JsonProperty("hdfsPaths") Set<URI> hdfsPaths,
            @JsonProperty("hbaseTableNames") Set<String> hbaseTableNames) {
        // A null set throws NullPointerException here, as when JSON lacks the field; the @Singular
        // builder passes an empty set when no elements were added.
        this.hdfsPaths = Collections.unmodifiableSet(Objects.requireNonNull(hdfsPaths));
        // A null or blank namespace becomes "default", so "  " is stored as "default".
        this.hbaseNamespace = StringUtils.defaultIfBlank(hbaseNamespace, HBASE_NAMESPACE_DEFAULT);
        this.hbaseTableNames = Collections.unmodifiableSet(Objects.requireNonNull(hbaseTableNames));
    }

    public static ResourceDataImpl.Builder builder() {
        return new ResourceDataImpl.Builder();
    }

}
