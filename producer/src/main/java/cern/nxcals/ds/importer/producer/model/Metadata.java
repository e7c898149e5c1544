/*
 * Holds a logging group's id, its data table name and the stamp it was last checked at. Only these
 * three fields take part in equality and string output, so the nullable flag and any lock cause
 * are ignored there.
 */
package cern.nxcals.ds.importer.producer.model;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * POJO class for representing the metadata of a data logging group
 *
 */
@Data
@EqualsAndHashCode(of = { "groupId", "dataTableName", "lastCheckedUtcStamp" })
@ToString(of = { "groupId", "dataTableName", "lastCheckedUtcStamp" })
public class Metadata {
    private final int groupId;
    @NonNull
    private final String dataTableName;
    @NonNull
    private final Instant lastCheckedUtcStamp;
    private final boolean nullableLastCheckedUtcStamp;
    // This is the only mutable field and is set through the generated setter. It starts as null
    // and is not carried over by checkedAt.
    private Throwable lockedDue;

    public Metadata(int groupId, @NonNull String dataTableName, @NonNull Instant lastCheckedUtcStamp,
            boolean nullableLastCheckedUtcStamp) {
        this.groupId = groupId;
        this.dataTableName = dataTableName;
        this.lastCheckedUtcStamp = lastCheckedUtcStamp;
        this.nullableLastCheckedUtcStamp = nullableLastCheckedUtcStamp;
    }

    // Returns a new instance rather than changing this one. A null stamp fails the constructor's
    // null check.
    public Metadata checkedAt(Instant stamp) {
        return new Metadata(groupId, dataTableName, stamp, nullableLastCheckedUtcStamp);
    }

}
