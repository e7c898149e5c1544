/*
 * Counts, with one query on a combined view, the variables with a pvss id that are registered in
 * CALS but whose NXCALS status is not REGISTERED_VARIABLE.
 */
package cern.nxcals.ds.importer.metadata.dao;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class MetadataConsistencyDAOImpl implements MetadataConsistencyDAO {

    /**
     * Rows with a null nxcals_status fail the != test in SQL and are not counted.
     */
    private static final String INCONSISTENT_METADATA_QUERY = "select count(*) from v_cals_and_nxcals_variables "
            + " where pvss_id is not null "
            + " and registered_in_cals = 'Y' "
            + " and nxcals_status != 'REGISTERED_VARIABLE'";

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public int getInconsistentMetadata() {
        // The empty map supplies no named parameters. A null count is treated as 0.
        Integer num = jdbcTemplate.queryForObject(INCONSISTENT_METADATA_QUERY, new HashMap<>(), Integer.class);
        return num != null ? num : 0;
    }
}
