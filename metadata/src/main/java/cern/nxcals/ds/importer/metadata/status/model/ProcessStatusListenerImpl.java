/*
 * Keeps the process status record in step with the scheduler. Each callback reads the record
 * through the DAO, changes its state and timing fields, and writes it back. Start sets RUNNING
 * with the start time and the expected next start, finish sets SCHEDULED with the elapsed seconds,
 * and shutdown sets STOPPED.
 */
package cern.nxcals.ds.importer.metadata.status.model;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.metadata.dao.MetadataProcessStatusDAO;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Implementation of the metadata process status listener.
 */
@Component
public class ProcessStatusListenerImpl implements ProcessStatusListener {
	private final MetadataProcessStatusDAO processStatusDAO;
	private final Clock clock;

	/**
	 * Reads the same property and default as the scheduler's period, so the expected next start
	 * matches the real schedule.
	 */
	@Value("${winccoa.metadata.service.check.seconds:120}")
	private int schedulerDelay;

	@Autowired
	public ProcessStatusListenerImpl(MetadataProcessStatusDAO processStatusDAO) {
		this.processStatusDAO = processStatusDAO;
		this.clock = Clock.systemDefaultZone();
	}

	@Override
	public void onProcessingStart() {
		ProcessStatus status = processStatusDAO.getProcessStatus();
		status.setState(ProcessState.RUNNING);
		Instant now = clock.instant();
		status.setLastStartUtcStamp(now);
		status.setNextStartUtcStamp(now.plusSeconds(schedulerDelay));
		processStatusDAO.updateProcessStatus(status);
	}

	@Override
	public void onProcessingFinish() {
		ProcessStatus status = processStatusDAO.getProcessStatus();
		status.setState(ProcessState.SCHEDULED);
		// Measures time since the start stamp written by onProcessingStart, in seconds with
		// millisecond precision. For example, 2500 ms gives 2.5.
		double duration = Duration.between(status.getLastStartUtcStamp(), clock.instant()).toMillis() / 1000.0;
		status.setLastRunDuration(duration);
		processStatusDAO.updateProcessStatus(status);
	}

	@Override
	public void onShutdown() {
		ProcessStatus status = processStatusDAO.getProcessStatus();
		status.setState(ProcessState.STOPPED);
		processStatusDAO.updateProcessStatus(status);
	}

}
