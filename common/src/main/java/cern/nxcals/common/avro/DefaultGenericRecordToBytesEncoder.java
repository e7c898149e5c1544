package cern.nxcals.common.avro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;

/**
 * Transformation of the {@link GenericRecord} to byte array. The transformed data cannot be deserialized into {@link
 * GenericRecord} back !
 * <p>
 * For the bytes that can be deserialized into {@link GenericRecord} use
 * {@link cern.nxcals.common.avro.GenericRecordToBytesEncoder}
 *
 */
public class DefaultGenericRecordToBytesEncoder {

    private DefaultGenericRecordToBytesEncoder() {
        throw new IllegalStateException("DefaultGenericRecordToBytesEncoder class should not be instantiated");
    }

    /**
     * The output is bare Avro binary with no schema or schema id, so only a reader holding the
     * exact writer schema can decode it.
     */
    public static byte[] convertToBytes(GenericRecord newRecord) {
        try (ByteArrayOutputStream bytesOut = new ByteArrayOutputStream()) {
            // The direct encoder does not buffer, so the bytes are already in the stream when
            // toByteArray is called and no flush is needed.
            BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(bytesOut, null);
            DatumWriter<GenericRecord> writer = new GenericDatumWriter<>(newRecord.getSchema());
            writer.write(newRecord, encoder);
            return bytesOut.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException("Exception while creating byte array", e);
        }
    }
}
