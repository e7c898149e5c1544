/*
 * Unchecked exception raised when a variable cannot be attached to a hierarchy because the target
 * node or the variable was not found.
 */
package cern.nxcals.ds.importer.metadata.hierarchy.exception;

public class HierarchyVariableRegistrationException extends RuntimeException {

	private static final long serialVersionUID = -8211088542312800684L;

	public HierarchyVariableRegistrationException(String msg) {
		super(msg);
	}

	public HierarchyVariableRegistrationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
