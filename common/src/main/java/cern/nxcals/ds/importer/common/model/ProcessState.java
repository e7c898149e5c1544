/*
 * The states a process can be in: running, scheduled or stopped.
 */
package cern.nxcals.ds.importer.common.model;

public enum ProcessState {
    RUNNING,
    SCHEDULED,
    STOPPED
}
