/*
 * Unchecked exception that only carries a message about a rejected record.
 */
package cern.nxcals.client;

public class IllegalRecordRuntimeException extends RuntimeException {
    public IllegalRecordRuntimeException(String message) {
        super(message);
    }
}
