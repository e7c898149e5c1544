package cern.nxcals.client;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * The interface implemented by publishers. It provides methods to send records synchronously and/or asynchronously. The
 * {@link #close()} method allows to release any resources associated.
 *
 * @param <V> The type of the generic data that can be transformed to a data record using some custom implementation
 * methods.
 */
public interface Publisher<V> extends Closeable {

    /**
     * Synchronously sends the record to the data store.
     *
     * @param record The record that needs to be sent to the data store.
     * @return A publisher result that holds the operation outcome.
     */
    Result publish(V record);

    /**
     * Asynchronously sends the record to the data store.
     *
     * @param record The record that needs to be sent to the data store.
     * @return a CompletableFuture that holds a publisher result with the operation outcome.
     */
    CompletableFuture<Result> publishAsync(V record);

    /**
     * Asynchronously sends the record to the data store using an executor provided by the caller.
     *
     * @param record The record that needs to be sent to the data store.
     * @param executor An executor provided by the caller and used to asynchronously send the record.
     * @return A CompletableFuture that holds a publisher result with the operation outcome.
     */
    CompletableFuture<Result> publishAsync(V record, Executor executor);
}
