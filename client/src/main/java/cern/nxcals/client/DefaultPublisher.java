/*
 * Publishes one record at a time. A task on the executor derives the record's entity keys,
 * partition keys, schema and timestamp with the encoder. It then finds or creates the matching
 * entity through the entity service and passes the resulting RecordData to the sink, whose
 * callback completes the returned future. publish runs the same path on the calling thread and
 * waits on the future, unwrapping its cause. All calls share the executor and the sink, and close
 * shuts both down.
 */
package cern.nxcals.client;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.common.domain.EntityData;
import cern.nxcals.common.domain.SystemData;
import cern.nxcals.service.client.api.EntityService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Finds or creates the entity of each record, then hands the record to the sink. Every failure, an illegal record
 * included, completes the future exceptionally; publish rethrows it. Only a rejected execution is thrown by
 * publishAsync itself.
 */
@RequiredArgsConstructor
class DefaultPublisher implements Publisher<ImmutableData> {
    @NonNull
    private final SystemData systemData;
    @NonNull
    private final EntityService entityService;
    @NonNull
    private final DataServiceEncoder<Map<String, Object>, Map<String, Object>, String, Long> encoder;
    @NonNull
    private final DataSink<RecordData, DefaultCallback> sink;
    @NonNull
    private final ExecutorService executor;

    @Override
    public Result publish(ImmutableData record) {
        try {
            // Runnable::run makes send run on this thread, so encoding and the entity lookup
            // finish before get. get still blocks until the sink's callback completes the future.
            return publishAsync(record, Runnable::run).get();
        } catch (InterruptedException e) {
            // get clears the interrupt flag when it throws, so it is set again for callers further
            // up.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while publishing " + record, e);
        } catch (ExecutionException e) {
            // An unchecked cause, such as IllegalRecordRuntimeException or
            // RecordTooBigRuntimeException, is rethrown as it is, so publish callers see the same
            // type as the encoder or sink threw. Only a checked cause is wrapped.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        }
    }

    @Override
    public CompletableFuture<Result> publishAsync(ImmutableData record) {
        return publishAsync(record, executor);
    }

    @Override
    public CompletableFuture<Result> publishAsync(ImmutableData record, Executor recordExecutor) {
        CompletableFuture<Result> future = new CompletableFuture<>();
        // Once close has shut the executor down, execute refuses the task and throws here, so no
        // future is returned.
        recordExecutor.execute(() -> send(record, future));
        return future;
    }

    private void send(ImmutableData record, CompletableFuture<Result> future) {
        try {
            // The callback may run later on a thread of the sink. A non-null exception decides the
            // outcome, and the result is used only when there is none.
            sink.send(toRecordData(record), (result, exception) -> {
                if (exception != null) {
                    future.completeExceptionally(exception);
                } else {
                    future.complete(result);
                }
            });
        } catch (RuntimeException e) {
            future.completeExceptionally(e);
        }
    }

    private RecordData toRecordData(ImmutableData record) {
        // All four encodings run before the remote call, so an illegal record fails without
        // reaching the entity service.
        Map<String, Object> entityKeyValues = encoder.encodeEntityKeyValues(record);
        Map<String, Object> partitionKeyValues = encoder.encodePartitionKeyValues(record);
        String schema = encoder.encodeRecordFieldDefinitions(record);
        long timestamp = encoder.encodeTimeKeyValues(record);
        EntityData entity = entityService.findOrCreateEntityFor(systemData.getId(), entityKeyValues,
                partitionKeyValues, schema, timestamp);
        return new RecordData(entity, record, timestamp);
    }

    @Override
    public void close() throws IOException {
        // Refuses new publishAsync tasks before the sink is closed. shutdown does not wait for
        // tasks already running.
        executor.shutdown();
        sink.close();
    }
}
