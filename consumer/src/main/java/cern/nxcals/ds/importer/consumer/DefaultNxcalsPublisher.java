/*
 * Accepts batches of records, queues them on a channel and publishes each record asynchronously to
 * NXCALS, completing one future per batch when all its records are done. send registers a future
 * and a remaining-record counter under the batch id before putting the batch on the channel. A
 * single scheduled reader drains records every second and submits them to NXCALS. Completion
 * callbacks run on the ingestion handler: success lowers the counter, and a permanent failure
 * completes the future with an error. Retryable failures and rejected submissions put a one-record
 * batch back on the channel under the same id. Nothing is published unless start has run; shutdown
 * stops the reader.
 */
package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.EntryType;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.IllegalRecordRuntimeException;
import cern.nxcals.client.Publisher;
import cern.nxcals.ds.importer.common.NxcalsPublisher;
import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * The DefaultNxcalsPublisher uses the NXCALS API to publish data into NXCALS.
 */
@Component
public class DefaultNxcalsPublisher implements NxcalsPublisher<BatchDataX> {
    private static final Logger log = LoggerFactory.getLogger(DefaultNxcalsPublisher.class);
    /**
     * One pending future per batch id; while an entry exists, another send with that id is
     * refused.
     */
    private final Map<Serializable, CompletableFuture<BatchPublicationResult>> batchTasks = new ConcurrentHashMap<>();
    /**
     * Number of records per batch id that have not yet finished, either sent or failed for good;
     * it starts at the batch size set in send.
     */
    private final Map<Serializable, AtomicInteger> batchRecordsToProcess = new ConcurrentHashMap<>();
    /**
     * A single thread, so drains and submissions to NXCALS never overlap with each other.
     */
    private final ScheduledExecutorService channelReader = Executors.newScheduledThreadPool(1,
            Utils.createThreadFactory("channelReader-%d"));

    private final Publisher<ImmutableData> nxcalsPublisher;
    private final Channel<ImmutableData, BatchDataX, BatchRecordDataX> channel;
    private final Supplier<Integer> drainSizeSupplier;
    private final Executor nxcalsExecutor;
    private final Executor ingestionHandler;
    private final PublisherStatsCollector statsCollector;

    public DefaultNxcalsPublisher(Channel<ImmutableData, BatchDataX, BatchRecordDataX> channel,
            Publisher<ImmutableData> nxcalsPublisher,
            @Qualifier("nxcalsExecutorQueueRemainingSizeSupplier") Supplier<Integer> drainSizeSupplier,
            @Qualifier("nxcalsExecutor") Executor nxcalsExecutor,
            @Qualifier("nxcalsHandler") Executor ingestionHandler,
            PublisherStatsCollector statsCollector) {
        this.nxcalsPublisher = Objects.requireNonNull(nxcalsPublisher);
        this.channel = Objects.requireNonNull(channel);
        this.drainSizeSupplier = drainSizeSupplier;
        this.nxcalsExecutor = nxcalsExecutor;
        this.ingestionHandler = ingestionHandler;
        this.statsCollector = statsCollector;
    }

    @Override
    public CompletableFuture<BatchPublicationResult> send(BatchDataX batch) throws InterruptedException {
        Objects.requireNonNull(batch);
        // Completed once all records of the batch have been published or publishing failed
        CompletableFuture<BatchPublicationResult> task = new CompletableFuture<>();
        Serializable batchId = batch.getId();
        // An empty batch completes at once without an error and is never registered, so it
        // reserves nothing.
        if (CollectionUtils.isEmpty(batch.getData())) {
            log.info("No data found to be sent inside the batch: {}", batchId);
            task.complete(new BatchPublicationResult(batchId, null));
            return task;
        }

        // putIfAbsent checks and registers the id in one atomic step, so two concurrent sends with
        // the same id cannot both pass.
        CompletableFuture<BatchPublicationResult> existingTask = batchTasks.putIfAbsent(batchId, task);
        if (existingTask != null) {
            String msg = "Cannot process batch as there's already an unprocessed batch with the same id: " + batchId;
            log.warn(msg);
            task.complete(new BatchPublicationResult(batchId, new IllegalStateException(msg)));
            return task;
        }

        statsCollector.batch();
        // The counter must exist before the put, because the reader may drain and finish these
        // records as soon as they are on the channel.
        batchRecordsToProcess.put(batchId, new AtomicInteger(batch.getData().size()));
        try {
            channel.put(batch);
        } catch (InterruptedException e) {
            // the caller gets no task, so the batch id is released for a later send
            batchRecordsToProcess.remove(batchId);
            batchTasks.remove(batchId);
            throw e;
        }
        return task;
    }

    @PostConstruct
    public void start() {
        // Runs with no initial delay and then once per second; the catch keeps one failing run
        // from cancelling all later runs, which scheduleAtFixedRate would otherwise do.
        channelReader.scheduleAtFixedRate(
                () -> {
                    try {
                        readAndPublish();
                    } catch (Exception e) {
                        log.error("This must not happen! Exception while reading from the channel", e);
                    }
                },
                0L, 1, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void shutdown() {
        // Stops future drains only; publishes already submitted to the executors still complete
        // and update the maps.
        channelReader.shutdown();
    }

    @VisibleForTesting
    void readAndPublish() {
        //we need a modifiable list
        List<BatchRecordDataX> toTransfer = new LinkedList<>();
        Integer drainSize = drainSizeSupplier.get();
        // One drain can mix records from several batches and takes no more than drainSize records.
        final int toTransferSize = channel.drainTo(toTransfer, drainSize);
        log.debug("Publishing {} records to NXCALS", toTransferSize);
        for (BatchRecordDataX record : toTransfer) {
            publishToNxcals(record);
        }
    }

    private void publishToNxcals(BatchRecordDataX record) {
        statsCollector.sendRecord();
        try {
            // The publish runs on nxcalsExecutor, while the completion callback is moved to
            // ingestionHandler so the bookkeeping and any republish run off the NXCALS threads.
            nxcalsPublisher.publishAsync(
                    record.getData(),
                    nxcalsExecutor)
                    .whenCompleteAsync(
                            (o, e) -> {
                                if (e != null) {
                                    log.warn("Got exception while publishing to NXCALS", e);
                                    handleException(record, e);
                                } else {
                                    log.trace("Record {} sucessfully sent to NXCALS", record);
                                    markRecordAsSent(record);
                                }
                            },
                            ingestionHandler);
        } catch (RejectedExecutionException e) {
            log.error("Request has been rejected, retrying (this must not happen as long as the drain size supplier "
                    + "is properly implemented!)", e);
            // The rejected record goes back on the channel through the ingestion handler instead
            // of the reader thread, and a later drain picks it up again.
            ingestionHandler.execute(() -> republish(record));
        }
    }

    private void republish(BatchRecordDataX record) {
        statsCollector.retryRecord();
        try {
            // This bypasses send, so no new task or counter is created; the retried record still
            // counts against the original batch counter. Retries have no limit while the error
            // stays retryable.
            channel.put(new BatchDataX(record.getBatchId(), Collections.singletonList(record.getData())));
        } catch (InterruptedException e) {
            log.error("Interrupted while republishing to NXCALS", e);
            // Restores the interrupt flag before throwing, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalThreadStateException(e.getMessage());
        }
    }

    private <T> void  markRecordAsSent(BatchRecord<T> record) {
        statsCollector.sentRecord();
        Serializable batchId = record.getBatchId();
        AtomicInteger counter = batchRecordsToProcess.get(batchId);
        // The counter starts at the batch size and drops once per record that is sent or fails for
        // good. For a batch of 3 records, the third one brings it to 0, which completes the task
        // (unless a failure already did) and removes the batch id so it can be sent again. Records
        // of a batch whose put was interrupted find no counter.
        if (counter != null && counter.decrementAndGet() == 0) {
            log.debug("Batch {} fully processed", batchId);
            batchRecordsToProcess.remove(batchId);
            CompletableFuture<BatchPublicationResult> task = batchTasks.remove(batchId);
            task.complete(new BatchPublicationResult(batchId, null));
        }
    }

    private void handleException(BatchRecordDataX record, Throwable e) {
        Serializable batchId = record.getBatchId();
        if (canRePublishFor(e)) {
            log.debug("Republishing data to NXCALS for batch {} due to {}", batchId, e);
            republish(record);
        } else {
            log.error("Cannot republish data to NXCALS for batch {} due to ", batchId, e);
            // The first permanent error fails the whole batch at once; a later one leaves the task as
            // it is. The counter and the task stay until every record of the batch has finished, so
            // records still in flight find them and the batch id is not taken again meanwhile.
            AtomicInteger counter = batchRecordsToProcess.get(batchId);
            if (counter == null) {
                return; // its put was interrupted
            }
            CompletableFuture<BatchPublicationResult> task = batchTasks.get(batchId);
            ImmutableData data = record.getData();
            // The record is identified by its variable_name entry and its timestamp entry read as
            // INT64, and e is kept as the cause.
            task.complete(new BatchPublicationResult(
                    batchId, new RuntimeException(
                            String.format("Cannot send data for %s at %d due to %s",
                                    data.getEntry("variable_name").get(),
                                    data.getEntry("timestamp").getAs(EntryType.INT64),
                                    e.getMessage()), e)));
            // The failed record counts as finished. When it is the last one, both entries are
            // removed without completing the task again, because it is already complete.
            if (counter.decrementAndGet() == 0) {
                batchRecordsToProcess.remove(batchId);
                batchTasks.remove(batchId);
            }
        }
    }

    private boolean canRePublishFor(Throwable e) {
        // Walks the whole cause chain. For example, a wrapper exception whose cause is an
        // IllegalArgumentException is treated as permanent, while a chain that contains none of
        // the three types is retried.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof IllegalRecordRuntimeException
                    || cause instanceof IllegalStateException
                    || cause instanceof IllegalArgumentException) {
                return false;
            }
        }
        return true;
    }
}
