/*
 * Mutable status record of the import process. Lombok generates getters, setters and a builder
 * that reject a null hostname, enabled flag or state with a NullPointerException.
 */
package cern.nxcals.ds.importer.metadata.status.model;

import cern.nxcals.ds.importer.common.model.ProcessState;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ProcessStatus {

	@NonNull private String hostname;
	@NonNull private String enabled;
	@NonNull private ProcessState state;
	private Instant lastStartUtcStamp;
	private Instant nextStartUtcStamp;
	private double lastRunDuration;
}
