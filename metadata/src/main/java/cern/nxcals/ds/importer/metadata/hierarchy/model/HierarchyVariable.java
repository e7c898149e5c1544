/*
 * Lombok data class with a builder that pairs a variable name with a hierarchy node path and is
 * flagged registered once attached.
 */
package cern.nxcals.ds.importer.metadata.hierarchy.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class HierarchyVariable {
	private Long variableId;
	private String variableName;
	private Long hierarchyId;
	private String nodePath;
	private boolean registered;
}
