/*
 * Subtype of the illegal-record exception, so handlers that catch the parent also catch this one.
 */
package cern.nxcals.client;

public class RecordTooBigRuntimeException extends IllegalRecordRuntimeException {
    public RecordTooBigRuntimeException(String message) {
        super(message);
    }
}
