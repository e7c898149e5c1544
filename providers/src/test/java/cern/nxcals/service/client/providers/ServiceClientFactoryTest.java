/*
 * Exercises every service the factory creates against ServiceStub over real HTTP: systems,
 * entities, variables and hierarchies, with each test creating its own clients. The stub is
 * started once and its URL is put in the system property before any client is built; the property
 * is cleared at the end. The tests share the stub's stored state, so each one uses its own entity
 * and variable names.
 */
package cern.nxcals.service.client.providers;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.common.domain.HierarchyData;
import cern.nxcals.common.domain.SystemData;
import cern.nxcals.common.domain.VariableConfigData;
import cern.nxcals.common.domain.VariableData;
import cern.nxcals.service.client.api.EntityService;
import cern.nxcals.service.client.api.HierarchyService;
import cern.nxcals.service.client.api.VariableService;
import cern.nxcals.service.client.api.internal.InternalSystemService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.service.ServiceStub;

import static cern.nxcals.service.client.providers.ServiceClientFactory.SERVICE_URL_PROPERTY;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ServiceClientFactoryTest {
    /**
     * The system that ServiceStub serves under id 1, with variable_name as entity key,
     * application_arcgroup as partition key and timestamp as time key.
     */
    private static final String SYSTEM = "WINCCOA";
    /**
     * Kept so that failsWithoutServiceUrl can restore the property for the tests that run after
     * it.
     */
    private static String url;

    @BeforeAll
    static void startService() throws IOException {
        // ServiceStub.start(0) returns the port it listens on.
        url = "http://127.0.0.1:" + ServiceStub.start(0);
        System.setProperty(SERVICE_URL_PROPERTY, url);
    }

    @AfterAll
    static void stopService() {
        ServiceStub.stop();
        // Cleared so the URL does not carry over to other test classes in the same JVM.
        System.clearProperty(SERVICE_URL_PROPERTY);
    }

    @Test
    void findsSystemsByNameAndIdOnceThenFromCache() {
        InternalSystemService systems = ServiceClientFactory.createSystemService();
        SystemData system = systems.findByName(SYSTEM);
        assertThat(system.getId()).isEqualTo(1);
        assertThat(system.getEntityKeyNames()).containsExactly("variable_name");
        assertThat(system.getPartitionKeyNames()).containsExactly("application_arcgroup");
        assertThat(system.getTimeKeyName()).isEqualTo("timestamp");
        // Looking the system up by id returns the same system as by name.
        assertThat(systems.findById(1)).isEqualTo(system);

        // Repeated lookups of both kinds must not reach the stub, so the request count stays where
        // it was.
        int requests = ServiceStub.requestCount();
        assertThat(systems.findByName(SYSTEM)).isEqualTo(system);
        assertThat(systems.findById(1)).isEqualTo(system);
        assertThat(ServiceStub.requestCount()).isEqualTo(requests);

        // Unknown names and ids give null, from the 404 that the client dismisses.
        assertThat(systems.findByName("UNKNOWN")).isNull();
        assertThat(systems.findById(99)).isNull();
    }

    @Test
    void failsWithoutServiceUrl() {
        // Test order is not fixed, so the finally block puts the URL back before any other test
        // needs it.
        System.clearProperty(SERVICE_URL_PROPERTY);
        try {
            // Creation fails before any request is made, with a message that names the property.
            assertThatThrownBy(ServiceClientFactory::createEntityService).hasMessageContaining(SERVICE_URL_PROPERTY);
        } finally {
            System.setProperty(SERVICE_URL_PROPERTY, url);
        }
    }

    @Test
    void findsOrCreatesFindsAndRenamesEntities() {
        EntityService entities = ServiceClientFactory.createEntityService();
        Map<String, Object> keys = Map.of("variable_name", "entity_var");
        Map<String, Object> partition = Map.of("application_arcgroup", "app_1");
        // The first call creates the entity with schema v1. The timestamps are in nanoseconds.
        EntityData created = entities.findOrCreateEntityFor(1, keys, partition, "{\"v\":1}", 1L);
        assertThat(created.getEntityKeyValues()).isEqualTo(keys);
        assertThat(created.getFirstEntityHistoryData().getSchemaData().getSchemaJson()).isEqualTo("{\"v\":1}");
        assertThat(entities.findBySystemIdAndKeyValues(1, keys)).isEqualTo(created);

        // Same keys and partition with a new schema. The cache key includes the schema, so this
        // call reaches the service. The service keeps the entity id and adds a second history
        // entry, and the first entry is now the newest one, holding v2 over the same partition.
        EntityData newSchema = entities.findOrCreateEntityFor(1, keys, partition, "{\"v\":2}", 2L);
        assertThat(newSchema.getId()).isEqualTo(created.getId());
        assertThat(newSchema.getEntityHistoryData()).hasSize(2);
        assertThat(newSchema.getFirstEntityHistoryData().getSchemaData().getSchemaJson()).isEqualTo("{\"v\":2}");
        assertThat(newSchema.getFirstEntityHistoryData().getPartitionData())
                .isEqualTo(created.getFirstEntityHistoryData().getPartitionData());

        Map<String, Object> newKeys = Map.of("variable_name", "entity_var_renamed");
        // The rename goes through updateEntities, which also clears the provider's cache.
        // Afterwards the old key values find nothing, and the new ones find the same id.
        List<EntityData> updated = entities.updateEntities(
                List.of(EntityData.builder(newSchema).withNewEntityKeyValues(newKeys).build()));
        assertThat(updated).extracting(EntityData::getEntityKeyValues).containsExactly(newKeys);
        assertThat(entities.findBySystemIdAndKeyValues(1, keys)).isNull();
        assertThat(entities.findBySystemIdAndKeyValues(1, newKeys).getId()).isEqualTo(created.getId());
    }

    @Test
    void registersFindsAndRenamesVariables() {
        VariableService variables = ServiceClientFactory.createVariableService();
        // A newly registered variable gets its id from the service.
        VariableData registered = variables.registerOrUpdateVariableFor(variable("var_a", "first"));
        assertThat(registered.getId()).isNotNull();
        VariableData found = variables.findBySystemNameAndVariableName(SYSTEM, "var_a");
        assertThat(found.getId()).isEqualTo(registered.getId());
        assertThat(found.getConfigData()).isEqualTo(registered.getConfigData());

        // Renames by updating the found variable with its id kept, so the service replaces it
        // instead of adding another variable.
        VariableData renamed = found.toBuilder().variableName("var_b").description("second").build();
        assertThat(variables.registerOrUpdateVariableFor(renamed).getId()).isEqualTo(registered.getId());
        // The old name no longer resolves.
        assertThat(variables.findBySystemNameAndVariableName(SYSTEM, "var_a")).isNull();
        assertThat(variables.findBySystemNameAndVariableName(SYSTEM, "var_b").getDescription()).isEqualTo("second");
    }

    @Test
    void registersHierarchiesWithTheirVariables() {
        VariableService variables = ServiceClientFactory.createVariableService();
        HierarchyService hierarchies = ServiceClientFactory.createHierarchyService();
        VariableData variable = variables.registerOrUpdateVariableFor(variable("var_h", null));
        // A node named node under ROOT gets the path /node.
        HierarchyData node = HierarchyData.builder().hierarchyName("node").parent(HierarchyData.ROOT).build();
        node.addVariable(variable);
        assertThat(hierarchies.registerOrUpdate(node).getNodePath()).isEqualTo("/node");

        HierarchyData found = hierarchies.findWithNodePath("/node");
        assertThat(found.getHierarchyName()).isEqualTo("node");
        assertThat(found.getVariables()).extracting(VariableData::getId).containsExactly(variable.getId());
        // The link also shows on the variable side, as its hierarchy names.
        assertThat(variables.findBySystemNameAndVariableName(SYSTEM, "var_h").getHierarchyNames())
                .containsExactly("/node");

        // The variable is removed locally and the node is registered again. This replaces the
        // node's variable list, which clears the variable's hierarchy names.
        node.removeVariable(variable);
        hierarchies.registerOrUpdate(node);
        assertThat(variables.findBySystemNameAndVariableName(SYSTEM, "var_h").getHierarchyNames()).isEmpty();
        // An unknown path gives null.
        assertThat(hierarchies.findWithNodePath("/none")).isNull();
    }

    /**
     * Builds an unregistered variable of the system, looking the system up on each call, with one
     * config on entity 7's field value. TreeSet needs VariableConfigData to be comparable.
     */
    private static VariableData variable(String name, String description) {
        SystemData system = ServiceClientFactory.createSystemService().findByName(SYSTEM);
        TreeSet<VariableConfigData> configs = new TreeSet<>(
                List.of(VariableConfigData.builder().entityId(7).fieldName("value").build()));
        return VariableData.builder().variableName(name).systemData(system).description(description)
                .configData(configs).build();
    }
}
