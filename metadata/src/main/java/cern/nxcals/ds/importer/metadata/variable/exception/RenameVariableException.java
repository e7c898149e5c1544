package cern.nxcals.ds.importer.metadata.variable.exception;

/**
 * The exception if any problem occurred while renaming the variable.
 */
public class RenameVariableException extends RuntimeException {

    /**
     * Fixed serial id keeps serialized instances compatible while the class shape stays the same.
     */
    private static final long serialVersionUID = 5898647166487330602L;

    /**
     * Generate the exception with given message
     *
     * @param msg error message
     */
    public RenameVariableException(String msg) {
        super(msg);
    }

}
