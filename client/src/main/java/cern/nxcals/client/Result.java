package cern.nxcals.client;

/**
 * The outcome of a publish operation.
 */
public interface Result {

}
