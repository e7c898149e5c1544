package cern.nxcals.ds.importer.common.model;

import cern.cmw.datax.ImmutableData;

import java.io.Serializable;
import java.util.Collection;

/**
 * A batch of records ready to be published.
 */
public class BatchDataX extends BatchData<ImmutableData> {
    /**
     * Fixes the element type, so callers need no type argument.
     */
    public BatchDataX(Serializable id, Collection<ImmutableData> data) {
        super(id, data);
    }
}
