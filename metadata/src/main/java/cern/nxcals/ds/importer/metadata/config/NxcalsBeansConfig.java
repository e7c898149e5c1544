/*
 * Exposes the NXCALS service clients for systems, entities, variables and hierarchies as Spring
 * beans. Each client is built by the client factory, so other components get it injected instead
 * of calling the factory themselves.
 */
package cern.nxcals.ds.importer.metadata.config;

import cern.nxcals.service.client.api.EntityService;
import cern.nxcals.service.client.api.HierarchyService;
import cern.nxcals.service.client.api.SystemService;
import cern.nxcals.service.client.api.VariableService;
import cern.nxcals.service.client.providers.ServiceClientFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NxcalsBeansConfig {

    /**
     * Spring beans are singletons by default, so each factory method here runs once per context.
     */
    @Bean
    public SystemService systemService() {
        return ServiceClientFactory.createSystemService();
    }

    @Bean
    public EntityService entityService() {
        return ServiceClientFactory.createEntityService();
    }

    @Bean
    public VariableService variableService() {
        return ServiceClientFactory.createVariableService();
    }

    @Bean
    public HierarchyService hierarchyService() {
        return ServiceClientFactory.createHierarchyService();
    }
}
