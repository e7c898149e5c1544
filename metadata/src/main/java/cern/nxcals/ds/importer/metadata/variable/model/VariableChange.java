/*
 * Immutable record of one variable change: changeVariable looks up the entity and variable by
 * newName, renames from oldName, and renameVariable also applies the unit and description.
 */
package cern.nxcals.ds.importer.metadata.variable.model;

import lombok.Builder;
import lombok.Data;

/**
 * An object representing a variable change.
 */
@Data
@Builder
public class VariableChange {
    private final long changeId;
    private final String oldName;
    private final String newName;
    private final String unit;
    private final String description;

    VariableChange(long changeId, String oldName, String newName, String unit, String description) {
        this.changeId = changeId;
        this.oldName = oldName;
        this.newName = newName;
        this.unit = unit;
        this.description = description;
    }
}
