/*
 * Runs ServiceManager.process() end to end inside a Spring Boot context: an in-memory H2 database
 * uses an Oracle-mode driver and the schema from db/schema.sql, and the service clients talk to an
 * HTTP ServiceStub started before the context. The tests cover variable registration, hierarchy
 * registration with links, locked variable changes including a refused rename, and the
 * inconsistency gauge with the job status row. The check period is set very high so that only the
 * run at start and the explicit calls here take place. Before each test, the single scheduler
 * thread is drained so that run cannot overlap the test's own.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cern.nxcals.common.domain.VariableData;
import cern.nxcals.ds.importer.metadata.WinccOaOracleToNxcalsProxy;
import cern.nxcals.ds.importer.metadata.hierarchy.HierarchyRegistrationService;
import cern.nxcals.ds.importer.metadata.hierarchy.exception.HierarchyRegistrationException;
import cern.nxcals.ds.importer.metadata.hierarchy.model.Hierarchy;
import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;
import cern.nxcals.service.client.api.EntityService;
import cern.nxcals.service.client.api.HierarchyService;
import cern.nxcals.service.client.api.SystemService;
import cern.nxcals.service.client.api.VariableService;
import cern.nxcals.service.client.providers.ServiceClientFactory;
import io.micrometer.core.instrument.MeterRegistry;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import stubs.service.ServiceStub;

/**
 * Each job of ServiceManager.process() with the real DAOs on the Oracle stand-in (in-memory H2) and the real
 * service clients on the service stand-in. Every test uses its own names, as the database and service are shared.
 */
@SpringBootTest(classes = WinccOaOracleToNxcalsProxy.class, properties = {
        "spring.datasource.url=jdbc:oracle-h2:mem:metadata-test;DB_CLOSE_DELAY=-1",
        "spring.datasource.driver-class-name=stubs.oracle.OracleH2Driver",
        "spring.sql.init.mode=always",
        "spring.sql.init.schema-locations=classpath:db/schema.sql",
        "winccoa.metadata.service.check.seconds=100000"})
class ServiceManagerTest {
    // Must match winccoa.metadata.service.check.seconds in the properties above; the job status
    // test expects the next start to lie exactly this far after the last start.
    private static final long CHECK_SECONDS = 100000;

    static {
        // A static initializer runs when the class loads, before Spring builds the context. The
        // port ServiceStub returns is put into the service URL.
        try {
            // Before the context: the service clients read the address when their beans are created.
            System.setProperty(ServiceClientFactory.SERVICE_URL_PROPERTY, "http://127.0.0.1:" + ServiceStub.start(0));
        } catch (IOException e) {
            // Static initializers cannot throw checked exceptions, so the IOException is wrapped.
            throw new UncheckedIOException(e);
        }
    }

    @Autowired private ServiceManager serviceManager;
    @Autowired private JdbcTemplate jdbc;
    @Autowired private SystemService systemService;
    @Autowired private EntityService entityService;
    @Autowired private VariableService variableService;
    @Autowired private HierarchyService hierarchyService;
    @Autowired private HierarchyRegistrationService hierarchyRegistrationService;
    @Autowired private ProcessStatusListener statusListener;
    @Autowired private MeterRegistry meterRegistry;
    @Autowired @Qualifier("metadataExecutor") private ScheduledExecutorService executor;

    // Submitting an empty task and waiting for it blocks until every task queued earlier on that
    // executor has run.
    @BeforeEach
    void waitForTheRunAtStart() throws Exception {
        executor.submit(() -> { }).get(); // single thread: the run scheduled at start has finished
    }

    @AfterAll
    static void stopService() {
        // The ServiceStub is static and shared by all tests, so it is stopped only once, after the
        // last one.
        ServiceStub.stop();
    }

    @Test
    void registersVariablesWhoseEntityExistsAndLeavesTheOthers() {
        // Only V_OK gets an entity. V_NO_ENTITY must keep status REGISTERED_ENTITY, and no
        // variable is created for it.
        createEntity("V_OK");
        insertVariable(1, "V_OK", "REGISTERED_ENTITY", null);
        insertVariable(2, "V_NO_ENTITY", "REGISTERED_ENTITY", null);

        serviceManager.process();

        assertThat(status("V_OK")).isEqualTo("REGISTERED_VARIABLE");
        // The unit "V" and the description "about V_OK" come from insertVariable.
        assertThat(variable("V_OK")).extracting(VariableData::getUnit, VariableData::getDescription)
                .containsExactly("V", "about V_OK");
        assertThat(status("V_NO_ENTITY")).isEqualTo("REGISTERED_ENTITY");
        assertThat(variable("V_NO_ENTITY")).isNull();
    }

    @Test
    void registersHierarchiesParentsFirstAndTheirLinks() {
        createEntity("H_VAR");
        insertVariable(10, "H_VAR", "REGISTERED_ENTITY", null);
        // Row 10 is the top node '/h' (parent_id 0); row 11 is its child '/h/k'.
        jdbc.update("insert into meta_hierarchies (hierarchy_id, hierarchy_name, parent_id, node_path, description)"
                + " values (10, 'h', 0, '/h', 'top'), (11, 'k', 10, '/h/k', 'leaf')");
        // Links variable 10 (H_VAR) to the child node '/h/k' only.
        jdbc.update("insert into meta_hierarchy_variables (hierarchy_id, variable_id) values (11, 10)");

        serviceManager.process();

        // The parent must be registered with its description, the child must hold the variable,
        // the variable must list the child's path, and the link row must be flagged 'Y'.
        assertThat(hierarchyService.findWithNodePath("/h").getDescription()).isEqualTo("top");
        assertThat(hierarchyService.findWithNodePath("/h/k").getVariables())
                .extracting(VariableData::getVariableName).containsExactly("H_VAR");
        assertThat(variable("H_VAR").getHierarchyNames()).containsExactly("/h/k");
        assertThat(jdbc.queryForObject("select registered_for_logging from meta_hierarchy_variables"
                + " where variable_id = 10", String.class)).isEqualTo("Y");
    }

    @Test
    void aHierarchyWhoseParentIsNotRegisteredIsRefused() {
        // The parent path '/nowhere' was never registered, so registering this node must fail.
        Hierarchy orphan = Hierarchy.builder().name("o").parentNodePath("/nowhere").childNodePath("/nowhere/o").build();

        // The exception must name the missing parent path, and the child must not have been
        // created in the service.
        assertThatThrownBy(() -> hierarchyRegistrationService.registerHierarchy(orphan))
                .isInstanceOf(HierarchyRegistrationException.class).hasMessageContaining("/nowhere");
        assertThat(hierarchyService.findWithNodePath("/nowhere/o")).isNull();
    }

    @Test
    void appliesLockedChangesAndRefusesARenameToAnExistingName() {
        for (String name : new String[] {"R_OLD", "R_SRC", "R_TAKEN"}) {
            createEntity(name);
        }
        insertVariable(20, "R_OLD", "REGISTERED_ENTITY", null);
        insertVariable(21, "R_SRC", "REGISTERED_ENTITY", null);
        insertVariable(22, "R_TAKEN", "REGISTERED_ENTITY", null);
        // Only 20 and 21 are locked; 22 exists just to occupy the name R_TAKEN.
        jdbc.update("update meta_variables set locked = 'Y' where variable_id in (20, 21)");
        // Change 1 renames R_OLD to R_NEW with a new unit and description. Change 2 tries to
        // rename R_SRC to R_TAKEN, a name already in use.
        jdbc.update("insert into variable_changes (change_id, old_name, new_name, new_unit, new_description, status)"
                + " values (1, 'R_OLD', 'R_NEW', 'kV', 'renamed', 'LOCKED'), (2, 'R_SRC', 'R_TAKEN', 'A', 'x', 'LOCKED')");

        serviceManager.process();

        // A successful rename moves both the entity and the variable to the new name, leaving
        // nothing under the old one.
        assertThat(entity("R_NEW")).isNotNull();
        assertThat(entity("R_OLD")).isNull();
        assertThat(variable("R_OLD")).isNull();
        assertThat(variable("R_NEW")).extracting(VariableData::getUnit, VariableData::getDescription)
                .containsExactly("kV", "renamed");
        // The database row takes the new values and is unlocked ('N').
        assertThat(jdbc.queryForMap("select variable_name, unit, description, locked from meta_variables"
                + " where variable_id = 20")).containsValues("R_NEW", "kV", "renamed", "N");
        // queryForMap keys are upper-case column names here, hence "STATUS" and "ERROR_MSG".
        assertThat(jdbc.queryForMap("select status, error_msg from variable_changes where change_id = 1"))
                .containsEntry("STATUS", "DONE").containsEntry("ERROR_MSG", null);
        assertThat(jdbc.queryForMap("select status, error_msg from variable_changes where change_id = 2"))
                .containsEntry("STATUS", "ERROR").containsEntry("ERROR_MSG", "The variable 'R_TAKEN' already exists");
        // The refused change leaves the row and the service variable under their old name.
        assertThat(jdbc.queryForObject("select variable_name from meta_variables where variable_id = 21",
                String.class)).isEqualTo("R_SRC");
        assertThat(variable("R_SRC")).isNotNull();
    }

    @Test
    void countsInconsistenciesIntoTheGaugeAndKeepsTheJobStatus() {
        // Two rows marked registered_in_cals 'Y' with no entity created; the gauge is expected to
        // count both.
        insertVariable(30, "C_NEW_1", "NEW", 301L);
        insertVariable(31, "C_NEW_2", "REGISTERED_ENTITY", 302L);
        jdbc.update("update meta_variables set registered_in_cals = 'Y' where variable_id in (30, 31)");

        // Calling the listener directly sets RUNNING, so the test can see process() move the state
        // back to SCHEDULED.
        statusListener.onProcessingStart();
        assertThat(jobStatus().get("STATE")).isEqualTo("RUNNING");

        serviceManager.process();

        assertThat(meterRegistry.get("winccoa.metadata.inconsistent").gauge().value()).isEqualTo(2.0);
        Map<String, Object> row = jobStatus();
        assertThat(row.get("STATE")).isEqualTo("SCHEDULED");
        Timestamp start = (Timestamp) row.get("LAST_START_UTC_STAMP");
        Timestamp next = (Timestamp) row.get("NEXT_START_UTC_STAMP");
        // The next start must lie exactly CHECK_SECONDS after the last start.
        assertThat(Duration.between(start.toInstant(), next.toInstant())).hasSeconds(CHECK_SECONDS);
        // A fresh run must record a duration above zero and under a minute.
        assertThat((Double) row.get("DURATION")).isGreaterThan(0.0).isLessThan(60.0);

        // a run of over a minute keeps its duration when the status row is read and written again
        jdbc.update("update NXCALS_METADATA_JOB_STATUSES set last_run_duration = NUMTODSINTERVAL(65, 'SECOND')");
        // shutdown must set STOPPED and keep the 65-second duration, which jobStatus reads back as
        // 1 * 60 + 5 = 65.0.
        serviceManager.shutdown();
        assertThat(jobStatus()).containsEntry("STATE", "STOPPED").containsEntry("DURATION", 65.0);
    }

    // Expects exactly one status row. The interval is converted to seconds as minutes * 60 +
    // seconds, so an hours part would not be counted.
    private Map<String, Object> jobStatus() {
        return jdbc.queryForMap("select state, last_start_utc_stamp, next_start_utc_stamp,"
                + " cast(extract(minute from last_run_duration) * 60 + extract(second from last_run_duration) as double)"
                + " duration from NXCALS_METADATA_JOB_STATUSES");
    }

    // Creates an entity keyed by variable_name in the WINCCOA system, with arcgroup G1 and an
    // empty record schema.
    private void createEntity(String name) {
        long systemId = systemService.findByName("WINCCOA").getId();
        entityService.findOrCreateEntityFor(systemId, Map.of("variable_name", name),
                Map.of("application_arcgroup", "G1"), "{\"type\":\"record\",\"name\":\"r\",\"fields\":[]}", 1L);
    }

    private void insertVariable(long id, String name, String status, Long elementId) {
        // Inserts category 1 only while the table is empty, so repeated calls across tests keep
        // the single row that data_category_id refers to.
        jdbc.update("insert into meta_variable_categories (data_category_id, data_transfer_group_id)"
                + " select 1, 10 from dual where not exists (select 1 from meta_variable_categories)");
        // Every variable gets owner 'me', unit 'V', source 'ARC', logging required, and the
        // description "about " plus its name.
        jdbc.update("insert into meta_variables (variable_id, variable_name, owner, unit, description, rdb_source,"
                + " variable_status, logging_required, data_category_id, element_id) values (?, ?, 'me', 'V', ?,"
                + " 'ARC', ?, 'Y', 1, ?)", id, name, "about " + name, status, elementId);
    }

    // queryForObject throws unless exactly one row matches, so each name must be unique in
    // meta_variables.
    private String status(String name) {
        return jdbc.queryForObject("select variable_status from meta_variables where variable_name = ?",
                String.class, name);
    }

    // The tests expect null for a name the service does not know.
    private VariableData variable(String name) {
        return variableService.findBySystemNameAndVariableName("WINCCOA", name);
    }

    // Looks an entity up by its variable_name key in the WINCCOA system; null means it does not
    // exist.
    private Object entity(String name) {
        return entityService.findBySystemIdAndKeyValues(systemService.findByName("WINCCOA").getId(),
                Map.of("variable_name", name));
    }
}
