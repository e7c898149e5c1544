/*
 * Runs the data producer end to end in a Spring Boot context against an in-memory database built
 * from db/schema.sql, the ServiceStub HTTP service and a local Kafka broker. Each test inserts
 * categories, variables and archived values through JdbcTemplate and calls collectAndProcess for
 * one transfer group. It then uses await to poll the status tables until the expected state
 * appears, instead of asserting when the call returns. Published records are read back with a
 * plain consumer and decoded with the schema the service holds for the entity. Both tests share
 * one database and one topic, so queries and reads filter by group or variable id.
 */
package cern.nxcals.ds.importer.producer;

import static org.assertj.core.api.Assertions.assertThat;

import cern.nxcals.common.domain.RecordKey;
import cern.nxcals.common.utils.TimeUtils;
import cern.nxcals.service.client.api.EntityService;
import cern.nxcals.service.client.providers.ServiceClientFactory;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.service.ServiceStub;

/**
 * The data transfer program on the stand-ins: the Oracle one (in memory), the remote service's, and the Kafka broker
 * on 127.0.0.1:9092 (stubs/kafka/kafka.sh start).
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:oracle-h2:mem:transfer;DB_CLOSE_DELAY=-1",
        "spring.datasource.driver-class-name=stubs.oracle.OracleH2Driver",
        "spring.sql.init.mode=always",
        "spring.sql.init.schema-locations=classpath:db/schema.sql",
        "winccoa.producer.group.ids=1,2",
        "winccoa.producer.initial.delay.seconds=3600",
        "winccoa.producer.kafka.bootstrap.servers=127.0.0.1:9092",
        "winccoa.producer.record.max.bytes=400" })
class DataTransferTest {
    // A new topic name on every run, so reading from the beginning finds no records left by
    // earlier runs.
    private static final String TOPIC = "transfer-test-" + System.currentTimeMillis();
    // T0 is a whole minute two hours back, so every stamp(seconds) used here, up to 700 s, lies in
    // the past. decode turns key times back into seconds after this instant.
    private static final Instant T0 = Instant.now().minus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MINUTES);

    @Autowired
    private DataProducer dataProducer;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private MeterRegistry meterRegistry;

    // Runs before the context is built. It starts ServiceStub on the port it picks from 0 and sets
    // the base URL property that ServiceClientFactory reads whenever it creates a client, so the
    // URL is in place before any bean or decode creates one.
    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        System.setProperty("nxcals.service.url", "http://127.0.0.1:" + ServiceStub.start(0));
        registry.add("winccoa.producer.kafka.topic", () -> TOPIC);
    }

    @AfterAll
    static void stopService() {
        ServiceStub.stop();
    }

    @Test
    void shouldTransferArchivedValuesOfGroup() throws IOException {
        // Group 1 gets category 1. V1 is already registered and checked up to T0, while V2 is new
        // and never checked. Each variable uses its own id as element id, so addValue(1, ...)
        // archives a value for V1.
        addCategory(1);
        addVariable(1, "GROUP1:V1", "REGISTERED_ENTITY", 1, T0);
        addVariable(2, "GROUP1:V2", "NEW", 1, null);
        addValue(1, 60, 1.5);
        addValue(1, 90, 2.5);
        addValue(1, 200, null); // no value archived: published as null, not as 0
        addValue(1, 400, 3.5);
        addValue(2, 120, 7.25);
        addValue(2, 130, 7.5);
        // A pending rename of V1 in the same group, which the test later expects to end with
        // status LOCKED and V1 locked.
        jdbc.update("insert into variable_changes (change_id, old_name, new_name, status, group_id) "
                + "values (1, 'GROUP1:V1', 'GROUP1:V1_NEW', 'NEW', 1)");

        dataProducer.collectAndProcess(1);

        // The transfer is done once each variable's last logged stamp is its newest value: 400 s
        // for V1 and 130 s for V2. The null check comes first because lastLogged(1) is null before
        // the first transfer.
        await(() -> lastLogged(1) != null && lastLogged(1).equals(stamp(400)) && stamp(130).equals(lastLogged(2)));
        // All six archived rows, including the null at 200 s, which needs Arrays.asList because
        // List.of rejects null elements.
        assertThat(read(6)).containsExactlyInAnyOrder(
                List.of("GROUP1:V1", 60L, 1.5), List.of("GROUP1:V1", 90L, 2.5), Arrays.asList("GROUP1:V1", 200L, null),
                List.of("GROUP1:V1", 400L, 3.5),
                List.of("GROUP1:V2", 120L, 7.25), List.of("GROUP1:V2", 130L, 7.5));
        // The new variable V2 has been registered during the transfer.
        assertThat(jdbc.queryForObject("select variable_status from meta_variables where variable_id = 2",
                String.class)).isEqualTo("REGISTERED_ENTITY");
        // Only ids below 10 are counted, which leaves out variables 11 and 12 of the other test.
        // That test shares this database, since DB_CLOSE_DELAY=-1 keeps it alive for the whole
        // JVM.
        assertThat(jdbc.queryForObject("select sum(no_recs_logged) from audit_nxcals_var_transfers where variable_id < 10", Long.class))
                .isEqualTo(6);
        assertThat(jdbc.queryForObject("select count(*) from audit_operations", Long.class)).isPositive();
        // status || locked joins the change's status with the locked flag of the variable named by
        // old_name, so LOCKEDY means status LOCKED and locked Y.
        assertThat(jdbc.queryForObject("select status || locked from variable_changes c join meta_variables v "
                + "on v.variable_name = c.old_name", String.class)).isEqualTo("LOCKEDY");
        // Polled like the stamps above, until group 1's job state reads SCHEDULED.
        await(() -> "SCHEDULED".equals(jdbc.queryForObject(
                "select state from nxcals_transfer_job_statuses where group_id = 1", String.class)));
        // one per variable and window read
        assertThat(meterRegistry.get("winccoa.producer.read.records").tag("group-id", "1").counter().count())
                .isEqualTo(3);
    }

    // Variable 12's name, 400 x characters after its prefix, alone exceeds
    // winccoa.producer.record.max.bytes=400, so its record cannot be published. Variable 11 in the
    // same group must still be transferred.
    @Test
    void shouldLockMetadataWhosePublicationFailsAndGoOnWithTheOthers() {
        addCategory(2);
        addVariable(11, "GROUP2:V11", "REGISTERED_ENTITY", 2, T0);
        addVariable(12, "GROUP2:" + String.join("", Collections.nCopies(400, "x")), "NEW", 2, null);
        addValue(11, 60, 1.0);
        addValue(12, 60, 2.0);

        dataProducer.collectAndProcess(2);
        // First run: V11 is logged at 60 s, and group 2 has exactly one lock whose
        // last_checked_utc_stamp is still null.
        await(() -> stamp(60).equals(lastLogged(11)) && dataProducerLocks() == 1);
        // A second run with a new value at 700 s shows the group keeps transferring V11 while V12
        // stays locked.
        addValue(11, 700, 3.0);
        dataProducer.collectAndProcess(2);

        await(() -> stamp(700).equals(lastLogged(11)));
        // V12 never got a logged stamp.
        assertThat(lastLogged(12)).isNull();
        // The locked-metadata gauge for group 2 reports the one lock.
        assertThat(meterRegistry.get("winccoa.producer.locked.metadata").tag("group-id", "2").gauge().value())
                .isEqualTo(1);
    }

    // Counts group 2's metadata locks that have not yet been re-checked, meaning their
    // last_checked_utc_stamp is null.
    private int dataProducerLocks() {
        return jdbc.queryForObject("select count(*) from nxcals_transfer_metadata_locks "
                + "where data_transfer_group_id = 2 and last_checked_utc_stamp is null", Integer.class);
    }

    // The category id and the transfer group id are the same number, so group n reads the
    // variables of category n.
    private void addCategory(int groupId) {
        jdbc.update("insert into meta_variable_categories (data_category_id, data_transfer_group_id) values (?, ?)",
                groupId, groupId);
    }

    // Also stores the variable id as element_id, which is the id addValue takes. It sets
    // ARCHIVE_DATA as the data table, which decode expects to see in application_arcgroup. A null
    // checked leaves last_checked_utc_stamp null.
    private void addVariable(long id, String name, String status, int groupId, Instant checked) {
        jdbc.update("insert into meta_variables (variable_id, variable_name, variable_status, data_category_id, "
                + "element_id, data_table_name) values (?, ?, ?, ?, ?, 'ARCHIVE_DATA')", id, name, status, groupId, id);
        jdbc.update("insert into nxcals_transfer_var_statuses (variable_id, last_checked_utc_stamp) values (?, ?)",
                id, checked == null ? null : Timestamp.from(checked));
    }

    // A null value is stored as SQL NULL in value_number.
    private void addValue(long elementId, int seconds, Double value) {
        jdbc.update("insert into archive_data (element_id, ts, value_number) values (?, ?, ?)", elementId,
                stamp(seconds), value);
    }

    // Seconds after T0 as a Timestamp; for example, stamp(90) is T0 plus one minute thirty.
    private static Timestamp stamp(int seconds) {
        return Timestamp.from(T0.plusSeconds(seconds));
    }

    // Null until the variable is first logged. queryForObject throws if the variable has no status
    // row, and only addVariable creates one.
    private Timestamp lastLogged(long variableId) {
        return jdbc.queryForObject("select last_logged_utc_stamp from nxcals_transfer_var_statuses "
                + "where variable_id = ?", Timestamp.class, variableId);
    }

    // Polls every 200 ms and fails the test once 30 s pass without the condition holding. An
    // interrupt is rethrown as an unchecked exception.
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("waiting for the transfer").isLessThan(end);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The group's records on the topic as (variable name, seconds after T0, value), their keys checked against the
     * entity. All records of the system share one schema.
     */
    private static List<List<Object>> read(int count) throws IOException {
        // No group id is set, so the consumer is assigned partition 0 directly instead of
        // subscribing, and it reads from the start of that partition.
        Map<String, Object> config = Map.of("bootstrap.servers", "127.0.0.1:9092");
        List<List<Object>> records = new ArrayList<>();
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(config, new ByteArrayDeserializer(),
                new ByteArrayDeserializer())) {
            consumer.assign(List.of(new TopicPartition(TOPIC, 0)));
            consumer.seekToBeginning(consumer.assignment());
            long end = System.currentTimeMillis() + 30_000;
            // Stops at count records or after 30 s. On timeout fewer records are returned, so the
            // caller's assertion fails. A single poll may add records past count.
            while (records.size() < count && System.currentTimeMillis() < end) {
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    List<Object> values = decode(record);
                    // Skips records of other groups, such as the GROUP2 records the other test may
                    // have put on the shared topic.
                    if (values.get(0).toString().startsWith("GROUP1:")) {
                        records.add(values);
                    }
                }
            }
        }
        return records;
    }

    // Parses the value with the schema the service holds for GROUP1:V1's entity, using a new
    // EntityService for each record. It checks the key's entity id against the entity found by the
    // decoded name, then returns the name, the seconds after T0 and the value.
    private static List<Object> decode(ConsumerRecord<byte[], byte[]> record) throws IOException {
        EntityService entityService = ServiceClientFactory.createEntityService();
        String schemaJson = entityService.findBySystemIdAndKeyValues(1, Map.of("variable_name", "GROUP1:V1"))
                .getFirstEntityHistoryData().getSchemaData().getSchemaJson();
        GenericRecord value = new GenericDatumReader<GenericRecord>(new Schema.Parser().parse(schemaJson))
                .read(null, DecoderFactory.get().binaryDecoder(record.value(), null));
        String name = value.get("variable_name").toString();
        RecordKey key = RecordKey.deserialize(record.key());
        assertThat(key.getEntityId()).isEqualTo(
                entityService.findBySystemIdAndKeyValues(1, Map.of("variable_name", name)).getId());
        assertThat(value.get("application_arcgroup").toString()).isEqualTo("ARCHIVE_DATA");
        // The record's timestamp field and the key carry the same nanosecond stamp.
        assertThat(value.get("timestamp")).isEqualTo(key.getTimestamp());
        // Converts nanoseconds to whole seconds: a key at T0 + 90 s gives 90_000_000_000 /
        // 1_000_000_000 = 90.
        long seconds = (key.getTimestamp() - TimeUtils.getNanosFromInstant(T0)) / 1_000_000_000L;
        // Arrays.asList keeps a null value, where List.of would throw.
        return Arrays.asList(name, seconds, value.get("value"));
    }
}
