package cern.nxcals.ds.importer.consumer;

import cern.nxcals.ds.importer.common.model.BatchData;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiFunction;

/**
 * A bounded queue between the producers of batches and the publisher: each datum of a batch becomes one record.
 *
 * @param <T> the datum type
 * @param <B> the batch type
 * @param <R> the record type
 */
public class Channel<T, B extends BatchData<T>, R extends BatchRecord<T>> {
    private final BlockingQueue<R> records;
    private final BiFunction<Serializable, T, R> recordFactory;

    public Channel(int capacity, BiFunction<Serializable, T, R> recordFactory) {
        // The capacity counts records, not batches. A batch bigger than the free room blocks
        // partway, with its first records already queued.
        this.records = new LinkedBlockingQueue<>(capacity);
        this.recordFactory = recordFactory;
    }

    /**
     * Blocks while the channel is full.
     */
    public void put(B batch) throws InterruptedException {
        // Each datum is tagged with the batch id. An empty batch puts nothing.
        for (T datum : batch.getData()) {
            records.put(recordFactory.apply(batch.getId(), datum));
        }
    }

    /**
     * Moves at most maxRecords records to the given list, without waiting.
     *
     * @return the number of records moved
     */
    public int drainTo(List<R> target, int maxRecords) {
        // Never waits: an empty queue gives 0, and fewer than maxRecords are moved if fewer are
        // queued.
        return records.drainTo(target, maxRecords);
    }
}
