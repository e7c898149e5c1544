/*
 * Keeps one status row per instance and group, and creates the row the first time a job reports.
 * Every callback goes through update, which passes null for each field it leaves alone; the UPDATE
 * statement's coalesce then keeps the stored value. onProcessingStart records the run's start in
 * memory so that onProcessingFinish can work out the duration. A concurrent map holds these start
 * times for every job.
 */
package cern.nxcals.ds.importer.producer.listener;

import cern.nxcals.ds.importer.common.model.ProcessState;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Keeps the job status row of each producer instance and data transfer group: RUNNING while a run goes on,
 * SCHEDULED between runs with the last run's stamps and duration, STOPPED on shutdown.
 */
@Component
public class DataProducerListenerImpl implements DataProducerListener {
    /**
     * When a parameter is null, coalesce keeps the stored column. NUMTODSINTERVAL of null is also
     * null, so a missing duration keeps the last one. onShutdown, for example, changes only the
     * host and the state.
     */
    private static final String UPDATE_STATUS = "update nxcals_transfer_job_statuses "
            + "  set host_name = :hostname, state = :state, "
            + "      last_start_utc_stamp = coalesce(:lastStart, last_start_utc_stamp), "
            + "      next_start_utc_stamp = coalesce(:nextStart, next_start_utc_stamp), "
            + "      last_run_duration = coalesce(NUMTODSINTERVAL(:duration, 'SECOND'), last_run_duration) "
            + "where instance_id = :instanceId and group_id = :groupId";
    /**
     * The enabled column is set to 'Y' only here, and updates never touch it. A new row gets a
     * zero interval when no duration is known, since runDuration is never null.
     */
    private static final String CREATE_STATUS = "insert into nxcals_transfer_job_statuses "
            + " (instance_id, group_id, host_name, enabled, state, last_start_utc_stamp, next_start_utc_stamp, "
            + "  last_run_duration) "
            + " values (:instanceId, :groupId, :hostname, 'Y', :state, :lastStart, :nextStart, "
            + "  NUMTODSINTERVAL(:runDuration, 'SECOND'))";

    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final Clock clock = Clock.systemUTC();
    /**
     * Keyed by ProcessInfo, whose value equality compares instance and group, so a finish call
     * finds the start stored for the same job. Each run overwrites its entry, and entries are
     * never removed.
     */
    private final Map<ProcessInfo, Instant> runStarts = new ConcurrentHashMap<>();

    /**
     * Used only to predict the next start; it defaults to 60 seconds.
     */
    @Value("${winccoa.producer.period.seconds:60}")
    private int periodSeconds;

    public DataProducerListenerImpl(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void onProcessingStart(ProcessInfo processInfo) {
        Instant now = clock.instant();
        runStarts.put(processInfo, now);
        // The next start is predicted as now plus the period: a run starting at 12:00:00 with the
        // default 60 s gets 12:01:00.
        update(processInfo, ProcessState.RUNNING, now, now.plusSeconds(periodSeconds), null);
    }

    /**
     * The duration runs from the start of this run as this instance saw it.
     */
    @Override
    public void onProcessingFinish(ProcessInfo processInfo) {
        Instant start = runStarts.get(processInfo);
        // Milliseconds are turned into seconds, so 2500 ms becomes 2.5. With no start recorded by
        // this instance the duration is null, which keeps the stored one.
        Double duration = start == null ? null : Duration.between(start, clock.instant()).toMillis() / 1000.0;
        // Passing null for both stamps keeps the values that onProcessingStart wrote.
        update(processInfo, ProcessState.SCHEDULED, null, null, duration);
    }

    @Override
    public void onShutdown(ProcessInfo processInfo) {
        update(processInfo, ProcessState.STOPPED, null, null, null);
    }

    @Override
    public void onInitialProcessingScheduled(ProcessInfo processInfo, Instant at) {
        update(processInfo, ProcessState.SCHEDULED, null, at, null);
    }

    private void update(ProcessInfo processInfo, ProcessState state, Instant lastStart, Instant nextStart,
            Double duration) {
        // The duration is bound twice. The UPDATE's copy has a DOUBLE type so a null binds and
        // coalesce keeps the old value, while the INSERT's copy falls back to 0.0.
        MapSqlParameterSource params = new MapSqlParameterSource("instanceId", processInfo.getInstanceId())
                .addValue("groupId", processInfo.getGroupId())
                .addValue("hostname", getHostname())
                .addValue("state", state.name())
                .addValue("lastStart", lastStart == null ? null : Timestamp.from(lastStart), java.sql.Types.TIMESTAMP)
                .addValue("nextStart", nextStart == null ? null : Timestamp.from(nextStart), java.sql.Types.TIMESTAMP)
                .addValue("duration", duration, java.sql.Types.DOUBLE)
                .addValue("runDuration", duration == null ? 0.0 : duration);
        // Inserts only when no row exists yet for this instance and group.
        if (jdbcTemplate.update(UPDATE_STATUS, params) == 0) {
            jdbcTemplate.update(CREATE_STATUS, params);
        }
    }

    private static String getHostname() {
        try {
            // The host is looked up on every update; if it cannot be resolved, the row gets
            // "Unknown".
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "Unknown";
        }
    }
}
