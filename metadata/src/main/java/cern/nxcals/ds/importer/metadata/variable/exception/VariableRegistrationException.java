/*
 * Unchecked exception that VariableRegistrationService.registerVariable throws when no entity
 * keyed by the variable's name exists in the configured system.
 */
package cern.nxcals.ds.importer.metadata.variable.exception;

public class VariableRegistrationException extends RuntimeException {

    private static final long serialVersionUID = -8120073749029432330L;

    public VariableRegistrationException(String msg) {
        super(msg);
    }

    public VariableRegistrationException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
