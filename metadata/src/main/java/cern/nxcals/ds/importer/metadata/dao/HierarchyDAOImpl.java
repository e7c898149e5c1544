/*
 * Implements the hierarchy reads and writes with named-parameter JDBC against the meta_hierarchies
 * and meta_hierarchy_variables tables. One query finds every hierarchy node above links that are
 * not yet flagged for logging. Another lists the links whose variables are eligible. A batch
 * update then sets the flag on the links the caller reports as registered. Two stateless row
 * mappers, shared as constants, turn result rows into model objects.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.Hierarchy;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HierarchyDAOImpl implements HierarchyDAO {

    /**
     * Starts from each hierarchy that has at least one link flagged 'N' and walks upward through
     * parent_id with CONNECT BY, so every ancestor is returned as well. The inner join to the
     * parent drops any node whose parent_id matches no row, so a root never appears as a child
     * row. distinct removes nodes shared by several branches, and the result is sorted by
     * child_node_path.
     */
    private static final String UNREGISTERED_HIERARCHIES_QUERY = "with unregistered_hiers as ("
            + "  select distinct hierarchy_id "
            + "  from meta_hierarchy_variables mhv "
            + "  where mhv.registered_for_logging = 'N' "
            + "), tree as ( "
            + "  select child_h.hierarchy_name, parent_h.node_path parent_node_path, child_h.description, "
            + "   child_h.node_path child_node_path, child_h.hierarchy_id "
            + "  from meta_hierarchies child_h "
            + "  join meta_hierarchies parent_h on (child_h.parent_id = parent_h.hierarchy_id) "
            + "  start with child_h.hierarchy_id in (select hierarchy_id from unregistered_hiers) "
            + "  connect by child_h.hierarchy_id = prior child_h.parent_id "
            + ") select distinct hierarchy_name, parent_node_path, description, child_node_path from tree order by child_node_path";
    /**
     * Lists links still flagged 'N' whose variable needs logging, has status REGISTERED_VARIABLE
     * and has no obsolete date. Each row gives the variable's id and name and the node's id and
     * path.
     */
    private static final String HIERARCHY_VARIABLE_QUERY = "select mv.variable_id, mv.variable_name, "
            + "mh.hierarchy_id, mh.node_path"
            + " from meta_hierarchy_variables mhv "
            + "join meta_variables mv on (mv.variable_id = mhv.variable_id) "
            + "join meta_hierarchies mh on (mh.hierarchy_id = mhv.hierarchy_id) "
            + "where mv.logging_required = 'Y' "
            + "and mhv.registered_for_logging = 'N' "
            + "and mv.variable_status = 'REGISTERED_VARIABLE' "
            + "and mv.obsolete_since_utc is null";
    /**
     * createBatch fills hierarchyId and variableId from the bean properties of each
     * HierarchyVariable.
     */
    private static final String HIERARCHY_VARIABLE_UPDATE = "update meta_hierarchy_variables set registered_for_logging = 'Y'"
            + " where hierarchy_id = :hierarchyId and variable_id = :variableId";

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    private static final HierarchyRowMapper HIERARCHY_ROW_MAPPER = new HierarchyRowMapper();
    private static final HierarchyVariableRowMapper HIERARCHY_VARIABLE_ROW_MAPPER = new HierarchyVariableRowMapper();

    @Override
    public Collection<Hierarchy> getHierarchiesToRegister() {
        return jdbcTemplate.query(UNREGISTERED_HIERARCHIES_QUERY, HIERARCHY_ROW_MAPPER);
    }

    @Override
    public Collection<HierarchyVariable> getHierarchyVariablesToRegister() {
        return jdbcTemplate.query(HIERARCHY_VARIABLE_QUERY, HIERARCHY_VARIABLE_ROW_MAPPER);
    }

    @Override
    @Transactional
    public void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierVars) {
        // Only entries flagged registered are updated. Links not flagged keep 'N', so the variable
        // query returns them again on the next read. An empty input gives an empty batch.
        final List<HierarchyVariable> registered = hierVars.stream().filter(HierarchyVariable::isRegistered)
                .collect(Collectors.toList());
        SqlParameterSource [] batchArgs = SqlParameterSourceUtils.createBatch(registered);
        jdbcTemplate.batchUpdate(HIERARCHY_VARIABLE_UPDATE, batchArgs);
    }

    private static class HierarchyRowMapper implements RowMapper<Hierarchy> {

        @Override
        public Hierarchy mapRow(ResultSet rs, int rowNum) throws SQLException {
            // hierarchy_id is selected inside the tree but dropped by the final select, so it is
            // not mapped here.
            return Hierarchy.builder()
                    .name(rs.getString("hierarchy_name"))
                    .parentNodePath(rs.getString("parent_node_path"))
                    .childNodePath(rs.getString("child_node_path"))
                    .description(rs.getString("description"))
                    .build();
        }
    }

    private static class HierarchyVariableRowMapper implements RowMapper<HierarchyVariable> {

        @Override
        public HierarchyVariable mapRow(ResultSet rs, int rowNum) throws SQLException {
            return HierarchyVariable.builder()
                    .variableId(rs.getLong("variable_id"))
                    .variableName(rs.getString("variable_name"))
                    .hierarchyId(rs.getLong("hierarchy_id"))
                    .nodePath(rs.getString("node_path"))
                    .build();
        }
    }
}
