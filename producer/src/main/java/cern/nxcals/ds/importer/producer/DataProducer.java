/*
 * Reads archived variable data for each metadata of a group in consecutive time windows, converts
 * each window into a batch and hands it to DataProcessor. It then moves the metadata's last
 * checked stamp forward only as far as an unbroken run of confirmed publications reaches.
 * collectAndProcess(int) starts one asynchronous send loop per unlocked metadata, and publication
 * results come back later on the update executor through handlePublicationResult. Both paths share
 * in-memory maps keyed by metadata and meet in tryToFinishProcessingOf, which sends the group's
 * finish notice once no metadata of the group is still registered. A failed publication locks the
 * metadata in memory and in the database and stops its loop.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.common.utils.Tuple2;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.Batch;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.PublicationTime;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.listener.ProcessInfo;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManager;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl.PublicationStatus;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Striped;

import java.io.Serializable;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for publishing of the data defined by given metadata to the NXCALS storage.
 */

@Component
public class DataProducer {

    private static final Logger log = LoggerFactory.getLogger(DataProducer.class);

    /**
     * State of one metadata's send loop: SENDING_DATA while windows are still being read and sent,
     * and SENDING_DONE once the loop has returned or thrown; tryToFinishProcessingOf goes on only
     * in SENDING_DONE.
     */
    private enum ProcessingState {
        SENDING_DATA,
        SENDING_DONE
    }

    /**
     * One entry per metadata of a running cycle; any entry of a group makes isProcessingOngoing
     * skip new runs of that group, and only tryToFinishProcessingOf removes entries.
     */
    private final Map<Metadata, AtomicReference<ProcessingState>> processingMetadata = new ConcurrentHashMap<>();
    /**
     * Routes each asynchronous publication result back to the metadata whose window produced it;
     * handlePublicationResult removes the entry when it handles that result.
     */
    private final Map<Serializable, Metadata> metadataByBatchId = new ConcurrentHashMap<>();
    /**
     * Publication times of sent batches per metadata that are not yet part of a confirmed,
     * unbroken prefix.
     */
    private final Map<Metadata, Set<PublicationTime>> metadataBatches = new ConcurrentHashMap<>();
    /**
     * In-memory last checked stamp per metadata: seeded when sending starts, replaced when a
     * prefix of batches is confirmed, read for each query and stored when the metadata is locked.
     */
    private final Map<Metadata, Instant> metadataStamps = new ConcurrentHashMap<>();
    /**
     * Metadata whose publication failed in this process; membership stops the send loop and lets
     * the finish go ahead with unconfirmed batches. An entry is dropped when a later run finds the
     * metadata no longer locked in the database.
     */
    private final Set<Metadata> lockedMetadata = ConcurrentHashMap.newKeySet();
    /**
     * Up to 1000 lazily created locks picked by metadata hash: equal metadata always get the same
     * lock, while unequal ones may share one.
     */
    private final Striped<Lock> metadataLocks = Striped.lazyWeakLock(1000);
    private final Executor processingExecutor;
    private final Executor updateExecutor;
    private final DataProcessor dataProcessor;
    private final MetadataDAO metadataDAO;
    private final BatchDAO batchDAO;
    private final DataProducerListener listener;
    private final Clock clock;
    private final ProducerStatsCollector statsCollector;
    private final PublicationStatusManager statusManager;

    /**
     * Window length in seconds that the time aligner uses to split the read range.
     */
    @Value("${winccoa.producer.batch.window.seconds:300}")
    private int timeWindowSeconds;

    @Value("${winccoa.producer.instance.id}")
    private int processInstanceId;

    /**
     * Seconds that reading must stay behind now: a window is read only while its end is before now
     * minus this value.
     */
    @Value("${winccoa.producer.delay.before.now.to.read.data:120}")
    private int delayBeforeNowToReadData;

    /**
     * Hours: a last checked stamp older than now minus this value is moved up to that limit; -1
     * turns the limit off.
     */
    @Value("${winccoa.producer.max.delay.to.insert.local.data.hours:12}")
    private int maxDelay2InsertLocalData;

    @Autowired
    public DataProducer(@Qualifier("producerExecutor") Executor processingExecutor,
            @Qualifier("stateUpdater") Executor updateExecutor,
            DataProcessor dataProcessor,
            MetadataDAO metadataDAO,
            BatchDAO batchDAO,
            DataProducerListener listener,
            ProducerStatsCollector statsCollector,
            PublicationStatusManager statusManager) {
        // Uses the system clock; the package-private constructor lets tests pass a fixed clock.
        this(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchDAO, listener,
                Clock.systemDefaultZone(), statsCollector, statusManager);
    }

    @VisibleForTesting
    DataProducer(Executor processingExecutor,
            Executor updateExecutor,
            DataProcessor dataProcessor,
            MetadataDAO metadataDAO,
            BatchDAO batchDAO,
            DataProducerListener listener,
            Clock clock,
            ProducerStatsCollector statsCollector,
            PublicationStatusManager statusManager) {

        this.processingExecutor = Objects.requireNonNull(processingExecutor);
        this.updateExecutor = Objects.requireNonNull(updateExecutor);
        this.dataProcessor = Objects.requireNonNull(dataProcessor);
        this.metadataDAO = Objects.requireNonNull(metadataDAO);
        this.batchDAO = Objects.requireNonNull(batchDAO);
        this.listener = Objects.requireNonNull(listener);
        this.clock = Objects.requireNonNull(clock);
        this.statsCollector = Objects.requireNonNull(statsCollector);
        this.statusManager = Objects.requireNonNull(statusManager);
    }

    public void shutdown(int groupId) {
        if (listener != null) {
            listener.onShutdown(new ProcessInfo(processInstanceId, groupId));
        }
    }

    public void initialDataProcessingScheduled(int groupId, Instant at) {
        if (listener != null) {
            listener.onInitialProcessingScheduled(new ProcessInfo(processInstanceId, groupId), at);
        }
    }

    /**
     * Entry point of one scheduled cycle for a group. If an earlier cycle of the group still has
     * registered metadata, it returns after the start notice, starting nothing and sending no
     * finish notice.
     */
    public void collectAndProcess(int groupId) {
        ProcessInfo processInfo = new ProcessInfo(processInstanceId, groupId);
        listener.onProcessingStart(processInfo);

        updateLockedMetadataStats(groupId);

        if (isProcessingOngoing(groupId)) {
            return;
        }

        // find all metadata for this group
        Collection<Metadata> metadata = metadataDAO.getMetadata(groupId);

        if (CollectionUtils.isEmpty(metadata)) {
            log.warn("No metadata found for group id: {}", groupId);
            listener.onProcessingFinish(processInfo);
            return;
        }

        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(metadata, timeWindowSeconds);

        for (Metadata md : metadata) {
            // Only metadata that is processed is registered, so a locked one does not hold up later
            // runs of the group.
            if (md.getLockedDue() != null) {
                log.warn("Cannot process data of {} as it seems to be locked due to ", md, md.getLockedDue());
                continue;
            } else {
                // The database no longer reports this metadata locked, so a leftover in-memory
                // lock from an earlier failure must not stop this run's loop.
                lockedMetadata.remove(md);
            }

            // Registered before the async start so that the count below and isProcessingOngoing
            // already see it.
            processingMetadata.put(md, new AtomicReference<>(ProcessingState.SENDING_DATA));

            log.info("Processing data of {} since {}", md, md.getLastCheckedUtcStamp());

            // The loop runs on the processing executor, and its end state is stored and the finish
            // attempted on that same executor. Batch results arrive separately on the update
            // executor.
            CompletableFuture.supplyAsync(() -> collectAndProcess(md, aligner), processingExecutor)
                    .exceptionally(e -> {
                        // A read or conversion that throws ends the sending as a read error does, so
                        // the metadata still finishes and the group runs again.
                        log.error("Error while sending data of {}", md, e);
                        return ProcessingState.SENDING_DONE;
                    })
                    .thenAcceptAsync(state -> {
                        processingMetadata.get(md).set(state);
                        tryToFinishProcessingOf(md);
                    }, processingExecutor);
        }

        // Some metadata may already have finished and removed themselves by this point, so this
        // count can be below the number started.
        int numProcessingMetadata = getNumProcessingMetadataForGroupId(groupId);
        statsCollector.processingMetadata(groupId, numProcessingMetadata);
        // a run whose metadata are all locked has nothing to wait for
        if (numProcessingMetadata == 0) {
            listener.onProcessingFinish(processInfo);
        }
    }

    private void updateLockedMetadataStats(int groupId) {
        int numLocked = metadataDAO.getLockedMetadata(groupId);
        statsCollector.lockedMetadata(groupId, numLocked);
    }

    /**
     * Logs every registered metadata of the group rather than stopping at the first one, so every
     * unfinished entry shows up in the log.
     */
    private boolean isProcessingOngoing(int groupId) {
        boolean ongoing = false;

        for (Entry<Metadata, AtomicReference<ProcessingState>> entry : processingMetadata.entrySet()) {
            Metadata md = entry.getKey();
            if (md.getGroupId() != groupId) {
                continue;
            }
            Set<PublicationTime> times = metadataBatches.get(md);
            Instant lastStamp = metadataStamps.get(md);
            log.info("--> Still processing metadata {} with status {}, last stamp {} and {} not confirmed batches {}",
                    md,
                    entry.getValue(),
                    lastStamp,
                    times != null ? times.size() : 0); // NOSONAR
            ongoing = true;
        }
        return ongoing;
    }

    /**
     * Send loop for one metadata. Each pass reads the window from..to, then sets from to the old
     * to and asks the aligner for the next to. The loop ends when the next to is not before now
     * minus delayBeforeNowToReadData, when the metadata is locked by a failed publication, or on a
     * read error. Sends are not awaited.
     */
    private ProcessingState collectAndProcess(Metadata md, MetaDataQueryToTimeAligner aligner) {

        Tuple2<Instant, Instant> initialFromAndTo = getInitialFromAndTo(md, aligner);

        // get metadata stamp which represents a start point of DB scanning
        Instant from = initialFromAndTo.getLeft();
        // get until to which DB shall be scanned
        Instant to = initialFromAndTo.getRight();

        // Already caught up: the stamp is not seeded, and returning SENDING_DONE still lets
        // tryToFinishProcessingOf clear the entry.
        if (!isNotToTimeInFuture(md, from, to)) {
            return ProcessingState.SENDING_DONE;
        }

        // Seeds the in-memory stamp; getBatchFor reads it and later confirmations overwrite it.
        metadataStamps.put(md, md.getLastCheckedUtcStamp());

        long counter = 0;
        while (to.isBefore(clock.instant().minusSeconds(delayBeforeNowToReadData)) && !lockedMetadata.contains(md)) {

            // get one data batch
            Batch batch = getBatchFor(md, from, to);

            // gather statistics for monitoring purposes
            collectStatsFor(batch, md.getGroupId());

            // Empty windows advance without registering a batch, so they never wait for a
            // confirmation.
            if (batch.getBatchData().getData().isEmpty()) {

                log.debug("Data batch empty, skip processing for {} from {} to {}", md, from, to);

                from = to;
                to = aligner.getNextToTime(from);

                continue;
            }

            // A read error ends the loop; the stamp moves only with confirmed batches, so the
            // windows that were not read stay after it.
            if (batch.inError()) {
                return ProcessingState.SENDING_DONE;
            }

            // convert the batch to produce data values with timestamps
            BatchDataX batchData = DefaultBatchConverter.INSTANCE.apply(batch.getBatchData());

            counter += batchData.getData().size();

            // set up a new batch, put metadata and publication time to the map
            metadataByBatchId.put(batchData.getId(), md);
            // Registered before process is called so that the result handler, which may run at
            // once on the update executor, finds this time; the set is concurrent for that reason.
            metadataBatches.computeIfAbsent(md, k -> ConcurrentHashMap.newKeySet()).add(batch.getPublicationTime());
            log.debug("Sending {} records to processor for {} from {} to {}", batchData.getData().size(), md, from, to);

            // send data batch to processor
            batch.setLogStartTime(clock.instant());
            // Not awaited, so several windows of one metadata can be in flight and their results
            // can arrive in any order.
            dataProcessor.process(batchData).thenAcceptAsync(result -> handlePublicationResult(result, batch), updateExecutor);

            from = to;
            to = aligner.getNextToTime(from);

        }

        log.info("Sent all [{}] records for {} between {} and {}", counter, md, md.getLastCheckedUtcStamp(), from);

        return ProcessingState.SENDING_DONE;
    }

    /**
     * Example with maxDelay2InsertLocalData 12: now 12:00 and a stamp of 20:00 the day before give
     * a limit of 00:00, so from becomes 00:00 and to is aligned from it directly instead of by the
     * aligner's per-metadata initial time. This limit uses Instant.now(), not the injected clock.
     */
    private Tuple2<Instant, Instant> getInitialFromAndTo(Metadata md, MetaDataQueryToTimeAligner aligner) {
        Instant from = md.getLastCheckedUtcStamp();

        if(!md.isNullableLastCheckedUtcStamp() && maxDelay2InsertLocalData != -1) {
            Instant lowLimitStamp = Instant.now().minusSeconds(TimeUnit.HOURS.toSeconds(maxDelay2InsertLocalData));
            if (from.isBefore(lowLimitStamp)) {
                log.info("Detected from {} which is older than {}, resetting it to {} ", from, lowLimitStamp, lowLimitStamp);
                from = lowLimitStamp;
                return new Tuple2<>(from, MetaDataQueryToTimeAligner.alignTime(from, true));
            }
        }

        return new Tuple2<>(from, aligner.getInitialToTime(md));
    }

    /**
     * Example with delayBeforeNowToReadData 120: now 10:00:00 gives a bound of 09:58:00. A to of
     * 09:59:00 sends the group's finish notice and returns false, while a to of 09:57:00 returns
     * true.
     */
    private boolean isNotToTimeInFuture(Metadata md, Instant from, Instant to) {
        Instant now = clock.instant();
        if (!to.isBefore(now.minusSeconds(delayBeforeNowToReadData))) {
            log.info("Finished processing of {} until: {} as the next checked time {} is after to stamp boundaries {}",
                    md, from, to, now.minusSeconds(delayBeforeNowToReadData));
            listener.onProcessingFinish(new ProcessInfo(processInstanceId, md.getGroupId()));
            return false;
        }
        return true;
    }

    /**
     * Reads the in-memory stamp under the metadata's lock, the same lock held while a confirmation
     * replaces that stamp. The DAO query itself runs outside the lock.
     */
    private Batch getBatchFor(Metadata md, Instant from, Instant to) {
        try (AutoCloseableLock lock = getLockFor(md)) {
            // adjust the last checked time to the one kept in memory
            md = md.checkedAt(metadataStamps.get(md));
        }
        return batchDAO.getBatchFor(md, from, to);
    }

    /**
     * A read error is only counted as an error; record count and query time are reported for
     * successful reads, and query time only when present.
     */
    private void collectStatsFor(Batch batch, int groupId) {
        if (batch.inError()) {
            statsCollector.readError(groupId);
            return;
        }

        statsCollector.readRecords(groupId, batch.getBatchData().getData().size());

        Duration queryTime = batch.getQueryTime();
        if (queryTime != null) {
            statsCollector.readTime(groupId, queryTime.toMillis());
        }
    }

    private void handlePublicationResult(BatchPublicationResult result, Batch batch) {
        Metadata md = null;
        try {
            // Removing the mapping means each batch id's result is routed once.
            md = metadataByBatchId.remove(result.getBatchId());
            batch.setLogEndTime(clock.instant());

            log.debug("Handling publication result for metadata: {} until {}", md, batch.getPublicationTime());

            if (result.getCause() != null) {
                log.error("Got exception while publishing data for {}", md, result.getCause());
                statsCollector.publishError(md.getGroupId());
                // Added before the database lock so the send loop for this metadata stops reading
                // further windows as early as possible. A metadata that an earlier failed batch of
                // this run already locked keeps its lock row and is not finished twice.
                if (!lockedMetadata.add(md)) {
                    return;
                }
                // The database lock stores the last confirmed in-memory stamp;
                // tryToFinishProcessingOf then no longer waits for this metadata's unconfirmed
                // batches.
                md.setLockedDue(result.getCause());
                metadataDAO.lockMetadata(md, metadataStamps.get(md));
                tryToFinishProcessingOf(md);
                return;
            }

            // Held so that confirmations of one metadata apply one at a time and the stamp read in
            // getBatchFor does not change mid-read.
            try (AutoCloseableLock lock = getLockFor(md)) {
                tryToUpdatePublicationStatus(batch, md);
            }

        } catch (Exception e) {
            log.error("Error while handling publication for {}", md, e);
        }
    }

    /**
     * Sorts a copy of the pending times; headSet up to and including this batch's time ends with
     * this batch's own entry, and done() marks that shared element. Example: pending A<B<C with B
     * confirmed first finds A not done, so nothing updates; once A is confirmed, the done prefix
     * reaches B, so the stamp moves to B's status and A and B are dropped, leaving C.
     */
    private void tryToUpdatePublicationStatus(Batch batch, Metadata md) {
        statusManager.addPublishedBatch(md, batch);

        NavigableSet<PublicationTime> publications = new TreeSet<>(metadataBatches.get(md));
        NavigableSet<PublicationTime> publicationsByGiven = publications.headSet(batch.getPublicationTime(), true);
        publicationsByGiven.last().done();

        PublicationTime finishedPublication = getFinishedPublicationTimeOf(publications);

        if (finishedPublication == null) {
            log.debug(
                    "Publication of batches for metadata {} is not completed until {}, "
                            + "cannot update metadata stamps as the following batches are not done yet {}",
                    md,
                    batch.getPublicationTime(),
                    publicationsByGiven.stream().filter(pt -> !pt.isDone()).collect(Collectors.toList())); // NOSONAR
            return;
        }

        updatePublicationStatus(md, publications, finishedPublication);
    }

    /**
     * Order: the status is built for the finished until time, variables are locked if needed,
     * batch info is written, and published batches leave the status manager. Then the stamp takes
     * the status's last checked stamp, and only after that is the confirmed prefix removed from
     * the pending set.
     */
    private void updatePublicationStatus(Metadata md, NavigableSet<PublicationTime> publications, PublicationTime finishedPublication) {
        log.debug("Publication of batches for metadata {} is completed until {}, updating metadata stamps",
                md,
                finishedPublication.getUntil());

        Instant to = finishedPublication.getUntil();
        PublicationStatus status = statusManager.getPublicationStatus(md, to);

        metadataDAO.lockVariablesForChangesIfNeeded(md, to);

        batchDAO.updateBatchInfo(status);

        statusManager.removePublishedBatches(md, status.getPublishedBatches());
        Instant aligned = status.getLastCheckedStamp().toInstant();
        // Replaces any previous stamp outright, so the stamp always follows the status.
        metadataStamps.merge(md, aligned, (o1, n) -> n);

        log.debug("Metadata stamps updated for {} until {} and distinct last updates {}", md, aligned, status.getLastCheckedStamps());

        metadataBatches.get(md).removeAll(publications.headSet(finishedPublication, true));

        tryToFinishProcessingOf(md);
    }

    /**
     * Reached from the loop's end, from each confirmed prefix and from a publication failure.
     */
    private void tryToFinishProcessingOf(Metadata md) {
        // is not done yet for this metadata, or none when the other path has already finished it
        AtomicReference<ProcessingState> processing = processingMetadata.get(md);
        ProcessingState state = processing == null ? null : processing.get();
        if (state != ProcessingState.SENDING_DONE) {
            log.debug("Cannot finish processing of {} as its status is still {}", md, state);
            return;
        }

        // still unconfirmed batches; those of a metadata locked by a failed publication are never
        // confirmed, so its stamps stay before the failed batch
        Set<PublicationTime> times = metadataBatches.get(md);
        if (!CollectionUtils.isEmpty(times) && !lockedMetadata.contains(md)) {
            log.debug("Still {} batches to be confirmed for {}: {}", times.size(), md, times);
            return;
        }

        Instant to = metadataStamps.get(md);

        // Clears this metadata's state before removing the processing entry, so a new run that
        // sees no entry starts from empty maps.
        metadataBatches.remove(md);
        metadataStamps.remove(md);
        statusManager.remove(md);

        // The last confirmation and the end of sending can both get this far; only the one that
        // removes the entry reports the finish.
        if (processingMetadata.remove(md) == null) {
            return;
        }

        // Example: in a group with three metadata, the finish notice goes out only when the third
        // removes its entry and the count reaches 0.
        int numProcessingMetadata = getNumProcessingMetadataForGroupId(md.getGroupId());
        statsCollector.processingMetadata(md.getGroupId(), numProcessingMetadata);
        if (numProcessingMetadata == 0) {
            listener.onProcessingFinish(new ProcessInfo(processInstanceId, md.getGroupId()));
        }

        log.info("Finished processing metadata of {} until: {}", md, to);
    }

    /**
     * Scans the registered metadata of every group and keeps those of the given group.
     */
    private int getNumProcessingMetadataForGroupId(int groupId) {
        return processingMetadata.keySet().stream()
                .filter(m -> m.getGroupId() == groupId)
                .collect(Collectors.toList()).size();
    }

    /**
     * Walks in sorted order and stops at the first time not yet done, returning the last done one
     * before it; returns null when the set is empty or its first time is not done.
     */
    private PublicationTime getFinishedPublicationTimeOf(NavigableSet<PublicationTime> publications) {
        PublicationTime toUpdate = null;
        for (PublicationTime pt : publications) {
            log.trace("Publication to {}, Done: {}", pt.getUntil(), pt.isDone());
            if (!pt.isDone()) {
                break;
            }
            toUpdate = pt;
        }
        return toUpdate;
    }

    @VisibleForTesting
    void setTimeWindowSeconds(int timeWindowSeconds) {
        this.timeWindowSeconds = timeWindowSeconds;
    }


    void setMaxDelay2InsertLocalData(int maxDelay2InsertLocalData) {
        this.maxDelay2InsertLocalData = maxDelay2InsertLocalData;
    }

    /**
     * Method to obtain a lock for the given name for critical operations
     *
     * @param name name that represents a lock
     * @return a lock obtained for the given name
     */
    private AutoCloseableLock getLockFor(Object name) {
        // Null keys are rejected before the stripe lookup.
        Objects.requireNonNull(name);
        return AutoCloseableLock.getFor(metadataLocks.get(name));
    }
}
