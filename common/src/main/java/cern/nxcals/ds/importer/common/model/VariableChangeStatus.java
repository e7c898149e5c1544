/*
 * The status values of a variable change: new, locked, done or error.
 */
package cern.nxcals.ds.importer.common.model;

public enum VariableChangeStatus {
    NEW,
    LOCKED,
    DONE,
    ERROR
}
