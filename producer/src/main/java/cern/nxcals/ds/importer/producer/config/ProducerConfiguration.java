/*
 * Builds the transfer's thread pools, its channel, its NXCALS publisher and its metrics naming as
 * Spring beans. A fixed pool reads metadata and a second fixed pool with a bounded queue publishes
 * records. Two single-thread executors handle publication outcomes and store results, each running
 * its tasks one after another. The publishing pool's free queue room is exposed as a supplier that
 * other beans can poll before they submit work. The executors are shut down and the publisher is
 * closed along with the context, through each bean's destroyMethod.
 */
package cern.nxcals.ds.importer.producer.config;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.Publisher;
import cern.nxcals.client.PublisherFactory;
import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.consumer.BatchRecordDataX;
import cern.nxcals.ds.importer.consumer.Channel;

import io.micrometer.core.instrument.config.NamingConvention;
import io.micrometer.jmx.JmxMeterRegistry;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProducerConfiguration {

    /**
     * Reads the metadata of the groups, one task per metadata.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService producerExecutor(@Value("${winccoa.producer.threads:4}") int threads) {
        // Uses 4 threads when winccoa.producer.threads is not set.
        return Executors.newFixedThreadPool(threads, Utils.createThreadFactory("producer-%d"));
    }

    /**
     * Stores publication results one at a time.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService stateUpdater() {
        // A single thread runs stored-result tasks in the order they were submitted, so no two of
        // them write at the same time.
        return Executors.newSingleThreadExecutor(Utils.createThreadFactory("state-updater-%d"));
    }

    /**
     * Publishes records to NXCALS; its queue is bounded so the channel is drained no faster than it publishes.
     */
    @Bean(destroyMethod = "shutdown")
    public ThreadPoolExecutor nxcalsExecutor(@Value("${winccoa.producer.nxcals.threads:4}") int threads,
            @Value("${winccoa.producer.nxcals.queue.size:10000}") int queueSize) {
        // Core and maximum sizes are equal, so the pool never grows past threads and the 0 ms
        // keep-alive does not apply to it. The queue holds at most queueSize tasks (10000 by
        // default); once it is full, the default abort policy makes execute throw
        // RejectedExecutionException.
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueSize), Utils.createThreadFactory("nxcals-publisher-%d"));
    }

    @Bean
    public Supplier<Integer> nxcalsExecutorQueueRemainingSizeSupplier(
            @Qualifier("nxcalsExecutor") ThreadPoolExecutor nxcalsExecutor) {
        // The capacity is read again on every call, so it follows the live queue: with the default
        // 10000 slots and 2500 waiting tasks it returns 7500.
        return () -> nxcalsExecutor.getQueue().remainingCapacity();
    }

    /**
     * Handles the outcome of each published record.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService nxcalsHandler() {
        return Executors.newSingleThreadExecutor(Utils.createThreadFactory("nxcals-handler-%d"));
    }

    /**
     * This property has no default, so the context fails to start without it. Spring converts the
     * comma-separated value into a Set, which collapses duplicate ids.
     */
    @Bean
    public Set<Integer> groupIds(@Value("${winccoa.producer.group.ids}") Set<Integer> groupIds) {
        return groupIds;
    }

    @Bean
    public Channel<ImmutableData, BatchDataX, BatchRecordDataX> channel(
            @Value("${winccoa.producer.channel.size:100000}") int size) {
        // The capacity defaults to 100000, and the channel is given the BatchRecordDataX
        // constructor reference.
        return new Channel<>(size, BatchRecordDataX::new);
    }

    @Bean(destroyMethod = "close")
    public Publisher<ImmutableData> nxcalsPublisher(@Value("${nxcals.system.name}") String systemName,
            @Value("${winccoa.producer.kafka.bootstrap.servers}") String bootstrapServers,
            @Value("${winccoa.producer.kafka.topic}") String topic,
            @Value("${winccoa.producer.record.max.bytes}") String recordMaxBytes) {
        // None of these four properties has a default, so each one must be configured. The record
        // size limit is passed on as the raw string.
        Properties properties = new Properties();
        properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        properties.put(PublisherFactory.TOPIC, topic);
        properties.put(PublisherFactory.RECORD_MAX_BYTES, recordMaxBytes);
        return PublisherFactory.createPublisher(systemName, properties);
    }

    /**
     * Switches the JMX meter names to snake_case, as the metadata program does.
     */
    @Bean
    MeterRegistryCustomizer<JmxMeterRegistry> jmxNamingConvention() {
        return registry -> registry.config().namingConvention(NamingConvention.snakeCase);
    }
}
