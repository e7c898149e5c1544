package cern.nxcals.ds.importer.common.model;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

/**
 * A batch of data with the id its publication result is matched by.
 */
@Data
public class BatchData<T> {
    /**
     * Lombok's equals compares both the id and the data.
     */
    private final Serializable id;
    private final Collection<T> data;
}
