package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Objects;

/**
 * Gives the end stamps of the query windows of a group's metadata. Window ends are aligned on whole minutes, so the
 * windows of all the group's metadata end at the same instants, and a window is at most windowSeconds long.
 */
class MetaDataQueryToTimeAligner {
    private final int windowSeconds;

    MetaDataQueryToTimeAligner(Collection<Metadata> metadata, int windowSeconds) {
        // Only the nullness of metadata is checked; the collection itself is not kept.
        Objects.requireNonNull(metadata);
        this.windowSeconds = windowSeconds;
    }

    /**
     * The end of the first window after the metadata's last checked stamp.
     */
    Instant getInitialToTime(Metadata metadata) {
        return getNextToTime(metadata.getLastCheckedUtcStamp());
    }

    /**
     * The end of the window that starts at the given stamp: the last whole minute within the window, or the full
     * window when no whole minute falls inside it.
     */
    Instant getNextToTime(Instant from) {
        Instant to = from.plusSeconds(windowSeconds);
        Instant aligned = alignTime(to, false);
        // The aligned end can fall at or before the start when the window is shorter than the gap
        // to the previous whole minute, so the unaligned end is kept then. With windowSeconds 60,
        // from 10:00:30 gives 10:01:00; with 20 it gives 10:00:50.
        return aligned.isAfter(from) ? aligned : to;
    }

    /**
     * Aligns the stamp on a whole minute, the next one when up is true and the stamp is not already aligned, the
     * previous one otherwise.
     */
    static Instant alignTime(Instant time, boolean up) {
        Instant truncated = time.truncatedTo(ChronoUnit.MINUTES);
        // An already aligned stamp is returned as is in both directions: 10:00:30 up gives
        // 10:01:00, and 10:01:00 up stays 10:01:00.
        return up && truncated.isBefore(time) ? truncated.plus(1, ChronoUnit.MINUTES) : truncated;
    }
}
