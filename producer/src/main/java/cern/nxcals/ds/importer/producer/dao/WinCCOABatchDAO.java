/*
 * Reads archived numeric values from Oracle into batches and writes publication results back.
 * getBatchFor picks the query variant that matches the metadata's last-checked stamp and
 * substitutes the table name. It runs the query through DataMapper, which groups rows by variable,
 * and wraps the result in a Batch with a new id. updateBatchInfo runs in one transaction: it
 * batch-updates stamp and status rows, then, for each published batch, inserts an audit session,
 * that batch's audit rows carrying the generated session id, and two audit operations.
 */
package cern.nxcals.ds.importer.producer.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.nxcals.common.utils.Tuple2;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;
import cern.nxcals.ds.importer.producer.status.BatchInfo;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * An Oracle implementation of {@link BatchDAO}.
 * <p>
 * Produces single batches from {@link WinCCOABatchDAO#DATA_QUERY}.
 */
@Component
@SuppressWarnings({ "squid:S1192" }) // string duplication contained in the same class
public class WinCCOABatchDAO implements BatchDAO {

    private static final Logger log = LoggerFactory.getLogger(WinCCOABatchDAO.class);
    private static final DataMapper DATA_MAPPER = new DataMapper();
    // Static, so batch ids increase across every instance in the JVM. The first batch gets id 1,
    // because incrementAndGet runs before the value is read.
    private static final AtomicLong ID_GENERATOR = new AtomicLong(0);

    // The case expression turns NaN and infinite values into null, since it has no else branch.
    // The window is (from, to], so two windows sharing a boundary never return the same row twice.
    // #table# is replaced as text because a table name cannot be a bind parameter. Only variables
    // whose last-checked stamp equals :checked are included.
    private static final String DATA_QUERY = "select d.element_id, d.ts utc_stamp, v.data_table_name application_arcgroup, "
            + "     (case when d.value_number is not nan and d.value_number is not infinite then d.value_number end) value, "
            + "     v.variable_id, v.variable_name, v.variable_status from #table# d "
            + " join v_nxcals_transfer_variables v on v.element_id = d.element_id"
            + " where v.data_table_name = :tableName and v.data_transfer_group_id = :groupId and v.last_checked_utc_stamp = :checked "
            + "  and d.ts > :from "
            + "  and d.ts <= :to ";
    // Needed because "= :checked" never matches a null column in SQL. This variant selects
    // variables that have never been checked.
    private static final String DATA_QUERY_WITH_NULL_STAMPS = "select d.element_id, d.ts utc_stamp, v.data_table_name application_arcgroup, "
            + "     (case when d.value_number is not nan and d.value_number is not infinite then d.value_number end) value, "
            + "     v.variable_id, v.variable_name, v.variable_status from #table# d "
            + " join v_nxcals_transfer_variables v on v.element_id = d.element_id"
            + " where v.data_table_name = :tableName and v.data_transfer_group_id = :groupId and v.last_checked_utc_stamp is null "
            + "  and d.ts > :from "
            + "  and d.ts <= :to ";

    // Each named parameter is bound from the same-named bean property of a collection element in
    // batchUpdateOf.
    private static final String DATA_STAMPS_UPDATE = "update nxcals_transfer_var_statuses "
            + " set last_logged_utc_stamp = :lastLoggedStamp, "
            + "      last_checked_utc_stamp = :lastCheckedStamp "
            + "where variable_id = :variableId ";

    private static final String VARIABLE_STATUS_UPDATE = "update meta_variables "
            + " set variable_status = :status "
            + "where variable_id = :variableId ";

    // The session id comes from the sequence and is read back through a generated-key holder in
    // getAuditSessionId.
    private static final String CREATE_AUDIT_SESSION =
            "insert into audit_sessions (audit_session_id, audit_session_start_utc, audit_session_end_utc, audit_session_type) "
                    + "   values (audit_session_id_seq.nextval, :startUtc, :endUtc, :type) ";
    private static final String CREATE_AUDIT_DATA =
            "insert into audit_nxcals_var_transfers (variable_id, audit_session_id, first_checked_utc_stamp, last_logged_utc_stamp, "
                    + "                                      last_checked_utc_stamp, no_recs_logged) "
                    + "   values (:variableId, :sessionId, :firstChecked, :lastLogged, :lastChecked, :noRecords) ";
    private static final String CREATE_AUDIT_OPERATION =
            "insert into audit_operations (audit_session_id, op_type, time_in_s, no_of_recs) "
                    + "   values (:sessionId, :opType, :timeInSec, :noRecords)";

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public BatchDAO.Batch getBatchFor(Metadata md, Instant from, Instant to) {
        String tableName = md.getDataTableName();
        // Metadata with a nullable last-checked stamp uses the is-null query; otherwise the query
        // compares against the stamp.
        String dataQuery = md.isNullableLastCheckedUtcStamp() ? DATA_QUERY_WITH_NULL_STAMPS : DATA_QUERY;
        String query = dataQuery.replace("#table#", tableName);
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put("tableName", tableName)
                .put("groupId", md.getGroupId())
                .put("from", Timestamp.from(from))
                .put("to", Timestamp.from(to))
                .put("checked", Timestamp.from(md.getLastCheckedUtcStamp()))
                .build();

        // The timing covers both the query and the row mapping in DataMapper, and is returned as
        // the batch's queryTime.
        long queryStart = System.currentTimeMillis();
        try {
            log.debug("Getting data from table {} between {} and {} for checked variables at {}", tableName, from, to,
                    md.getLastCheckedUtcStamp());
            Collection<VariableData> data = jdbcTemplate.query(query, params, DATA_MAPPER);
            Duration queryTime = Duration.ofMillis(System.currentTimeMillis() - queryStart);
            for (VariableData vd : data) {
                log.debug("Obtained {} records for variable {} of {} between {} and {} in {} ms",
                        vd.getValues().size(), vd.getVariableId(), md, from, to, queryTime.toMillis());
            }
            // The publication time is the window's upper bound, so a successful batch marks data
            // as handled up to `to`.
            return BatchDAO.Batch.builder()
                    .metadata(md)
                    .from(from)
                    .batchData(new BatchData<>(ID_GENERATOR.incrementAndGet(), data))
                    .publicationTime(new PublicationTime(to))
                    .queryTime(queryTime)
                    .build();
        } catch (DataAccessException e) {
            log.error("Error while getting batch data for {} between {} and {}", md, from, to, e);
            // A failed read still consumes a batch id. It returns an empty batch whose publication
            // time is NONE and which carries the exception, so the caller can tell it apart from a
            // window that simply had no rows.
            return BatchDAO.Batch.builder()
                    .metadata(md)
                    .from(from)
                    .batchData(new BatchData<>(ID_GENERATOR.incrementAndGet(), Collections.emptyList()))
                    .publicationTime(PublicationTime.NONE)
                    .cause(e)
                    .build();
        }
    }

    @Override
    @Transactional
    public void updateBatchInfo(PublicationStatusManagerImpl.PublicationStatus status) {
        Objects.requireNonNull(status);
        // The order is stamps, then variable statuses, then audits, all inside the single
        // @Transactional call.
        batchUpdateOf(status::getLastLoggedValues, DATA_STAMPS_UPDATE);
        batchUpdateOf(status::getRegisteredEntities, VARIABLE_STATUS_UPDATE);
        for (BatchInfo batchInfo : status.getPublishedBatches()) {
            long sessionId = getAuditSessionId(batchInfo);
            Collection<BatchInfo.AuditData> auditData = batchInfo.getAuditData();
            // Each audit item must carry the session id before the batch insert, because
            // CREATE_AUDIT_DATA binds :sessionId from every item's properties.
            for (BatchInfo.AuditData d : auditData) {
                d.setSessionId(sessionId);
            }
            batchUpdateOf(() -> auditData, CREATE_AUDIT_DATA);
            // For group 7 this writes "COLLECT_DN_7" with the query time and "LOG_DN_7" with the
            // log time. Both rows record the batch's data size.
            createAuditOperation(batchInfo, sessionId, "COLLECT_DN_" + batchInfo.getGroupId(),
                    batchInfo.getQueryTimeSec());
            createAuditOperation(batchInfo, sessionId, "LOG_DN_" + batchInfo.getGroupId(), batchInfo.getLogTimeSec());
        }
    }

    private void createAuditOperation(BatchInfo batchInfo, long sessionId, String operationType, double time) {
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put("sessionId", sessionId)
                .put("opType", operationType)
                .put("timeInSec", time)
                .put("noRecords", batchInfo.getDataSize())
                .build();
        jdbcTemplate.update(CREATE_AUDIT_OPERATION, params);
    }

    private long getAuditSessionId(BatchInfo batchInfo) {
        SessionHolder session = getInitialSessionHolder(batchInfo);
        SqlParameterSource params = new BeanPropertySqlParameterSource(session);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Naming the key column tells the driver which generated value to return, and getKey then
        // reads that single key as the session id.
        jdbcTemplate.update(CREATE_AUDIT_SESSION, params, keyHolder, new String[] { "audit_session_id" });
        return keyHolder.getKey().longValue();
    }

    private SessionHolder getInitialSessionHolder(BatchInfo batch) {
        // For group 7 the session type becomes "NXCALS_DATA_TRANSFER_7:" followed by the batch's
        // data table name.
        return new SessionHolder(Timestamp.from(batch.getFrom()), Timestamp.from(batch.getUntil()),
                "NXCALS_DATA_TRANSFER_" + batch.getGroupId() + ":" + batch.getDataTableName());
    }

    // The supplier lets callers pass getters or captured collections alike. A null or empty
    // collection skips the database round trip entirely.
    private <T> void batchUpdateOf(Supplier<Collection<T>> supplier, String query) {
        Collection<T> data = supplier.get();

        // Nothing to update
        if (CollectionUtils.isEmpty(data)) {
            return;
        }

        // createBatch builds one parameter source per element, so each element supplies the named
        // parameters for one row of the batch.
        SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(data.toArray());
        jdbcTemplate.batchUpdate(query, params);
    }

    private static class DataMapper implements ResultSetExtractor<Collection<VariableData>> {
        @Override
        public Collection<VariableData> extractData(ResultSet rs) throws SQLException {
            // Maps each variable id to its partly built VariableData and the list that collects
            // its values.
            Map<Long, Tuple2<VariableData.VariableDataBuilder, List<VariableValue>>> data = new HashMap<>();
            while (rs.next()) {
                long variableId = rs.getLong("variable_id");
                // The first row of a variable creates the builder from that row's name, group and
                // status, and later rows only add values. Values keep result-set order. The output
                // list follows HashMap iteration, not id order.
                data.computeIfAbsent(variableId, k -> createTuple(rs))
                        .getRight()
                        .add(new VariableValue(rs.getObject("value", Double.class), rs.getTimestamp("utc_stamp").toInstant()));
            }

            return data.values().stream().map(t -> t.getLeft().values(t.getRight()).build())
                    .collect(Collectors.toList());
        }

        /**
         * SQLException is wrapped in an unchecked exception because the computeIfAbsent mapping
         * function cannot throw checked exceptions. VariableStatus.valueOf throws on any status
         * text it does not recognise.
         */
        private Tuple2<VariableData.VariableDataBuilder, List<VariableValue>> createTuple(ResultSet rs) {
            try {
                VariableData.VariableDataBuilder builder = VariableData.builder()
                        .variableId(rs.getLong("variable_id"))
                        .name(rs.getString("variable_name"))
                        .group(rs.getString("application_arcgroup"))
                        .status(VariableStatus.valueOf(rs.getString("variable_status")));
                return new Tuple2<>(builder, new LinkedList<>());
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    // BeanPropertySqlParameterSource reads startUtc, endUtc and type as the named parameters of
    // CREATE_AUDIT_SESSION. @NonNull makes the constructor reject null arguments.
    @Data
    private static class SessionHolder {
        @NonNull
        private final Timestamp startUtc;
        @NonNull
        private final Timestamp endUtc;
        @NonNull
        private final String type;
    }
}
