/*
 * Holds four Micrometer counters registered once, in the constructor, under fixed names. Each
 * package-private method adds one to exactly one counter, so only code in this package can record
 * publisher events.
 */
package cern.nxcals.ds.importer.consumer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.stereotype.Component;

/**
 * Counts the batches and records that go through the NXCALS publisher.
 */
@Component
public class PublisherStatsCollector {
    private static final String BATCHES = "winccoa.publisher.batches";
    private static final String RECORDS_SEND = "winccoa.publisher.records.send";
    private static final String RECORDS_SENT = "winccoa.publisher.records.sent";
    private static final String RECORDS_RETRY = "winccoa.publisher.records.retry";

    private final Counter batches;
    private final Counter recordsSend;
    private final Counter recordsSent;
    private final Counter recordsRetry;

    /**
     * MeterRegistry.counter returns the existing counter for a name already registered, so
     * collectors built on one registry share their counts.
     */
    public PublisherStatsCollector(MeterRegistry registry) {
        batches = registry.counter(BATCHES);
        recordsSend = registry.counter(RECORDS_SEND);
        recordsSent = registry.counter(RECORDS_SENT);
        recordsRetry = registry.counter(RECORDS_RETRY);
    }

    /**
     * Each call counts one batch.
     */
    void batch() {
        batches.increment();
    }

    /**
     * Counts one record handed over for sending, under the "send" counter.
     */
    void sendRecord() {
        recordsSend.increment();
    }

    /**
     * Counts one record confirmed sent, kept apart from the "send" counter.
     */
    void sentRecord() {
        recordsSent.increment();
    }

    /**
     * Counts one record put back for another attempt.
     */
    void retryRecord() {
        recordsRetry.increment();
    }
}
