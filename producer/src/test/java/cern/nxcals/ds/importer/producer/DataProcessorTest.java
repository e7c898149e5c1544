/*
 * Checks how DataProcessor splits a batch into sub-batches of the configured size and sends them
 * in order. The batch's future must complete under the batch id only after every sub-batch
 * succeeds, or at once with the first failure's cause. The mocked publisher records each sub-batch
 * it is sent and returns a future that the test completes by index, so the test can choose any
 * completion order.
 */
package cern.nxcals.ds.importer.producer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.*;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.NxcalsPublisher;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataProcessorTest {
    @SuppressWarnings("unchecked")
    private final NxcalsPublisher<BatchDataX> publisher = mock(NxcalsPublisher.class);
    private final List<BatchDataX> sent = new ArrayList<>();
    private final List<CompletableFuture<BatchPublicationResult>> futures = new ArrayList<>();
    /**
     * Five values stamped 0 to 4, so a batch size of 2 yields sub-batches of 2, 2 and 1.
     */
    private final List<ImmutableData> data = LongStream.range(0, 5)
            .mapToObj(i -> ImmutableData.builder().add("timestamp", i).build()).collect(Collectors.toList());
    private CompletableFuture<BatchPublicationResult> result;

    @BeforeEach
    void processBatchOfFiveWithBatchSizeTwo() throws InterruptedException {
        when(publisher.send(any())).thenAnswer(inv -> {
            sent.add(inv.getArgument(0));
            futures.add(new CompletableFuture<>());
            return futures.get(futures.size() - 1);
        });
        DataProcessor processor = new DataProcessor(publisher);
        processor.setBatchSize(2);
        result = processor.process(new BatchDataX("batch", data));
    }

    private void complete(int subBatch, Throwable cause) {
        // Each result carries the id of its own sub-batch, not the id of the whole batch.
        futures.get(subBatch).complete(new BatchPublicationResult(sent.get(subBatch).getId(), cause));
    }

    @Test
    void sendsSubBatchesAndCompletesOnlyAfterAllSucceed() {
        assertThat(sent).extracting(b -> b.getData().size()).containsExactly(2, 2, 1);
        assertThat(sent.stream().flatMap(b -> b.getData().stream())).containsExactlyElementsOf(data);

        // The last and first sub-batches succeed while the middle one is still pending, so the
        // batch must not be done yet.
        complete(2, null);
        complete(0, null);
        assertThat(result).isNotDone();

        complete(1, null);
        assertThat(result).isCompletedWithValue(new BatchPublicationResult("batch", null));
    }

    @Test
    void firstFailedSubBatchFailsTheBatchAtOnce() {
        IllegalStateException cause = new IllegalStateException("sub-batch failed");
        // Sub-batches 0 and 2 are still pending, yet this one failure completes the batch with its
        // cause.
        complete(1, cause);
        assertThat(result).isCompletedWithValue(new BatchPublicationResult("batch", cause));
    }
}
