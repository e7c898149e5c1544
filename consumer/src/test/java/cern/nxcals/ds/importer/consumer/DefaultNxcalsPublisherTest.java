/*
 * Tests DefaultNxcalsPublisher against a mocked NXCALS Publisher. send turns a batch into records
 * on a Channel and returns a future of the batch result; each readAndPublish call drains the
 * channel and publishes what it finds. Both executors are Runnable::run, so work runs on the
 * calling thread and results can be asserted right after readAndPublish. The tests cover a retried
 * timeout, an illegal record failing the batch, and reuse of a batch id while records are still in
 * flight.
 */
package cern.nxcals.ds.importer.consumer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.*;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.IllegalRecordRuntimeException;
import cern.nxcals.client.Publisher;
import cern.nxcals.client.Result;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class DefaultNxcalsPublisherTest {
    @SuppressWarnings("unchecked")
    private final Publisher<ImmutableData> nxcals = mock(Publisher.class);
    /**
     * The Channel holds up to 100 records, and BatchRecordDataX::new wraps each datum together
     * with its batch id.
     */
    private final DefaultNxcalsPublisher publisher = new DefaultNxcalsPublisher(
            new Channel<>(100, BatchRecordDataX::new), nxcals, () -> 100, Runnable::run, Runnable::run,
            new PublisherStatsCollector(new SimpleMeterRegistry()));

    /**
     * The failure message is expected to read "<variable_name> at <timestamp>", for example "a at
     * 42".
     */
    private static ImmutableData record(String name) {
        return ImmutableData.builder().add("variable_name", name).add("timestamp", 42L).build();
    }

    private static CompletableFuture<Result> ok() {
        return CompletableFuture.completedFuture(mock(Result.class));
    }

    @Test
    void retryableFailureIsPutBackOnTheChannelAndBatchSucceedsOnceRepublished() throws Exception {
        ImmutableData a = record("a");
        ImmutableData b = record("b");
        // Record a times out on its first attempt and succeeds on its second; b succeeds at once.
        when(nxcals.publishAsync(eq(a), any())).thenReturn(CompletableFuture.failedFuture(new TimeoutException()), ok());
        when(nxcals.publishAsync(eq(b), any())).thenReturn(ok());
        CompletableFuture<BatchPublicationResult> task = publisher.send(new BatchDataX("batch", List.of(a, b)));

        // First read: a fails with a timeout and goes back on the channel, while b succeeds. The
        // batch stays open because a is unresolved.
        publisher.readAndPublish();
        assertThat(task).isNotDone();

        // Second read: a is published again and succeeds. The batch then completes with a null
        // cause, after two attempts for a and one for b.
        publisher.readAndPublish();
        assertThat(task).isCompletedWithValue(new BatchPublicationResult("batch", null));
        verify(nxcals, times(2)).publishAsync(eq(a), any());
        verify(nxcals, times(1)).publishAsync(eq(b), any());
    }

    /**
     * Covers both a bare IllegalRecordRuntimeException and one wrapped as the cause of another
     * exception.
     */
    static Stream<Throwable> illegalRecordFailures() {
        return Stream.of(new IllegalRecordRuntimeException("bad record"),
                new RuntimeException("send failed", new IllegalRecordRuntimeException("bad record")));
    }

    @ParameterizedTest
    @MethodSource("illegalRecordFailures")
    void illegalRecordFailsTheBatchAtOnceWithoutRetry(Throwable failure) throws Exception {
        ImmutableData a = record("a");
        when(nxcals.publishAsync(eq(a), any())).thenReturn(CompletableFuture.failedFuture(failure));
        CompletableFuture<BatchPublicationResult> task = publisher.send(new BatchDataX("batch", List.of(a)));

        // One read is enough: the illegal record fails the batch without waiting for a retry.
        publisher.readAndPublish();
        assertThat(task).isDone();
        Throwable cause = task.join().getCause();
        assertThat(cause).hasMessageContaining("a at 42").hasCause(failure);

        // A second read must not publish a again, because the failed record was not re-queued.
        publisher.readAndPublish();
        verify(nxcals, times(1)).publishAsync(eq(a), any());
    }

    /**
     * A null outcome means b's send succeeds; otherwise b fails with an illegal record.
     */
    static Stream<Throwable> outcomesOfARecordStillInFlight() {
        return Stream.of(null, new IllegalRecordRuntimeException("bad record"));
    }

    @ParameterizedTest
    @MethodSource("outcomesOfARecordStillInFlight")
    void recordsInFlightAfterAPermanentFailureKeepTheBatchIdUntilTheyFinish(Throwable outcome) throws Exception {
        ImmutableData a = record("a");
        ImmutableData b = record("b");
        ImmutableData c = record("c");
        // b's future is left incomplete, so b is still in flight when a's failure closes the
        // batch.
        CompletableFuture<Result> bInFlight = new CompletableFuture<>();
        when(nxcals.publishAsync(eq(a), any()))
                .thenReturn(CompletableFuture.failedFuture(new IllegalRecordRuntimeException("bad record")));
        when(nxcals.publishAsync(eq(b), any())).thenReturn(bInFlight);
        when(nxcals.publishAsync(eq(c), any())).thenReturn(ok());
        CompletableFuture<BatchPublicationResult> failed = publisher.send(new BatchDataX("batch", List.of(a, b)));
        publisher.readAndPublish();
        assertThat(failed.join().getCause()).hasMessageContaining("a at 42");

        // A second batch with the same id arrives while b is still unresolved. Its result is
        // expected to carry an IllegalStateException, whichever way b ends.
        CompletableFuture<BatchPublicationResult> resent = publisher.send(new BatchDataX("batch", List.of(c)));
        if (outcome == null) {
            bInFlight.complete(mock(Result.class));
        } else {
            bInFlight.completeExceptionally(outcome);
        }
        assertThat(resent.join().getCause()).isInstanceOf(IllegalStateException.class);
        // However b ends, the first batch keeps the failure caused by a.
        assertThat(failed.join().getCause()).hasMessageContaining("a at 42");

        // Once b has finished, the id is free again, and a new batch under it publishes normally.
        CompletableFuture<BatchPublicationResult> sentAgain = publisher.send(new BatchDataX("batch", List.of(c)));
        publisher.readAndPublish();
        assertThat(sentAgain).isCompletedWithValue(new BatchPublicationResult("batch", null));
    }
}
