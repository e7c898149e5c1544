/*
 * Starts the Spring Boot application, which scans this package and those below it for the
 * configuration, DAO and checker components.
 */
package cern.nxcals.ds.importer.metadata;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class WinccOaOracleToNxcalsProxy {
    public static void main(String[] args) {
        SpringApplication.run(WinccOaOracleToNxcalsProxy.class, args);
    }
}
