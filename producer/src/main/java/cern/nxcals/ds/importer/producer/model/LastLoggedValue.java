package cern.nxcals.ds.importer.producer.model;

import java.sql.Timestamp;

import lombok.Data;

/**
 * The last value published for a variable, and the stamp up to which the variable is checked.
 */
@Data
public class LastLoggedValue {
    private final long variableId;
    private final VariableValue value;
    /**
     * The only mutable field; it is part of equality and is set after construction.
     */
    private Timestamp lastCheckedStamp;

    /**
     * Requires a non-null value, and converts its instant to a SQL stamp.
     */
    public Timestamp getLastLoggedStamp() {
        return Timestamp.from(value.getStamp());
    }
}
