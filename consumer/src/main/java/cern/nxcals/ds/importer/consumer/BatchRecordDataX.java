/*
 * Fixes BatchRecord's datum type to ImmutableData, so BatchRecordDataX::new can serve as a Channel
 * record factory.
 */
package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.ImmutableData;

import java.io.Serializable;

public class BatchRecordDataX extends BatchRecord<ImmutableData> {
    public BatchRecordDataX(Serializable batchId, ImmutableData data) {
        super(batchId, data);
    }
}
