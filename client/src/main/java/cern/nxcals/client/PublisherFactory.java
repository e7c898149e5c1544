package cern.nxcals.client;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.common.domain.SystemData;
import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.service.client.providers.ServiceClientFactory;

import java.util.Properties;
import java.util.concurrent.Executors;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * Makes the publisher of a system's records. The remote service is found through the system property read by
 * {@link ServiceClientFactory}; the properties are the Kafka producer settings plus {@value #TOPIC} (required) and
 * {@value #RECORD_MAX_BYTES} (the largest record value in bytes, default {@value #DEFAULT_RECORD_MAX_BYTES}), which
 * are not handed to Kafka. Key and value serializers are set here.
 */
public final class PublisherFactory {
    public static final String TOPIC = "nxcals.topic";
    public static final String RECORD_MAX_BYTES = "nxcals.record.max.bytes";
    /**
     * In bytes of the encoded value, with the key excluded.
     */
    static final int DEFAULT_RECORD_MAX_BYTES = 1_000_000;

    private PublisherFactory() {
        throw new IllegalStateException("PublisherFactory class should not be instantiated");
    }

    public static Publisher<ImmutableData> createPublisher(String systemName, Properties properties) {
        // A copy, so the caller's properties keep the two publisher keys.
        Properties kafkaProperties = new Properties();
        kafkaProperties.putAll(properties);
        Object topic = kafkaProperties.remove(TOPIC);
        Object maxBytes = kafkaProperties.remove(RECORD_MAX_BYTES);
        // Checked before any remote call is made or producer is built.
        if (topic == null) {
            throw new IllegalArgumentException("Missing publisher property " + TOPIC);
        }
        // Looked up before the producer is built, so an unknown system leaves no producer open.
        SystemData systemData = ServiceClientFactory.createSystemService().findByName(systemName);
        if (systemData == null) {
            throw new IllegalArgumentException("Unknown system " + systemName);
        }
        KafkaDataSink sink = new KafkaDataSink(new KafkaProducer<>(kafkaProperties, new ByteArraySerializer(),
                new ByteArraySerializer()), topic.toString(),
                maxBytes == null ? DEFAULT_RECORD_MAX_BYTES : Integer.parseInt(maxBytes.toString().trim()));
        // The cached pool adds a thread whenever all are busy. Threads are named
        // nxcals-publisher-0, -1 and so on.
        return new DefaultPublisher(systemData, ServiceClientFactory.createEntityService(),
                new SystemDataServiceEncoder(systemData), sink,
                Executors.newCachedThreadPool(Utils.createThreadFactory("nxcals-publisher-%d")));
    }
}
