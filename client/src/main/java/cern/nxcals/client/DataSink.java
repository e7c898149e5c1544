/*
 * Closeable destination that takes record data and reports each send's outcome through a callback.
 */
package cern.nxcals.client;

import java.io.Closeable;

interface DataSink<D extends RecordData, C extends Callback> extends Closeable {
    void send(D recordData, C callback);
}
