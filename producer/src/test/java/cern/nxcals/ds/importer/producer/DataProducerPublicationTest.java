/*
 * Drives DataProducer with executors that run tasks on the calling thread, a fixed clock, and
 * mocked DAOs, listener and processor. Each collectAndProcess call therefore reads and sends
 * synchronously, and each publication result arrives only when the test completes its future. The
 * tests check that stored stamps advance only over the confirmed prefix of windows. They also
 * check that a failure locks the metadata at the last confirmed stamp. Finally, neither failures
 * nor exceptions while reading keep the group from being processed on later runs.
 */
package cern.nxcals.ds.importer.producer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.*;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.Batch;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.PublicationTime;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.listener.DataProducerListener;
import cern.nxcals.ds.importer.producer.listener.ProcessInfo;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl.PublicationStatus;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

class DataProducerPublicationTest {
    private static final int GROUP = 7;
    private static final Instant START = Instant.parse("2024-01-01T11:55:00Z");
    // now minus the 120 s delay is 11:58:30, so windows ending 11:56, 11:57 and 11:58 are read
    private static final Clock CLOCK = Clock.fixed(Instant.parse("2024-01-01T12:00:30Z"), ZoneOffset.UTC);
    private final MetadataDAO metadataDAO = mock(MetadataDAO.class);
    private final BatchDAO batchDAO = mock(BatchDAO.class);
    private final DataProducerListener listener = mock(DataProducerListener.class);
    private final DataProcessor processor = mock(DataProcessor.class);
    private final List<CompletableFuture<BatchPublicationResult>> futures = new ArrayList<>();
    private final List<Serializable> batchIds = new ArrayList<>();
    /**
     * Unlocked metadata for table T1, checked up to START; with 60 s windows, START plus 60, 120
     * and 180 are the ends 11:56, 11:57 and 11:58.
     */
    private final Metadata md = new Metadata(GROUP, "T1", START, false);
    private DataProducer producer;

    @BeforeEach
    void setUp() {
        // Runnable::run executes each task on the caller's thread, so everything a completion
        // triggers has finished by the time complete returns.
        producer = new DataProducer(Runnable::run, Runnable::run, processor, metadataDAO, batchDAO, listener, CLOCK,
                new ProducerStatsCollector(new SimpleMeterRegistry(), Set.of(GROUP), "db"),
                new PublicationStatusManagerImpl());
        producer.setTimeWindowSeconds(60);
        producer.setMaxDelay2InsertLocalData(-1);
        // Private fields set by reflection; the 120 s delay is the one the clock comment above
        // relies on.
        ReflectionTestUtils.setField(producer, "delayBeforeNowToReadData", 120);
        ReflectionTestUtils.setField(producer, "processInstanceId", 1);
        // Each window gives one variable with one value stamped at the window end. The batch id is
        // the table name followed by the end, so every window's id is different.
        when(batchDAO.getBatchFor(any(), any(), any()))
                .thenAnswer(inv -> batch(inv.getArgument(0), inv.getArgument(1), inv.getArgument(2)));
        // Records the id and returns a pending future, so index n in futures and batchIds is the
        // n-th window sent.
        when(processor.process(any())).thenAnswer(inv -> {
            batchIds.add(inv.<BatchDataX>getArgument(0).getId());
            futures.add(new CompletableFuture<>());
            return futures.get(futures.size() - 1);
        });
    }

    private static Batch batch(Metadata md, Instant from, Instant to) {
        VariableData vd = VariableData.builder().variableId(1).name("v").group("g")
                .status(VariableStatus.REGISTERED_VARIABLE).values(List.of(new VariableValue(1.0, to))).build();
        return Batch.builder().metadata(md).from(from).queryTime(Duration.ZERO).publicationTime(new PublicationTime(to))
                .batchData(new BatchData<>(md.getDataTableName() + to, List.of(vd))).build();
    }

    private void complete(int window, Throwable cause) {
        futures.get(window).complete(new BatchPublicationResult(batchIds.get(window), cause));
    }

    private static Metadata table(String name) {
        // argThat returns a placeholder and registers a matcher, so this helper is only valid
        // inside a verify call.
        return argThat(m -> m != null && name.equals(m.getDataTableName()));
    }

    @Test
    void stampsAdvanceOnlyOverTheConfirmedPrefix() {
        when(metadataDAO.getMetadata(GROUP)).thenReturn(List.of(md));
        producer.collectAndProcess(GROUP);
        assertThat(futures).hasSize(3);

        // Window 1 is confirmed while window 0 is still pending, so there is no prefix to store
        // yet.
        complete(1, null);
        verify(batchDAO, never()).updateBatchInfo(any());
        verify(metadataDAO, never()).lockVariablesForChangesIfNeeded(any(), any());

        // Windows 0 and 1 now form a confirmed prefix, so one store covers both batches up to
        // START plus 120.
        complete(0, null);
        ArgumentCaptor<PublicationStatus> status = ArgumentCaptor.forClass(PublicationStatus.class);
        verify(metadataDAO).lockVariablesForChangesIfNeeded(md, START.plusSeconds(120));
        verify(batchDAO).updateBatchInfo(status.capture());
        assertThat(status.getValue().getLastCheckedStamp()).isEqualTo(Timestamp.from(START.plusSeconds(120)));
        assertThat(status.getValue().getPublishedBatches()).hasSize(2);
        // Window 2 is still pending, so the run is not reported finished.
        verify(listener, never()).onProcessingFinish(any());

        complete(2, null);
        verify(metadataDAO).lockVariablesForChangesIfNeeded(md, START.plusSeconds(180));
        verify(listener).onProcessingFinish(new ProcessInfo(1, GROUP));
    }

    @Test
    void failedPublicationLocksMetadataAtLastConfirmedStampWithoutHoldingUpTheGroup() {
        when(metadataDAO.getMetadata(GROUP)).thenReturn(List.of(md));
        producer.collectAndProcess(GROUP);
        // Window 0 succeeds, window 1 fails, and window 2 succeeds after the failure.
        complete(0, null);
        RuntimeException cause = new RuntimeException("publication failed");
        complete(1, cause);
        complete(2, null);

        // The lock uses START plus 60, the end of window 0, the last window confirmed before the
        // failure.
        verify(metadataDAO).lockMetadata(argThat(m -> m.getLockedDue() == cause), eq(START.plusSeconds(60)));
        verify(batchDAO, times(1)).updateBatchInfo(any()); // only for the window confirmed before the failure
        // Window 2's success does not move the stamps past the failed window.
        verify(metadataDAO, never()).lockVariablesForChangesIfNeeded(any(), eq(START.plusSeconds(120)));

        // next run: the group is not skipped as still processing; the locked metadata is not read, the other one is
        Metadata locked = new Metadata(GROUP, "T1", START.plusSeconds(60), false);
        locked.setLockedDue(cause);
        when(metadataDAO.getMetadata(GROUP)).thenReturn(List.of(locked, new Metadata(GROUP, "T2", START, false)));
        producer.collectAndProcess(GROUP);

        verify(metadataDAO, times(2)).getMetadata(GROUP);
        // T1's count stays at the three reads of the first run, so the locked metadata is skipped,
        // while T2 is read for its three windows.
        verify(batchDAO, times(3)).getBatchFor(table("T1"), any(), any());
        verify(batchDAO, times(3)).getBatchFor(table("T2"), any(), any());
    }

    @Test
    void secondFailedBatchOfLockedMetadataKeepsItsLockAndDoesNotHoldUpTheGroup() {
        when(metadataDAO.getMetadata(GROUP)).thenReturn(List.of(md));
        producer.collectAndProcess(GROUP);
        // The very first window fails, so the lock stamp is START, the one the metadata already
        // had. The second failure must not lock it again with a null stamp.
        complete(0, new RuntimeException("record too big"));
        complete(1, new RuntimeException("record too big"));

        verify(metadataDAO).lockMetadata(md, START);
        verify(metadataDAO, never()).lockMetadata(any(), isNull());
        // The run is reported finished even though window 2's future is still pending.
        verify(listener).onProcessingFinish(new ProcessInfo(1, GROUP));

        // Each later run reads the metadata again, so the group is not treated as still busy.
        producer.collectAndProcess(GROUP);
        verify(metadataDAO, times(2)).getMetadata(GROUP);
        producer.collectAndProcess(GROUP); // the skipped locked metadata does not hold up the next run either
        verify(metadataDAO, times(3)).getMetadata(GROUP);
    }

    @Test
    void sendingThatThrowsStillFinishesTheMetadataAndTheGroupRunsAgain() {
        when(metadataDAO.getMetadata(GROUP)).thenReturn(List.of(md));
        // Every window's read throws before anything reaches the processor.
        doThrow(new IllegalArgumentException("unknown status")).when(batchDAO).getBatchFor(any(), any(), any());
        producer.collectAndProcess(GROUP);
        // The test requires only that the finish is reported at least once.
        verify(listener, atLeastOnce()).onProcessingFinish(new ProcessInfo(1, GROUP));

        producer.collectAndProcess(GROUP);
        verify(metadataDAO, times(2)).getMetadata(GROUP);
    }
}
