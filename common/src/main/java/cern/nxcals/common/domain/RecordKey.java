package cern.nxcals.common.domain;

import lombok.Builder;
import lombok.Value;

import java.nio.ByteBuffer;

/**
 * Key used in Kafka. It is a binary class that holds information about record that is sent to Kafka. 5 longs and raw
 * bytes are used:
 * <ul>
 * <li>which system</li>
 * <li>which partition in that system</li>
 * <li>which entity in that partition</li>
 * <li>which schema defines entity</li>
 * <li>which timestamp the record has</li>
 * <li>bytes that may be used in the future</li>
 * </ul>
 */
@Value
@Builder
public class RecordKey {
    /**
     * 2 magic bytes + 2 version bytes + 5 longs (40) + 4 reserved longs (32) = 76 bytes.
     */
    private static final int SIZE = Short.BYTES + Short.BYTES + Long.BYTES * 5 + Long.BYTES * 4;
    private static final byte[] MAGIC_BYTES = new byte[] { (byte) 0x80, (byte) 0x80 };
    private static final short PROTOCOL_VERSION = 1; //written right after the magic bytes

    long systemId;
    long partitionId;
    long schemaId;
    long entityId;
    long timestamp;

    /**
     * Serializes this object to byte array
     *
     * @return array of bytes in the given order
     */
    public byte[] serialize() {
        return serialize(systemId, partitionId, schemaId, entityId, timestamp);
    }

    /**
     * Serializes all params to {@link RecordKey}.
     *
     * @param systemId - long value
     * @param partitionId - long value
     * @param schemaId - long value
     * @param entityId - long value
     * @param timestamp - long value
     * @return array of bytes in the given order
     */
    public static byte[] serialize(long systemId, long partitionId, long schemaId, long entityId, long timestamp) {
        ByteBuffer buffer = ByteBuffer.allocate(SIZE);
        // The order of the five longs must match the constructor order used in deserialize. All
        // values are written big-endian.
        return buffer.put(MAGIC_BYTES).putShort(PROTOCOL_VERSION).putLong(systemId).putLong(partitionId)
                .putLong(schemaId).putLong(entityId).putLong(timestamp)
                //fields below can be used in the future
                .putLong(0).putLong(0).putLong(0).putLong(0).array();
    }

    /**
     * Deserialize key from byte array
     *
     * @param array - properly serialized key
     * @return object out of byte array
     */
    public static RecordKey deserialize(byte[] array) {
        if (!isValid(array)) {
            throw new IllegalArgumentException("Invalid record key array");
        }
        // Reading starts after the magic bytes, at offset 2.
        ByteBuffer buffer = ByteBuffer.wrap(array, MAGIC_BYTES.length, array.length - MAGIC_BYTES.length);
        //skip the protocol version
        buffer.getShort();
        // Java evaluates arguments left to right, so the longs are read in the order written. The
        // 4 reserved longs are not read.
        return new RecordKey(buffer.getLong(), buffer.getLong(), buffer.getLong(), buffer.getLong(), buffer.getLong());
    }

    /**
     * Checks if array is a valid Record Key
     *
     * @param array of bytes
     * @return true if valid
     */
    public static boolean isValid(byte[] array) {
        // Only the length and the magic bytes are checked, not the protocol version. A null array
        // throws NullPointerException.
        return array.length == SIZE && array[0] == MAGIC_BYTES[0] && array[1] == MAGIC_BYTES[1];
    }

    public static RecordKeyBuilder builder() {
        return new RecordKeyBuilder();
    }
}
