/*
 * Supplies the scheduler that runs metadata updates on one named thread, and adjusts how meters
 * are named when they are exported over JMX.
 */
package cern.nxcals.ds.importer.metadata.config;

import cern.nxcals.ds.importer.common.Utils;

import io.micrometer.core.instrument.config.NamingConvention;
import io.micrometer.jmx.JmxMeterRegistry;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServiceConfiguration {

    /**
     * Spring calls shutdown when the context closes, so no scheduled task keeps the single worker
     * thread alive. With one thread, queued updates run one after another and never overlap.
     */
    @Bean(destroyMethod = "shutdown")
    public ScheduledExecutorService metadataExecutor() {
        return Executors.newSingleThreadScheduledExecutor(Utils.createThreadFactory("metadata-updater-%d"));
    }

    /**
     * Switches the JMX meter names to snake_case.
     */
    @Bean
    MeterRegistryCustomizer<JmxMeterRegistry> jmxNamingConvention() {
        return registry -> registry.config().namingConvention(NamingConvention.snakeCase);
    }

}
