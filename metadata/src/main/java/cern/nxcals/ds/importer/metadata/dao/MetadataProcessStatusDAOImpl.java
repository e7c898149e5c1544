/*
 * Keeps one row per host in NXCALS_METADATA_JOB_STATUSES, keyed by the local host name.
 * getProcessStatus reads that row; if the read fails, it inserts a fresh enabled RUNNING row and
 * returns it. updateProcessStatus overwrites the same row with the caller's status. Durations
 * cross the database boundary as seconds: the read sums the fields of the interval, and the writes
 * convert a number back with NUMTODSINTERVAL. Every method resolves the host name itself, so
 * callers never pass it.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.metadata.status.model.ProcessStatus;

import com.google.common.collect.ImmutableMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetadataProcessStatusDAOImpl implements MetadataProcessStatusDAO {
    private static final Logger log = LoggerFactory.getLogger(MetadataProcessStatusDAOImpl.class);
    /**
     * Row looked up by this machine's host name; the run duration is summed from the fields of the
     * interval, so for example 1 minute 5 seconds reads as 65.
     */
    private static final String GET_PROCESS_STATUS_QUERY = "select host_name, enabled, state, last_start_utc_stamp, "
            + " next_start_utc_stamp, extract(day from last_run_duration) * 86400 "
            + " + extract(hour from last_run_duration) * 3600 + extract(minute from last_run_duration) * 60 "
            + " + extract(second from last_run_duration) as duration_sec "
            + " from NXCALS_METADATA_JOB_STATUSES "
            + " where host_name = :hostname";
    /**
     * Start and next-start stamps are left null on insert, and the mapper turns them into null
     * instants.
     */
    private static final String CREATE_PROCESS_STATUS = "insert into NXCALS_METADATA_JOB_STATUSES "
            + " (host_name, enabled, state, last_run_duration) "
            + " values (:hostname, :enabled, :state, NUMTODSINTERVAL(:lastRunDuration, 'SECOND'))";
    /**
     * The host name is both set and used as the key, and it comes from getHostname rather than
     * from the status passed in. If no row matches, nothing is written and no error is raised.
     */
    private static final String UPDATE_PROCESS_STATUS = "update NXCALS_METADATA_JOB_STATUSES "
            + " set "
            + "     enabled = :enabled, "
            + "     state = :state, "
            + "     host_name = :hostname, "
            + "     last_start_utc_stamp = :lastStartUtcStamp, "
            + "     next_start_utc_stamp = :nextStartUtcStamp, "
            + "     last_run_duration = NUMTODSINTERVAL(:lastRunDuration, 'SECOND') "
            + " where host_name = :hostname";
    private static final String HOSTNAME_PROPERTY = "hostname";
    private static final String ENABLED_PROPERTY = "enabled";
    private static final String STATE_PROPERTY = "state";
    private static final String LAST_START_UTC_STAMP_PROPERTY = "lastStartUtcStamp";
    private static final String NEXT_START_UTC_STAMP_PROPERTY = "nextStartUtcStamp";
    private static final String LAST_RUN_DURATION_PROPERTY = "lastRunDuration";

    /**
     * Stateless, so one instance is shared across calls.
     */
    private static final ProcessStatusMapper MAPPER = new ProcessStatusMapper();

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Method for retrieving the current meta data process status
     *
     * @return meta data process status
     */
    @Override
    @Transactional
    public ProcessStatus getProcessStatus() {
        // The host name is resolved once here for the query and the logs, but createProcessStatus
        // resolves it again for the row it builds.
        String hostname = getHostname();
        log.info("Getting metadata process status for hostname: {}", hostname);
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put(HOSTNAME_PROPERTY, hostname)
                .build();

        // Any DataAccessException from the read, including the one queryForObject throws when no
        // row matches, makes this method insert and return a new row instead.
        try {
            return namedParameterJdbcTemplate.queryForObject(GET_PROCESS_STATUS_QUERY, params, MAPPER);
        } catch (DataAccessException exception) {
            log.warn("Exception getting the process status for hostname: {}", hostname, exception);
            return createProcessStatus(hostname);
        }

    }

    /**
     * Builds the default status, inserts it and returns the in-memory object. Its start stamps
     * stay null, so callers must set them before calling updateProcessStatus, which passes them to
     * Timestamp.from.
     */
    private ProcessStatus createProcessStatus(String hostname) {
        log.info("Creating process status for hostname: {}", hostname);
        ProcessStatus status = ProcessStatus.builder()
                .hostname(getHostname())
                .enabled("Y")
                .state(ProcessState.RUNNING)
                .lastRunDuration(0.0)
                .build();
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put(HOSTNAME_PROPERTY, status.getHostname())
                .put(ENABLED_PROPERTY, status.getEnabled())
                .put(STATE_PROPERTY, status.getState().toString())
                .put(LAST_RUN_DURATION_PROPERTY, 0)
                .build();
        namedParameterJdbcTemplate.update(CREATE_PROCESS_STATUS, params);
        return status;
    }

    /**
     * Falls back to the literal Unknown when the local host name cannot be resolved, so all such
     * hosts share one row.
     */
    private String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.debug("Unknown host", e);
            return "Unknown";
        }
    }

    /**
     * Method for persisting the metadata process status
     */
    @Override
    @Transactional
    public void updateProcessStatus(ProcessStatus processStatus) {
        log.info("Updating process status for hostname: {}", processStatus.getHostname());
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put(HOSTNAME_PROPERTY, getHostname())
                .put(ENABLED_PROPERTY, processStatus.getEnabled())
                .put(STATE_PROPERTY, processStatus.getState().toString())
                .put(LAST_START_UTC_STAMP_PROPERTY, Timestamp.from(processStatus.getLastStartUtcStamp()))
                .put(NEXT_START_UTC_STAMP_PROPERTY, Timestamp.from(processStatus.getNextStartUtcStamp()))
                .put(LAST_RUN_DURATION_PROPERTY, processStatus.getLastRunDuration())
                .build();
        namedParameterJdbcTemplate.update(UPDATE_PROCESS_STATUS, params);
    }

    private static class ProcessStatusMapper implements RowMapper<ProcessStatus> {
        @Override
        public ProcessStatus mapRow(ResultSet rs, int rowNum) throws SQLException {
            Timestamp lastStart = rs.getTimestamp("last_start_utc_stamp");
            Timestamp nextStart = rs.getTimestamp("next_start_utc_stamp");
            // The stamps can be null because the insert leaves them empty.
            Instant lastStartInstant = lastStart == null ? null : lastStart.toInstant();
            Instant nextStartInstant = nextStart == null ? null : nextStart.toInstant();
            return ProcessStatus.builder()
                    .hostname(rs.getString("host_name"))
                    .enabled(rs.getString("enabled"))
                    .state(ProcessState.valueOf(rs.getString("state")))
                    .lastRunDuration(rs.getDouble("duration_sec"))
                    .lastStartUtcStamp(lastStartInstant)
                    .nextStartUtcStamp(nextStartInstant)
                    .build();
        }
    }
}
