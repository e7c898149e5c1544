/*
 * Outcome of applying one VariableChange at a given time. A null or empty errorMsg means success,
 * and both derived getters branch on that same test.
 */
package cern.nxcals.ds.importer.metadata.variable.model;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;

import java.sql.Timestamp;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang.StringUtils;

/**
 * A container class that represents the result of single variable update command.
 */
@Data
@Builder
public class VariableUpdate {
    private final VariableChange change;
    private final String errorMsg;
    private final Timestamp at;

    /**
     * Returns the name of VariableChangeStatus DONE or ERROR; StringUtils.isEmpty treats null and
     * an empty string alike as no error.
     */
    public String getStatus() {
        return StringUtils.isEmpty(errorMsg) ?
                VariableChangeStatus.DONE.name() :
                VariableChangeStatus.ERROR.name();
    }

    /**
     * Reports newName on success and oldName when errorMsg is set, e.g. errorMsg "x" yields the
     * old name.
     */
    public String getVariableName() {
        return StringUtils.isEmpty(errorMsg) ?
                change.getNewName() :
                change.getOldName();
    }

    VariableUpdate(VariableChange change, String errorMsg, Timestamp at) {
        this.change = change;
        this.errorMsg = errorMsg;
        this.at = at;
    }
}
