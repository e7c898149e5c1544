/*
 * Runs the metadata import as a periodic job: once the bean is built, it schedules one pass at
 * once and then one every schedulerDelay seconds. Each pass tells the status listener it has
 * started, registers pending variables, hierarchies and the links between them, applies variable
 * changes, and then counts inconsistencies. It reports finish even when a step throws. Pending
 * work is read from the metadata DAO, and the outcomes for variables, links and changes are
 * written back through it. A failure on one item is logged and does not stop the rest of its
 * batch.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.consistency.MetadataConsistencyChecker;
import cern.nxcals.ds.importer.metadata.dao.MetadataDAO;
import cern.nxcals.ds.importer.metadata.hierarchy.HierarchyRegistrationService;
import cern.nxcals.ds.importer.metadata.hierarchy.model.Hierarchy;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;
import cern.nxcals.ds.importer.metadata.variable.VariableRegistrationService;
import cern.nxcals.ds.importer.metadata.variable.exception.RenameVariableException;
import cern.nxcals.ds.importer.metadata.variable.model.Variable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ServiceManager {

	private static final Logger log = LoggerFactory.getLogger(ServiceManager.class);

	private final MetadataDAO metadataDAO;
	private final VariableRegistrationService variableService;
	private final HierarchyRegistrationService hierarchyService;
	private final ScheduledExecutorService executor;
	private final ProcessStatusListener processStatusListener;
	private final MetadataConsistencyChecker consistencyChecker;
	private final Clock clock;

	/**
	 * Period between passes in seconds, 120 by default. Spring sets this field after construction
	 * and before run(), so the schedule uses the configured value.
	 */
	@Value("${winccoa.metadata.service.check.seconds:120}")
	private int schedulerDelay;

	@Autowired
	public ServiceManager(MetadataDAO metadataDAO,
			VariableRegistrationService variableService,
			HierarchyRegistrationService hierarchyService,
			@Qualifier("metadataExecutor") ScheduledExecutorService executor,
			ProcessStatusListener processStatusListener,
			MetadataConsistencyChecker consistencyChecker) {
		// The public path uses the system clock. Tests pass their own Clock through the
		// package-private constructor to fix the timestamps written with variable changes.
		this(metadataDAO, variableService, hierarchyService, executor, processStatusListener, consistencyChecker,
				Clock.systemDefaultZone());
	}

	@VisibleForTesting
	ServiceManager(MetadataDAO metadataDAO,
			VariableRegistrationService variableService,
			HierarchyRegistrationService hierarchyService,
			ScheduledExecutorService executor,
			ProcessStatusListener processStatusListener,
			MetadataConsistencyChecker consistencyChecker,
			Clock clock) {

		// Each dependency is checked here, so a missing bean fails at startup rather than on the
		// first scheduled pass.
		this.metadataDAO = Objects.requireNonNull(metadataDAO);
		this.variableService = Objects.requireNonNull(variableService);
		this.hierarchyService = Objects.requireNonNull(hierarchyService);
		this.executor = Objects.requireNonNull(executor);
		this.processStatusListener = Objects.requireNonNull(processStatusListener);
		this.consistencyChecker = Objects.requireNonNull(consistencyChecker);
		this.clock = Objects.requireNonNull(clock);
	}

	@PostConstruct
	public void run() {
		// The catch is needed because an exception escaping a periodic task cancels all later
		// runs. With a fixed rate, a pass that runs longer than the period delays the next one
		// rather than overlapping it.
		executor.scheduleAtFixedRate(() -> {
			try {
				process();
			} catch (Exception e) {
				log.error("Error while processing metadata", e);
			}}, 	0, schedulerDelay, TimeUnit.SECONDS);
	}

	@PreDestroy
	public void shutdown() {
		if (processStatusListener != null) {
			processStatusListener.onShutdown();
		}
	}

	@VisibleForTesting
	void process() {
		try {
			// Starting is reported inside the try, so the finally block still marks the run
			// finished even if this call throws.
			processStatusListener.onProcessingStart();

			//Register entities
			registerVariables();
			registerHierarchies();

			//Register HierarchyVariable associations
			registerHierarchyVariables();
			// Changes and the consistency check run only after all registration steps, on the
			// state those steps left behind.
			processVariableChanges();
			processMetadataInconsistencies();
		} catch (Exception e) {
			log.error("Exception processing metadata", e);
		} finally {
			processStatusListener.onProcessingFinish();
		}
	}

	private void registerVariables() {
		Collection<Variable> variables = metadataDAO.getVariablesToRegister();

		if (CollectionUtils.isEmpty(variables)) {
			log.debug("No variables to register detected");
			return;
		}

		//Variables will be processed first than changed to registered status
		for (Variable variable : variables) {
			log.info("Registering variable: {}", variable);
			try {
				variableService.registerVariable(variable);
				// Only a variable whose registration succeeded gets the registered status. A
				// failed one keeps the status it was loaded with.
				variable.setStatus(VariableStatus.REGISTERED_VARIABLE);
			} catch (Exception e) {
				log.error("Exception registering variable {}", variable.getName(), e);
			}
		}
		// The whole collection is written back in one call after the loop, failed variables
		// included, so the DAO sees each variable's final status.
		metadataDAO.updateRegisteredVariables(variables);
	}

	private void registerHierarchies() {
		Collection<Hierarchy> hierarchies = metadataDAO.getHierarchiesToRegister();

		if (CollectionUtils.isEmpty(hierarchies)) {
			log.debug("No hierarchies to register detected");
			return;
		}

		for (Hierarchy hierarchy : hierarchies) {
			log.info("Registering hierarchy {}", hierarchy);

			try {
				// No DAO update follows this loop, so a failed hierarchy is only logged.
				hierarchyService.registerHierarchy(hierarchy);

			} catch (Exception e) {
				log.error("Exception registering hierarchy {}", hierarchy.getName(), e);
			}
		}
	}

	private void registerHierarchyVariables() {
		Collection<HierarchyVariable> hierVars = metadataDAO.getHierarchyVariablesToRegister();

		if (CollectionUtils.isEmpty(hierVars)) {
			log.debug("No hierarchy variables to register detected");
			return;
		}
		for (HierarchyVariable hierVar : hierVars) {
			try {
				log.info("Registering hierarchy variable {}", hierVar);
				hierarchyService.registerHierarchyVariable(hierVar);
			} catch (Exception e) {
				log.error("Exception registering hierarchy variable (varId: {}, hierId: {})", hierVar.getVariableId(),
						hierVar.getHierarchyId(), e);
			}
		}
		// Every fetched link is passed back here, including those whose registration threw.
		metadataDAO.updateRegisteredHierarchyVariables(hierVars);
	}

	private void processVariableChanges() {
		Collection<VariableChange> changes = metadataDAO.getVariableChanges();
		if (CollectionUtils.isEmpty(changes)) {
			log.debug("No variable changes detected");
			return;
		}
		log.info("Detected {} variable changes to be made", changes.size());

		// One instant is taken for the whole batch, so every update from this pass carries the
		// same timestamp.
		Instant at = clock.instant();
		// Every change yields an update record, whether it succeeded or failed, so the DAO
		// receives one result per change.
		List<VariableUpdate> updates = changes.stream()
				.map(u -> updateVariable(u, at))
				.collect(Collectors.toCollection(LinkedList::new));
		metadataDAO.updateVariableChanges(updates);
	}

	/**
	 * Applies one change and builds its outcome record. On success errorMsg stays unset; on
	 * failure it holds the exception message.
	 */
	private VariableUpdate updateVariable(VariableChange change, Instant at) {

		VariableUpdate.VariableUpdateBuilder builder = VariableUpdate.builder()
				.change(change)
				.at(Timestamp.from(at));

		try {
			variableService.changeVariable(change);
		} catch (RenameVariableException e) {
			log.error("Error while changing variable definition {}", e);
			// Rename failures keep their full message.
			builder.errorMsg(e.getMessage());
		} catch (Exception e) {
			log.error("Error while changing variable definition {}", e);
			// Other messages are cut to at most 4000 characters. A 5000-character message becomes
			// its first 3997 characters plus "...", and a null message stays null.
			builder.errorMsg(StringUtils.abbreviate(e.getMessage(), 4000));
		}

		return builder.build();
	}

	private void processMetadataInconsistencies() {
		log.info("Checking metadata inconsistencies between CALS and NXCALS");
		// The checker returns a count. Zero or less stays silent, and a positive count is logged
		// as a warning.
		int inconsistencies = consistencyChecker.check();
		if (inconsistencies > 0) {
			log.warn("Metadata inconsistencies between CALS and NXCALS: {}", inconsistencies);
		}
	}
}
