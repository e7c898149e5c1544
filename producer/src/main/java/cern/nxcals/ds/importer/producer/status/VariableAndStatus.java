package cern.nxcals.ds.importer.producer.status;

import lombok.Value;

/**
 * A variable's new status.
 */
@Value
public class VariableAndStatus {
    /**
     * The status is kept as an enum name, e.g. REGISTERED_ENTITY, so equal pairs collapse in sets.
     */
    long variableId;
    String status;
}
