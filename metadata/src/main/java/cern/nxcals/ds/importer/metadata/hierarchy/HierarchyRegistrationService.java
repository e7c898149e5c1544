/*
 * Creates hierarchy nodes and attaches variables to them through the NXCALS client services.
 * registerHierarchy resolves the parent node, builds the child and registers it unless a node with
 * that path already exists. registerHierarchyVariable moves a variable of the configured system
 * out of every hierarchy it currently belongs to and into the requested node. A missing parent,
 * node or variable raises a runtime exception.
 */
package cern.nxcals.ds.importer.metadata.hierarchy;

import cern.nxcals.common.domain.HierarchyData;
import cern.nxcals.common.domain.VariableData;
import cern.nxcals.ds.importer.metadata.hierarchy.exception.HierarchyRegistrationException;
import cern.nxcals.ds.importer.metadata.hierarchy.exception.HierarchyVariableRegistrationException;
import cern.nxcals.ds.importer.metadata.hierarchy.model.Hierarchy;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.service.client.api.HierarchyService;
import cern.nxcals.service.client.api.VariableService;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HierarchyRegistrationService {

	private static final Logger log = LoggerFactory.getLogger(HierarchyRegistrationService.class);

	/**
	 * The system name used to look up variables by name.
	 */
	@Value("${nxcals.system.name}")
	private String systemName;

	@Autowired
	private HierarchyService hierarchyService;

	@Autowired
	private VariableService variableService;

	public void registerHierarchy(Hierarchy hierarchy) {

		// The root path is checked first, so the root comes from HierarchyData.ROOT without a
		// service lookup.
		HierarchyData parentData = HierarchyData.ROOT.getNodePath().equals(hierarchy.getParentNodePath())
				? HierarchyData.ROOT
				: hierarchyService.findWithNodePath(hierarchy.getParentNodePath());

		if (parentData == null) {
			throw new HierarchyRegistrationException(String.format("The hierarchy parent node was not found: %s", hierarchy.getParentNodePath()));
		}

		HierarchyData hierarchyData = HierarchyData.builder()
				.hierarchyName(hierarchy.getName())
				.parent(parentData)
				.description(hierarchy.getDescription())
				.build();

		// An existing node is left untouched, so a changed description is not applied when
		// registration runs again.
		if (hierarchyService.findWithNodePath(hierarchyData.getNodePath()) != null) {
			log.info("The hierarchy node is already registered, skipping : {}", hierarchyData.getNodePath());
			return;
		}

		hierarchyService.registerOrUpdate(hierarchyData);
		log.info("Registered hierarchy node: {}", hierarchyData.getNodePath());
	}

	public void registerHierarchyVariable(HierarchyVariable hierVar) {

		HierarchyData hierarchyNode = hierarchyService.findWithNodePath(hierVar.getNodePath());

		if (hierarchyNode == null) {
			throw new HierarchyVariableRegistrationException(String.format("The hierarchy node was not found: %s", hierVar.getNodePath()));
		}

		VariableData variableData = variableService.findBySystemNameAndVariableName(systemName, hierVar.getVariableName());

		if (variableData == null) {
			throw new HierarchyVariableRegistrationException(String.format("The hierarchy variable was not found: %s->%s", hierVar.getNodePath(),
					hierVar.getVariableName()));
		}

		Set<String> hierarchyNames = variableData.getHierarchyNames();

		// Each hierarchy name held by the variable is looked up as a node path, and names with no
		// node are skipped. Every node that is found is saved without the variable before the
		// variable is added to the target.
		for (String hierarchyName : hierarchyNames) {

			HierarchyData oldHierarchyNode = hierarchyService.findWithNodePath(hierarchyName);
			if (oldHierarchyNode != null) {
				log.info("Unregistering variable {} from hierarchy {}", hierVar.getVariableName(), hierarchyName);
				oldHierarchyNode.removeVariable(variableData);
				hierarchyService.registerOrUpdate(oldHierarchyNode);
			}
		}

		log.info("Registering variable {} in hierarchy {}", hierVar.getVariableName(), hierVar.getNodePath());
		hierarchyNode.addVariable(variableData);
		hierarchyService.registerOrUpdate(hierarchyNode);

		// Set only after the target node is saved; any exception above leaves the flag false.
		hierVar.setRegistered(true);
	}
}
