/*
 * Unchecked exception raised when a hierarchy node cannot be registered, for example when its
 * parent node path is not found.
 */
package cern.nxcals.ds.importer.metadata.hierarchy.exception;

public class HierarchyRegistrationException extends RuntimeException {

	private static final long serialVersionUID = -401585455951210418L;

	public HierarchyRegistrationException(String msg) {
		super(msg);
	}

	public HierarchyRegistrationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
