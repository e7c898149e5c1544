/*
 * Reads a group's transfer metadata from Oracle and records locks against it. getMetadata runs one
 * grouped query over the variables view, left-joined to the lock table, so each pair of data table
 * and last checked stamp yields one metadata. That metadata carries a lock cause when a matching
 * lock row exists. Pairs that were never checked take their start from the first archived value in
 * their table. lockMetadata upserts a lock row: it tries an update and inserts only when no row
 * matched, and lockVariablesForChangesIfNeeded locks pending renames within one transaction.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * An Oracle implementation of {@link MetadataDAO}: a group's variables to transfer, grouped by data table and last
 * checked stamp, with the locks that publication failures leave on them.
 */
@Component
public class MetadataDAOImpl implements MetadataDAO {

    /**
     * Oracle's = never matches two nulls, so the explicit null branch is what lets a lock row
     * without a stamp join variables that were never checked.
     */
    private static final String STAMPS_MATCH = "(l.last_checked_utc_stamp = v.last_checked_utc_stamp "
            + "or (l.last_checked_utc_stamp is null and v.last_checked_utc_stamp is null))";

    /**
     * The left join keeps pairs that have no lock row, and those get a null locked_due. When
     * several lock rows match a pair, max keeps only the greatest cause text.
     */
    private static final String METADATA_QUERY = "select v.data_table_name, v.last_checked_utc_stamp, "
            + "     max(l.locked_due) locked_due "
            + "from v_nxcals_transfer_variables v "
            + "left join nxcals_transfer_metadata_locks l on (l.data_transfer_group_id = v.data_transfer_group_id "
            + "     and l.data_table_name = v.data_table_name and " + STAMPS_MATCH + ") "
            + "where v.data_transfer_group_id = :groupId "
            + "group by v.data_table_name, v.last_checked_utc_stamp";

    // The values of never checked variables are read from the first one archived on.
    private static final String FIRST_UNCHECKED_STAMP_QUERY = "select min(d.ts) from #table# d "
            + " join v_nxcals_transfer_variables v on v.element_id = d.element_id "
            + "where v.data_table_name = :tableName and v.data_transfer_group_id = :groupId "
            + "  and v.last_checked_utc_stamp is null";

    /**
     * Counts every lock row of the group, across all tables and stamps.
     */
    private static final String LOCKED_METADATA_QUERY = "select count(*) from nxcals_transfer_metadata_locks "
            + "where data_transfer_group_id = :groupId";

    private static final String LOCK_METADATA = "insert into nxcals_transfer_metadata_locks "
            + " (data_transfer_group_id, data_table_name, last_checked_utc_stamp, import_utc_stamp, locked_due, "
            + "  locked_at_utc) "
            + " values (:groupId, :tableName, :checked, :importTime, :lockedDue, :lockedAt)";

    /**
     * Uses the same null-aware match as STAMPS_MATCH, so a row that LOCK_METADATA inserted with a
     * null stamp is found again here.
     */
    private static final String UPDATE_METADATA_LOCK = "update nxcals_transfer_metadata_locks l "
            + "  set import_utc_stamp = :importTime, locked_due = :lockedDue, locked_at_utc = :lockedAt "
            + "where l.data_transfer_group_id = :groupId and l.data_table_name = :tableName "
            + "  and (l.last_checked_utc_stamp = :checked or (l.last_checked_utc_stamp is null and :checked is null))";

    // Variables being renamed are left out of the transfer until the metadata program has renamed them.
    private static final String LOCK_VARIABLES_FOR_CHANGES = "update meta_variables set locked = 'Y' "
            + "where variable_name in (select old_name from variable_changes "
            + "     where status = 'NEW' and group_id = :groupId)";

    /**
     * This must run after LOCK_VARIABLES_FOR_CHANGES, because that statement selects the changes
     * still marked NEW; running this first would leave no rows for it to match, so no variable
     * would be locked.
     */
    private static final String LOCK_VARIABLE_CHANGES = "update variable_changes "
            + "  set status = 'LOCKED', status_at_utc = :importTime "
            + "where status = 'NEW' and group_id = :groupId";

    /**
     * StringUtils.abbreviate keeps the cause text within this many characters, counting the
     * trailing ellipsis.
     */
    private static final int MAX_CAUSE_LENGTH = 4000;

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public MetadataDAOImpl(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Never checked variables without archived values give no metadata, as there is nothing to transfer for them.
     */
    @Override
    public Collection<Metadata> getMetadata(int groupId) {
        MapSqlParameterSource params = new MapSqlParameterSource("groupId", groupId);
        List<Metadata> metadata = new ArrayList<>();
        for (Map<String, Object> row : jdbcTemplate.queryForList(METADATA_QUERY, params)) {
            String tableName = (String) row.get("data_table_name");
            Timestamp checked = (Timestamp) row.get("last_checked_utc_stamp");
            // A null stored stamp marks variables that were never checked, so their start comes
            // from the data table itself.
            Instant stamp = checked != null ? checked.toInstant() : getFirstUncheckedStamp(groupId, tableName);
            if (stamp == null) {
                continue;
            }
            // The last argument records whether the stamp was stored (false) or derived from the
            // first archived value (true).
            Metadata md = new Metadata(groupId, tableName, stamp, checked == null);
            String lockedDue = (String) row.get("locked_due");
            if (lockedDue != null) {
                // Only the cause text is stored, so it is wrapped in a new IllegalStateException.
                // If this metadata is locked again, its toString then begins with that class name.
                md.setLockedDue(new IllegalStateException(lockedDue));
            }
            metadata.add(md);
        }
        return metadata;
    }

    private Instant getFirstUncheckedStamp(int groupId, String tableName) {
        MapSqlParameterSource params = new MapSqlParameterSource("groupId", groupId).addValue("tableName", tableName);
        // The table name taken from the metadata row is spliced into the SQL text, because a bind
        // parameter cannot stand for a table.
        Timestamp first = jdbcTemplate.queryForObject(FIRST_UNCHECKED_STAMP_QUERY.replace("#table#", tableName),
                params, Timestamp.class);
        // values are read after the from stamp, so the window starts just before the first one
        return first != null ? first.toInstant().minusNanos(1000) : null;
    }

    /**
     * The transaction commits both updates together or rolls both back. The importTime parameter
     * is read only by LOCK_VARIABLE_CHANGES.
     */
    @Override
    @Transactional
    public void lockVariablesForChangesIfNeeded(Metadata metadata, Instant importTime) {
        MapSqlParameterSource params = new MapSqlParameterSource("groupId", metadata.getGroupId())
                .addValue("importTime", Timestamp.from(importTime));
        jdbcTemplate.update(LOCK_VARIABLES_FOR_CHANGES, params);
        jdbcTemplate.update(LOCK_VARIABLE_CHANGES, params);
    }

    /**
     * Records why the metadata's publication failed and up to where it was published, so that later runs leave it
     * out until the lock row is removed.
     */
    @Override
    @Transactional
    public Metadata lockMetadata(Metadata metadata, Instant importTime) {
        // A null cause is stored as "unknown".
        Throwable cause = metadata.getLockedDue();
        // Both stamps carry an explicit TIMESTAMP type so that a null binds properly; checked is
        // null when the metadata's stamp is marked nullable.
        MapSqlParameterSource params = new MapSqlParameterSource("groupId", metadata.getGroupId())
                .addValue("tableName", metadata.getDataTableName())
                .addValue("checked", metadata.isNullableLastCheckedUtcStamp()
                        ? null : Timestamp.from(metadata.getLastCheckedUtcStamp()), java.sql.Types.TIMESTAMP)
                .addValue("importTime", importTime != null ? Timestamp.from(importTime) : null, java.sql.Types.TIMESTAMP)
                .addValue("lockedDue", StringUtils.abbreviate(cause != null ? cause.toString() : "unknown",
                        MAX_CAUSE_LENGTH))
                .addValue("lockedAt", new Timestamp(System.currentTimeMillis()));
        // The first failure of a pair inserts its lock row. Later failures overwrite the cause,
        // the import time and lockedAt in that same row. A metadata whose checked stamp has
        // changed matches no row and gets a new one.
        if (jdbcTemplate.update(UPDATE_METADATA_LOCK, params) == 0) {
            jdbcTemplate.update(LOCK_METADATA, params);
        }
        return metadata;
    }

    @Override
    public int getLockedMetadata(int groupId) {
        Integer num = jdbcTemplate.queryForObject(LOCKED_METADATA_QUERY, new MapSqlParameterSource("groupId", groupId),
                Integer.class);
        // Falls back to 0 if the count comes back null.
        return num != null ? num : 0;
    }
}
