/*
 * Checks RecordKey's byte form: five longs, including Long.MAX_VALUE and a negative, survive
 * serialize and deserialize, while isValid and deserialize refuse arrays of the wrong length or
 * with a changed header byte.
 */
package cern.nxcals.common.domain;

import org.junit.jupiter.api.Test;
import static org.assertj.core.api.Assertions.*;

class RecordKeyTest {
    private static final RecordKey KEY = new RecordKey(1L, 2L, 3L, Long.MAX_VALUE, -5L);

    @Test
    void serializeThenDeserializeKeepsAllFiveLongs() {
        assertThat(RecordKey.deserialize(KEY.serialize())).isEqualTo(KEY);
    }

    @Test
    void isValidChecksLengthAndMagicBytes() {
        byte[] bytes = KEY.serialize();
        assertThat(RecordKey.isValid(bytes)).isTrue();
        // An array one byte shorter than a real key fails on length alone.
        assertThat(RecordKey.isValid(new byte[bytes.length - 1])).isFalse();
        // Zeroing the second byte keeps the length right, so isValid must also check the header
        // bytes.
        bytes[1] = 0;
        assertThat(RecordKey.isValid(bytes)).isFalse();
    }

    @Test
    void deserializeRejectsBadArray() {
        assertThatThrownBy(() -> RecordKey.deserialize(new byte[10])).isInstanceOf(IllegalArgumentException.class);
    }
}
