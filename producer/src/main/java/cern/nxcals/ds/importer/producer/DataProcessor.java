package cern.nxcals.ds.importer.producer;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.NxcalsPublisher;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Takes a batch of data and sends it to NXCALS storage using {@link NxcalsPublisher}, split into sub-batches.
 * <code>process</code> method returns a future that completes when the publication of all sub-batches is finished,
 * either successfully or with the first failure.
 */

@Component
public class DataProcessor {

    private static final Logger log = LoggerFactory.getLogger(DataProcessor.class);

    /**
     * Keyed by the id of the whole incoming batch; the entry is removed when that batch's future
     * is completed, whether by success, first failure or an exception while sending.
     */
    private final Map<Serializable, CompletableFuture<BatchPublicationResult>> resultMap = new ConcurrentHashMap<>();
    /**
     * For each incoming batch id, the ids of sub-batches whose publication is not yet confirmed.
     * Once this set is empty the whole batch is finished.
     */
    private final Map<Serializable, Set<Serializable>> subBatchesByDataId = new ConcurrentHashMap<>();
    private final NxcalsPublisher<BatchDataX> publisher;

    @Value("${winccoa.producer.batch.size:1000}")
    private int batchSize;

    public DataProcessor(NxcalsPublisher<BatchDataX> publisher) {
        this.publisher = publisher;
    }

    /**
     * Takes a batch of data and sends it to NxCals storage.
     *
     * @param batch batch of data to be sent to NxCals
     * @return a future that is completed when the publication of all data in a batch is finished
     */
    public CompletableFuture<BatchPublicationResult> process(BatchDataX batch) {
        Serializable dataId = batch.getId();
        // batch.getData() is dereferenced here before the empty check below, so a null data
        // collection fails at this line, not in the check.
        log.debug("Processing {} items for batch id: {}", batch.getData().size(), dataId);

        if (CollectionUtils.isEmpty(batch.getData())) {
            // there is no data in this batch, so we finish it now without processing
            return CompletableFuture.completedFuture(new BatchPublicationResult(dataId, null));
        }

        // The future must be registered before any sub-batch is sent, because a send can complete
        // on another thread and look it up in resultMap.
        CompletableFuture<BatchPublicationResult> result = new CompletableFuture<>();
        resultMap.put(dataId, result);

        List<BatchDataX> subBatches = createDataBatches(batch.getData());
        try {
            // A concurrent set is used because publisher callbacks remove ids from it on their own
            // threads.
            Set<Serializable> subBatchIds = ConcurrentHashMap.newKeySet();
            for (BatchDataX subBatch : subBatches) {
                subBatchIds.add(subBatch.getId());
            }
            // All sub-batch ids are registered before the first send; otherwise an early callback
            // could find a partly filled set, empty it and finish the batch too soon.
            subBatchesByDataId.put(dataId, subBatchIds);

            for (BatchDataX subBatch : subBatches) {
                publisher.send(subBatch)
                        .thenAccept(publicationResult -> dataBatchProcessed(dataId, publicationResult));
            }

        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            onError(dataId, e);
        } catch (Exception e) {
            onError(dataId, e);
        }

        return result;
    }


    private void onError(Serializable dataId, Throwable e) {
        log.error("Exception while sending data [{}] to NXCALS", dataId, e);
        // Any sub-batches still registered in subBatchesByDataId stay there, and their later
        // callbacks find no future in resultMap. An earlier failed sub-batch may have completed and
        // removed the future already.
        CompletableFuture<BatchPublicationResult> handler = resultMap.remove(dataId);
        if (handler != null) {
            handler.complete(new BatchPublicationResult(dataId, e));
        }
    }

    private List<BatchDataX> createDataBatches(Collection<ImmutableData> allData) {
        List<BatchDataX> batchList = new ArrayList<>();
        // Splits into consecutive chunks of batchSize, and the last chunk may be shorter: 2500
        // items with batchSize 1000 give chunks of 1000, 1000 and 500. batchSize must be positive
        // or partition throws.
        for (List<ImmutableData> data : ListUtils.partition(new ArrayList<>(allData), batchSize)) {
            // Each sub-batch gets a fresh random id, independent of the parent id, so callbacks
            // are matched through subBatchesByDataId.
            batchList.add(new BatchDataX(UUID.randomUUID(), data));
        }
        return batchList;
    }

    // Synchronized so that results are handled one at a time: a success cannot find the set that a
    // failure has just cleared and complete the future before that failure does.
    private synchronized void dataBatchProcessed(Serializable dataId, BatchPublicationResult result) {
        log.debug("Finishing batch {} with exception [{}] for dataId: {}", result.getBatchId(), result.getCause(), dataId);

        Set<Serializable> batchIds = subBatchesByDataId.get(dataId);

        if (batchIds == null) {
            log.warn("Cannot find sub batches defined for data id: {}", dataId);
            return;
        }

        // An empty set means the batch was already finished or failed, so late results leave it
        // unchanged.
        if (!batchIds.isEmpty()) {
            // the first failure fails the whole batch
            if (result.getCause() == null) {
                batchIds.remove(result.getBatchId());
            } else {
                // Clearing the set fails the whole batch at once. The future then completes with
                // this cause, and results from the remaining sub-batches are ignored.
                batchIds.clear();
            }
        }

        if (batchIds.isEmpty()) {
            log.debug("Finishing all batches for data id [{}]", dataId);
            // remove() returns null if another thread already completed this batch, so the future
            // is completed only once.
            CompletableFuture<BatchPublicationResult> handler = resultMap.remove(dataId);
            if (handler != null) {
                handler.complete(new BatchPublicationResult(dataId, result.getCause()));
            }
            subBatchesByDataId.remove(dataId);
        }
    }

    /**
     * For testing purposes only.
     *
     * @param batchSize to be set
     */
    @VisibleForTesting
    void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
