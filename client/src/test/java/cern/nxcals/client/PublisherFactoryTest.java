/*
 * Runs a publisher end to end against a local Kafka broker and a service stub. It publishes
 * records of the WINCCOA system and reads them back from the topic. It checks that each key and
 * Avro value match the entity the service holds, and that illegal and oversized records are
 * refused. One publisher, with a 1000-byte record limit, serves both tests and is closed after all
 * of them.
 */
package cern.nxcals.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.common.domain.EntityData;
import cern.nxcals.common.domain.RecordKey;
import cern.nxcals.service.client.providers.ServiceClientFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.service.ServiceStub;

/**
 * Needs the Kafka broker on 127.0.0.1:9092 (stubs/kafka/kafka.sh start).
 */
class PublisherFactoryTest {
    private static final String BROKER = "127.0.0.1:9092";
    /**
     * A new name on each run keeps records of earlier runs out of readBack, which starts at the
     * first offset.
     */
    private static final String TOPIC = "client-test-" + System.currentTimeMillis();
    /**
     * The second record uses T0 + 1, and the assertions expect T0 + i by index.
     */
    private static final long T0 = 1_700_000_000_000_000_000L;
    private static Publisher<ImmutableData> publisher;

    @BeforeAll
    static void setUp() throws Exception {
        // The service client is configured from a system property, so this must be set before
        // createPublisher looks the system up.
        System.setProperty("nxcals.service.url", "http://127.0.0.1:" + ServiceStub.start(0));
        Properties properties = new Properties();
        properties.setProperty("bootstrap.servers", BROKER);
        properties.setProperty(PublisherFactory.TOPIC, TOPIC);
        // 1000 bytes lets the small records through and stops the 2000-character value in
        // shouldRefuseIllegalRecords.
        properties.setProperty(PublisherFactory.RECORD_MAX_BYTES, "1000");
        // Throws IllegalArgumentException if the stub knows no system of this name.
        publisher = PublisherFactory.createPublisher("WINCCOA", properties);
    }

    @AfterAll
    static void tearDown() throws Exception {
        publisher.close();
        ServiceStub.stop();
    }

    private static ImmutableData record(String name, long timestamp, double value) {
        // timestamp is added as a long, so it passes the encoder's INT64 check on the time key.
        // value is a double, so it becomes a nullable double field.
        return ImmutableData.builder().add("variable_name", name).add("application_arcgroup", "GROUP")
                .add("timestamp", timestamp).add("value", value).build();
    }

    @Test
    void shouldPublishSyncAndAsyncAndReadBack() throws Exception {
        // One record goes through publish and one through publishAsync, so both paths are covered.
        // readBack reads only partition 0 and the checks match by index, so the two must land
        // there in send order.
        List<ImmutableData> sent = List.of(record("SYS:sync.value", T0, 1.5), record("SYS:async.value", T0 + 1, 2.5));
        assertThat(publisher.publish(sent.get(0))).isNotNull();
        // The timeout keeps the test from hanging if the broker does not answer.
        assertThat(publisher.publishAsync(sent.get(1)).get(30, TimeUnit.SECONDS)).isNotNull();

        List<ConsumerRecord<byte[], byte[]>> read = readBack(sent.size());
        assertThat(read).hasSize(sent.size());
        for (int i = 0; i < sent.size(); i++) {
            ImmutableData data = sent.get(i);
            String name = (String) data.getEntry("variable_name").get();
            // Looks up the entity the publisher caused the service to create, to get the ids the
            // key must carry.
            EntityData entity = ServiceClientFactory.createEntityService()
                    .findBySystemIdAndKeyValues(1L, Map.of("variable_name", name));
            // The expected key is rebuilt from the entity's first history entry: its partition and
            // schema ids.
            RecordKey key = RecordKey.deserialize(read.get(i).key());
            assertThat(key).isEqualTo(RecordKey.builder().systemId(1L).entityId(entity.getId()).timestamp(T0 + i)
                    .partitionId(entity.getFirstEntityHistoryData().getPartitionData().getId())
                    .schemaId(entity.getFirstEntityHistoryData().getSchemaData().getId()).build());

            // The value decodes with the registered schema alone because the sink writes bare Avro
            // binary with no header.
            Schema schema = new Schema.Parser().parse(entity.getFirstEntityHistoryData().getSchemaData().getSchemaJson());
            GenericRecord value = new GenericDatumReader<GenericRecord>(schema)
                    .read(null, DecoderFactory.get().binaryDecoder(read.get(i).value(), null));
            // hasToString is used because Avro may decode strings as Utf8 rather than String.
            assertThat(value.get("variable_name")).hasToString(name);
            assertThat(value.get("application_arcgroup")).hasToString("GROUP");
            assertThat(value.get("timestamp")).isEqualTo(T0 + i);
            assertThat(value.get("value")).isEqualTo(data.getEntry("value").get());
            // The import fields in the value must equal the ids in the key, tying the two
            // together.
            assertThat(value.get("__sys_nxcals_system_id__")).isEqualTo(1L);
            assertThat(value.get("__sys_nxcals_entity_id__")).isEqualTo(entity.getId());
            assertThat(value.get("__sys_nxcals_partition_id__")).isEqualTo(key.getPartitionId());
            assertThat(value.get("__sys_nxcals_schema_id__")).isEqualTo(key.getSchemaId());
            assertThat(value.get("__sys_nxcals_timestamp__")).isEqualTo(T0 + i);
        }
    }

    @Test
    void shouldRefuseIllegalRecords() {
        // Lacks variable_name, so encoding the entity keys fails first and the message names that
        // field.
        ImmutableData noEntityKey = ImmutableData.builder().add("application_arcgroup", "GROUP")
                .add("timestamp", T0).add("value", 1.0).build();
        // Carries a system field name that is not one of the system's key names.
        ImmutableData systemField = ImmutableData.builder().add("variable_name", "SYS:illegal.value")
                .add("application_arcgroup", "GROUP").add("timestamp", T0).add("__sys_nxcals_entity_id__", 5L)
                .build();
        // 2000 characters, well past the 1000-byte limit set in setUp.
        ImmutableData tooBig = ImmutableData.builder().add("variable_name", "SYS:big.value")
                .add("application_arcgroup", "GROUP").add("timestamp", T0).add("value", "x".repeat(2000)).build();

        // isExactlyInstanceOf proves publish rethrows the cause itself rather than wrapping it in
        // IllegalStateException.
        assertThatThrownBy(() -> publisher.publish(noEntityKey)).isExactlyInstanceOf(IllegalRecordRuntimeException.class)
                .hasMessageContaining("variable_name");
        assertThatThrownBy(() -> publisher.publish(systemField)).isExactlyInstanceOf(IllegalRecordRuntimeException.class)
                .hasMessageContaining("__sys_nxcals_entity_id__");
        assertThatThrownBy(() -> publisher.publish(tooBig)).isInstanceOf(RecordTooBigRuntimeException.class);
        // On the async path the same error comes out of get as the cause of an ExecutionException.
        assertThatThrownBy(() -> publisher.publishAsync(systemField).get(30, TimeUnit.SECONDS))
                .isInstanceOf(ExecutionException.class).hasCauseInstanceOf(IllegalRecordRuntimeException.class);
    }

    private static List<ConsumerRecord<byte[], byte[]>> readBack(int count) {
        Properties properties = new Properties();
        properties.setProperty("bootstrap.servers", BROKER);
        // No group id is set, so no offsets are committed and the partition is assigned by hand
        // below.
        properties.setProperty("enable.auto.commit", "false");
        List<ConsumerRecord<byte[], byte[]>> read = new ArrayList<>();
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(properties, new ByteArrayDeserializer(),
                new ByteArrayDeserializer())) {
            TopicPartition partition = new TopicPartition(TOPIC, 0);
            consumer.assign(List.of(partition));
            // Reads from the start, since each run's topic is new.
            consumer.seekToBeginning(List.of(partition));
            // Polls for up to 30 seconds. On timeout the list comes back short and the size
            // assertion fails.
            long end = System.currentTimeMillis() + 30_000;
            while (read.size() < count && System.currentTimeMillis() < end) {
                consumer.poll(Duration.ofMillis(500)).forEach(read::add);
            }
        }
        return read;
    }
}
