/*
 * Checks how MetaDataQueryToTimeAligner picks the end of a query window. It moves the window end
 * back onto the last whole minute inside the window when there is one, and keeps the full length
 * otherwise. alignTime rounds an instant to a whole minute in either direction.
 */
package cern.nxcals.ds.importer.producer;

import static org.assertj.core.api.Assertions.assertThat;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetaDataQueryToTimeAlignerTest {
    private static final Instant ALIGNED = Instant.parse("2024-01-01T10:00:00Z");
    /**
     * ALIGNED is a whole minute, and UNALIGNED lies 10 s after it.
     */
    private static final Instant UNALIGNED = ALIGNED.plusSeconds(10);

    @Test
    void initialWindowFromUnalignedStampEndsOnLastWholeMinuteWithinWindow() {
        // Starting 10 s past the minute with a 300 s window, the raw end would be 310 s. The last
        // whole minute inside the window is at 300 s, so the window shrinks to 290 s.
        Metadata md = new Metadata(1, "T", UNALIGNED, false);
        assertThat(new MetaDataQueryToTimeAligner(List.of(md), 300).getInitialToTime(md))
                .isEqualTo(ALIGNED.plusSeconds(300));
    }

    @Test
    void nextWindowFromAlignedStampIsAFullAlignedWindow() {
        assertThat(new MetaDataQueryToTimeAligner(List.of(), 300).getNextToTime(ALIGNED))
                .isEqualTo(ALIGNED.plusSeconds(300));
    }

    @Test
    void windowWithoutWholeMinuteInsideKeepsItsFullLength() {
        // From 10 s to 40 s past the minute there is no whole minute inside the window, so the end
        // stays at UNALIGNED + 30 s.
        assertThat(new MetaDataQueryToTimeAligner(List.of(), 30).getNextToTime(UNALIGNED))
                .isEqualTo(UNALIGNED.plusSeconds(30));
    }

    @Test
    void alignTimeRoundsUnalignedUpOrDownAndKeepsAligned() {
        // Rounding up from 10 s past the minute gives the next minute, and rounding down gives the
        // previous one. An aligned time stays the same either way.
        assertThat(MetaDataQueryToTimeAligner.alignTime(UNALIGNED, true)).isEqualTo(ALIGNED.plusSeconds(60));
        assertThat(MetaDataQueryToTimeAligner.alignTime(UNALIGNED, false)).isEqualTo(ALIGNED);
        assertThat(MetaDataQueryToTimeAligner.alignTime(ALIGNED, true)).isEqualTo(ALIGNED);
        assertThat(MetaDataQueryToTimeAligner.alignTime(ALIGNED, false)).isEqualTo(ALIGNED);
    }
}
