/*
 * Lombok data class with a builder that describes a hierarchy node to register under a parent
 * path.
 */
package cern.nxcals.ds.importer.metadata.hierarchy.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Hierarchy {
	private String name;
	private String parentNodePath;
	private String description;
	private String childNodePath;
}
