/*
 * Summarises one batch for status reporting. The constructor copies the group, table and time
 * window from the batch and converts the query and logging durations to seconds. In one pass over
 * the batch's variables it records the latest value of each variable and marks variables with NEW
 * status as registered entities. It also builds one audit record per variable with its first and
 * last value stamps, the batch's until stamp and the value count. Batches sort by their until
 * stamp.
 */
package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.LastLoggedValue;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.util.CollectionUtils;

/**
 * A POJO class for collecting important information on a later logged batch of data
 *
 */
@EqualsAndHashCode(of = { "groupId", "dataTableName", "from", "until" })
@ToString
public class BatchInfo implements Comparable<BatchInfo> {

    @Getter
    private final int groupId;
    @Getter
    private final String dataTableName;
    @Getter
    private final Instant from;
    @Getter
    private final Instant until;
    @Getter
    private final Collection<AuditData> auditData;
    @Getter
    private final int dataSize;
    @Getter
    private final double queryTimeSec;
    @Getter
    private final double logTimeSec;

    // Keyed by variable id. If an id appears more than once in the batch, the entry with the later
    // stamp wins.
    @Getter
    private final Map<Long, LastLoggedValue> lastLoggedValues = new HashMap<>();
    @Getter
    private final Set<VariableAndStatus> registeredEntities = new HashSet<>();

    /**
     * Creates a collective information on a certain batch of data. Then the size of the data during a query/logging
     * data, last logged value per variable, 'first' and last record per variable in the batch, registered entities
     * (Variables), the time spent on a query, the time spent on a logging operation.
     * @param batch the batch of timestamped data
     */
    public BatchInfo(BatchDAO.Batch batch) {
        groupId = batch.getMetadata().getGroupId();
        dataTableName = batch.getMetadata().getDataTableName();
        from = batch.getFrom();
        until = batch.getPublicationTime().getUntil();
        auditData = createAuditData(batch);
        dataSize = batch.getBatchData().getData().size();
        // Fractional seconds, for example 1500 ms gives 1.5.
        queryTimeSec = batch.getQueryTime().toMillis() / 1000.0;
        // Difference of epoch millis, for example a start at 10000 and an end at 12250 give 2.25
        // seconds.
        logTimeSec = (batch.getLogEndTime().toEpochMilli() - batch.getLogStartTime().toEpochMilli()) / 1000.0;
        // Runs after every final field is assigned, so the two collections are filled from the
        // same data list that dataSize counted.
        init(batch);
    }

    private void init(BatchDAO.Batch batch) {
        for (VariableData varData : batch.getBatchData().getData()) {
            addRegisteredEntity(varData);
            addLatestLoggedData(varData);
        }
    }

    private void addRegisteredEntity(VariableData varData) {
        // Only variables in NEW status are recorded, each under the REGISTERED_ENTITY status name.
        if (varData.getStatus() == VariableStatus.NEW) {
            registeredEntities
                    .add(new VariableAndStatus(varData.getVariableId(), VariableStatus.REGISTERED_ENTITY.name()));
        }
    }

    private void addLatestLoggedData(VariableData varData) {
        VariableValue last = getLastVariableValueOf(varData);
        // The result is null when the variable has no values, so such variables get no entry.
        if (last != null) {
            // Keeps whichever value has the later stamp. On equal stamps isAfter is false, so the
            // existing entry stays.
            lastLoggedValues.merge(varData.getVariableId(), new LastLoggedValue(varData.getVariableId(), last),
                    (o, n) -> n.getValue().getStamp().isAfter(o.getValue().getStamp()) ? n : o);
        }
    }

    private VariableValue getLastVariableValueOf(VariableData varData) {
        // The comparison is strict, so among values sharing the latest stamp the first one in list
        // order is returned.
        return getVariableValueOf(varData, (v, last) -> v.getStamp().isAfter(last.getStamp()));
    }

    private VariableValue getFirstVariableValueOf(VariableData varData) {
        return getVariableValueOf(varData, (v, first) -> v.getStamp().isBefore(first.getStamp()));
    }

    // Linear scan: the first value seeds the selection and is replaced only when the predicate
    // prefers the candidate. An empty list returns null.
    private VariableValue getVariableValueOf(VariableData varData,
            BiPredicate<VariableValue, VariableValue> predicate) {
        VariableValue selected = null;
        for (VariableValue v : varData.getValues()) {
            if (selected == null) {
                selected = v;
            } else if (predicate.test(v, selected)) {
                selected = v;
            }
        }
        return selected;
    }

    private Collection<AuditData> createAuditData(BatchDAO.Batch batch) {
        // An empty or null data list gives an empty collection instead of a list.
        if (CollectionUtils.isEmpty(batch.getBatchData().getData())) {
            return Collections.emptyList();
        }

        List<AuditData> audit = new ArrayList<>();
        for (VariableData vd : batch.getBatchData().getData()) {
            // The until stamp serves as lastChecked for every variable in the batch. For example,
            // values stamped 10:00, 09:00 and 11:00 give firstChecked 09:00, lastLogged 11:00 and
            // noRecords 3.
            audit.add(new AuditData(vd.getVariableId(), Timestamp.from(getFirstVariableValueOf(vd).getStamp()),
                    Timestamp.from(getLastVariableValueOf(vd).getStamp()),
                    Timestamp.from(batch.getPublicationTime().getUntil()), vd.getValues().size()));
        }

        return audit;
    }

    @Override
    public int compareTo(BatchInfo other) {
        // Compares only until, so two batches from different groups with the same until compare as
        // equal here even though equals tells them apart.
        return until.compareTo(other.getUntil());
    }

    // Per-variable audit row. firstChecked and lastLogged are the earliest and latest value
    // stamps.
    @Data
    public static class AuditData {
        private final long variableId;
        private final Timestamp firstChecked;
        private final Timestamp lastLogged;
        private final Timestamp lastChecked;
        private final long noRecords;

        /**
         * This is the only mutable field and stays 0 until it is set.
         */
        @Setter
        private long sessionId;

        public AuditData(long variableId, Timestamp firstChecked, Timestamp lastLogged, Timestamp lastChecked,
                long noRecords) {
            this.variableId = variableId;
            this.firstChecked = firstChecked;
            this.lastLogged = lastLogged;
            this.lastChecked = lastChecked;
            this.noRecords = noRecords;
        }
    }

}
