package cern.nxcals.common.avro;

import cern.nxcals.common.Schemas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;

/**
 * Transformation of the {@link GenericRecord} to byte array. Use {@link #convertToBytes(GenericRecord)} to serialize
 * {@link GenericRecord} to byte[].
 * <p>
 * The output starts with a magic byte and the schema id of the record, followed by the Avro binary encoding.
 */
@Deprecated
public class GenericRecordToBytesEncoder {

    private static final byte MAGIC_BYTE = 0x0;

    private GenericRecordToBytesEncoder() {
        throw new IllegalStateException("GenericRecordToBytesEncoder class");
    }

    public static byte[] convertToBytes(GenericRecord newRecord) {
        try (ByteArrayOutputStream bytesOut = new ByteArrayOutputStream()) {
            // Header order is fixed for readers: 1 magic byte, then the 8 byte schema id, then the
            // record.
            bytesOut.write(MAGIC_BYTE);
            long schemaId = getSchemaIdFrom(newRecord);
            // ByteBuffer is big-endian by default, so schema id 5 becomes 00 00 00 00 00 00 00 05
            // and the header is 9 bytes.
            bytesOut.write(ByteBuffer.allocate(Long.BYTES).putLong(schemaId).array());

            // The direct encoder writes straight to bytesOut, so the record follows the header
            // without a flush.
            BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(bytesOut, null);
            DatumWriter<GenericRecord> writer = new GenericDatumWriter<>(newRecord.getSchema());
            writer.write(newRecord, encoder);
            return bytesOut.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException("Exception while creating byte array", e);
        }
    }

    /**
     * The field must hold a Long; a missing field, null or an Integer id throws instead of being
     * converted.
     */
    private static long getSchemaIdFrom(GenericRecord newRecord) {
        Object id = newRecord.get(Schemas.SCHEMA_ID.getFieldName());
        if (id instanceof Long) {
            return (long) id;
        } else {
            throw new IllegalStateException("Cannot find schema id in record");
        }
    }
}
