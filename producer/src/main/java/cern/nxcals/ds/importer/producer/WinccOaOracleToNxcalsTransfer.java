package cern.nxcals.ds.importer.producer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Boot entry point of the data transfer program: the producer reads archived values, the consumer publishes
 * them to NXCALS.
 */
@SpringBootApplication(scanBasePackages = { "cern.nxcals.ds.importer.producer", "cern.nxcals.ds.importer.consumer" })
public class WinccOaOracleToNxcalsTransfer {
    public static void main(String[] args) {
        // Both scanned packages' components are created here, so producer and consumer share one
        // application context and its beans.
        SpringApplication.run(WinccOaOracleToNxcalsTransfer.class, args);
    }
}
