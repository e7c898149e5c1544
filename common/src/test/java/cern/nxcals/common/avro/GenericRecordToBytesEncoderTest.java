/*
 * Pins the byte layout of GenericRecordToBytesEncoder: a zero first byte, then the schema id field
 * as eight bytes, most significant first. These are followed by the same bare Avro body
 * DefaultGenericRecordToBytesEncoder writes. The encoder must also throw IllegalStateException
 * when the id field is an int or a nullable long left unset.
 */
package cern.nxcals.common.avro;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.io.DecoderFactory;
import org.junit.jupiter.api.Test;
import java.util.Arrays;
import static org.assertj.core.api.Assertions.*;

class GenericRecordToBytesEncoderTest {
    private static final String ID = "__sys_nxcals_schema_id__";

    @Test
    void writesMagicByteSchemaIdThenAvroBody() throws Exception {
        Schema schema = SchemaBuilder.record("r").fields().requiredLong(ID).requiredString("name")
                .requiredDouble("value").endRecord();
        // An id with distinct bytes 1 to 8 makes their order visible in the output.
        GenericRecord record = new GenericRecordBuilder(schema).set(ID, 0x0102030405060708L).set("name", "dev")
                .set("value", 1.5).build();
        byte[] bytes = GenericRecordToBytesEncoder.convertToBytes(record);
        assertThat(bytes[0]).isZero();
        // Bytes 1 to 8 hold the id, most significant byte first.
        assertThat(Arrays.copyOfRange(bytes, 1, 9)).containsExactly(1, 2, 3, 4, 5, 6, 7, 8);
        assertThat(Arrays.copyOfRange(bytes, 9, bytes.length))
                .isEqualTo(DefaultGenericRecordToBytesEncoder.convertToBytes(record));
        GenericRecord decoded = new GenericDatumReader<GenericRecord>(schema)
                .read(null, DecoderFactory.get().binaryDecoder(bytes, 9, bytes.length - 9, null));
        assertThat(decoded).hasToString(record.toString()); // all values, Utf8 and String print alike
    }

    @Test
    void schemaIdThatIsNotALongIsRejected() {
        GenericRecord intId = new GenericData.Record(SchemaBuilder.record("r").fields().requiredInt(ID).endRecord());
        intId.put(ID, 5);
        // optionalLong makes the field a null union. Since it is never set, its value is null.
        GenericRecord nullId = new GenericData.Record(
                SchemaBuilder.record("r").fields().optionalLong(ID).endRecord());
        assertThatThrownBy(() -> GenericRecordToBytesEncoder.convertToBytes(intId))
                .isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> GenericRecordToBytesEncoder.convertToBytes(nullId))
                .isInstanceOf(IllegalStateException.class);
    }
}
