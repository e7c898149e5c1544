/*
 * Turns a RecordData into a Kafka producer record. The record's entries and five import ids are
 * put into an Avro GenericRecord of the entity's schema, which is encoded to bytes and checked
 * against the size limit. It is then sent with a serialized RecordKey as the key. Parsed schemas
 * are cached by their JSON text in a map shared by every send. The producer's completion is passed
 * on to the DefaultCallback as a KafkaResult, or as null with the exception.
 */
package cern.nxcals.client;

import cern.cmw.datax.ImmutableEntry;
import cern.nxcals.common.SystemFields;
import cern.nxcals.common.avro.DefaultGenericRecordToBytesEncoder;
import cern.nxcals.common.domain.RecordKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Sends each record to one Kafka topic: the key is the {@link RecordKey}, the value the bare Avro bytes of the record
 * in its registered schema, with the import system fields filled. A record whose value bytes pass maxRecordBytes is
 * refused before sending.
 */
@RequiredArgsConstructor
class KafkaDataSink implements DataSink<RecordData, DefaultCallback> {
    /**
     * Keyed by the schema JSON, so each distinct text is parsed once. It is a concurrent map
     * because send can run on several publisher threads at once.
     */
    private final Map<String, Schema> schemas = new ConcurrentHashMap<>();
    @NonNull
    private final Producer<byte[], byte[]> producer;
    @NonNull
    private final String topic;
    /**
     * Applies to the encoded value only; the key is not counted. With 1000, a record holding a
     * 2000-character string fails.
     */
    private final int maxRecordBytes;

    @Override
    public void send(RecordData recordData, DefaultCallback callback) {
        // Encoding comes first because the limit is measured on the encoded bytes.
        byte[] value = DefaultGenericRecordToBytesEncoder.convertToBytes(toGenericRecord(recordData));
        if (value.length > maxRecordBytes) {
            throw new RecordTooBigRuntimeException("Record of " + value.length + " bytes passes the limit of "
                    + maxRecordBytes + ": " + recordData.getEntityKeyValues());
        }
        byte[] key = RecordKey.serialize(recordData.getSystemId(), recordData.getPartitionId(),
                recordData.getSchemaId(), recordData.getEntityId(), recordData.getTimestamp());
        // metadata is read only when exception is null; on failure the callback gets a null result
        // and the exception.
        producer.send(new ProducerRecord<>(topic, key, value), (metadata, exception) -> callback.accept(
                exception == null ? new KafkaResult(metadata.partition(), metadata.offset()) : null, exception));
    }

    private GenericRecord toGenericRecord(RecordData recordData) {
        Schema schema = schemas.computeIfAbsent(recordData.getSchemaData().getSchemaJson(),
                json -> new Schema.Parser().parse(json));
        GenericRecord record = new GenericData.Record(schema);
        for (ImmutableEntry entry : recordData.getData().getEntries()) {
            // put on a GenericData.Record throws for an unknown field name. Checking here refuses
            // the record instead, with the entity's key values in the message.
            if (schema.getField(entry.getName()) == null) {
                throw new IllegalRecordRuntimeException("Field " + entry.getName() + " is not in the schema of "
                        + recordData.getEntityKeyValues());
            }
            record.put(entry.getName(), entry.get());
        }
        // The import ids are set after the entries, so the record always carries the ids held in
        // RecordData.
        record.put(SystemFields.NXC_SYSTEM_ID.getValue(), recordData.getSystemId());
        record.put(SystemFields.NXC_PARTITION_ID.getValue(), recordData.getPartitionId());
        record.put(SystemFields.NXC_ENTITY_ID.getValue(), recordData.getEntityId());
        record.put(SystemFields.NXC_SCHEMA_ID.getValue(), recordData.getSchemaId());
        record.put(SystemFields.NXC_TIMESTAMP.getValue(), recordData.getTimestamp());
        return record;
    }

    @Override
    public void close() {
        // KafkaProducer.close waits for pending sends before it returns.
        producer.close();
    }
}
