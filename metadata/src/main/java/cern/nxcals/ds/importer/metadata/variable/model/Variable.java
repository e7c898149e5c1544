package cern.nxcals.ds.importer.metadata.variable.model;

import cern.nxcals.ds.importer.common.model.VariableStatus;

import lombok.Builder;
import lombok.Data;

/**
 * A variable of meta_variables to register with the service; its status turns REGISTERED_VARIABLE once done.
 */
@Data
@Builder
public class Variable {
    private long id;
    private String name;
    private String owner;
    private String unit;
    private String description;
    private String source;
    private VariableStatus status;
}
