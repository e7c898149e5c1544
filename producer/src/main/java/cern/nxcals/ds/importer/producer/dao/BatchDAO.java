package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl.PublicationStatus;

import java.time.Duration;
import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Reads batches of archived values and records what was published of them.
 */
public interface BatchDAO {

    /**
     * The values of the metadata's variables stamped in the window (from, to].
     */
    Batch getBatchFor(Metadata metadata, Instant from, Instant to);

    /**
     * Moves the variables' stamps and statuses and writes the audit of the published batches.
     */
    void updateBatchInfo(PublicationStatus status);

    /**
     * The values read for one window, with the time the read took and, if it failed, why.
     */
    @Getter
    @Builder
    @ToString(of = { "metadata", "from", "publicationTime", "cause" })
    class Batch {
        private final Metadata metadata;
        private final Instant from;
        private final BatchData<VariableData> batchData;
        private final PublicationTime publicationTime;
        private final Duration queryTime;
        private final Throwable cause;
        @Setter
        private Instant logStartTime;
        @Setter
        private Instant logEndTime;

        // A batch is in error exactly when a cause is set; the log stamps are set after the batch
        // is built.
        public boolean inError() {
            return cause != null;
        }
    }

    /**
     * The end of a published window and whether its publication is confirmed. Ordered and compared by the end only,
     * so that it can be found in sets while its done flag changes.
     */
    @ToString
    @EqualsAndHashCode(of = "until")
    class PublicationTime implements Comparable<PublicationTime> {
        /**
         * NONE ends at the epoch, so it sorts before any real publication time and equals any
         * other time ending there.
         */
        public static final PublicationTime NONE = new PublicationTime(Instant.EPOCH);

        @Getter
        private final Instant until;
        /**
         * Volatile, so a done() made on one thread is seen by readers on others.
         */
        private volatile boolean done;

        public PublicationTime(Instant until) {
            this.until = until;
        }

        public void done() {
            done = true;
        }

        public boolean isDone() {
            return done;
        }

        /**
         * Consistent with equals, as both use until only.
         */
        @Override
        public int compareTo(PublicationTime other) {
            return until.compareTo(other.until);
        }
    }
}
