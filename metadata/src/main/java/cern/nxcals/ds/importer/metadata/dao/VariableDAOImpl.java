/*
 * Reads pending variable renames and variables awaiting registration from the metadata database
 * through a named-parameter JDBC template, and writes their outcomes back in batches. Reads build
 * model objects through the two static row mappers. Writes go through batchUpdateOf, which turns
 * each element's bean properties into named parameters, including nested paths such as
 * change.changeId. updateVariableChanges first applies the renames of DONE updates, then records
 * the status of every update, then fills missing group ids on NEW changes.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.variable.model.Variable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class VariableDAOImpl implements VariableDAO {

	/**
	 * The row mappers hold no state, so one instance of each is shared by all queries.
	 */
	private static final ChangeMapper CHANGE_MAPPER = new ChangeMapper();
	private static final VariableMapper VARIABLE_MAPPER = new VariableMapper();

	/**
	 * Only LOCKED and ERROR rows are returned, lowest change id first, so changes left in ERROR
	 * are read again along with newly locked ones.
	 */
	private static final String GET_VARIABLE_CHANGES =
			"select change_id, old_name, new_name, new_unit, new_description "
			+ "  from variable_changes "
			+ " where status in (:statuses) "
			+ "order by change_id";

	private static final String UPDATE_VARIABLE_CHANGES =
			"update variable_changes "
			+ "   set status = :status "
			+ "      ,error_msg = :errorMsg "
			+ "     ,status_at_utc = :at "
			+ "where change_id = :change.changeId";

	/**
	 * Matches the variable by its old name, renames it, copies the new unit and description, and
	 * resets locked to 'N'.
	 */
	private static final String UPDATE_VARIABLE =
			"update meta_variables "
			+ "   set variable_name = :change.newName "
			+ "      ,unit = :change.unit "
			+ "     ,description = :change.description "
			+ "     ,locked = 'N' "
			+ "where variable_name = :change.oldName";

	/**
	 * Takes no parameters, so every entry in the batch runs the same statement. It copies the data
	 * transfer group of the old variable's category onto NEW changes that have no group yet.
	 */
	private static final String UPDATE_VARIABLE_CHANGE_METADATA =
			"update variable_changes t1 "
			+ "  set group_id = ( "
			+ "        select data_transfer_group_id "
			+ "          from meta_variable_categories t2 "
			+ "          join meta_variables t3 on (t3.data_category_id = t2.data_category_id) "
			+ "         where t3.variable_name = t1.old_name) "
			+ "where status = 'NEW' "
			+ "  and group_id is null";

	/**
	 * The join drops variables without a category row; only logging-required, non-obsolete
	 * variables still in REGISTERED_ENTITY are returned.
	 */
	private static final String GET_VARIABLES_TO_REGISTER =
			"select mv.variable_id, mv.variable_name, mv.owner, mv.unit, mv.description, mv.rdb_source, mv.variable_status "
			+ "from meta_variables mv "
			+ "join meta_variable_categories mvc on (mv.data_category_id = mvc.data_category_id) "
			+ "where mv.logging_required = 'Y' "
			+ "and mv.variable_status = 'REGISTERED_ENTITY' "
			+ "and mv.obsolete_since_utc is null";

	private static final String UPDATE_REGISTERED_VARIABLE =
			"update meta_variables set variable_status = 'REGISTERED_VARIABLE' where variable_id = :id";

	private final NamedParameterJdbcTemplate jdbcTemplate;

	@Autowired
	public VariableDAOImpl(NamedParameterJdbcTemplate template) {
		this.jdbcTemplate = template;
	}

	/**
	 * @return not null collection with variable changes.
	 */
	@Override
	public Collection<VariableChange> getVariableChanges() {
		// The two-element status list binds to the IN clause.
		return this.jdbcTemplate.query(
				GET_VARIABLE_CHANGES,
				Collections.singletonMap("statuses", Arrays.asList(VariableChangeStatus.LOCKED.name(), VariableChangeStatus.ERROR.name())),
				CHANGE_MAPPER);
	}

	/**
	 * @param updates
	 *		: collection of updates; nothing is done when it is null or empty.
	 */
	@Override
	@Transactional
	public void updateVariableChanges(Collection<VariableUpdate> updates) {

		// CollectionUtils.isEmpty covers both null and empty input, so no statement runs.
		if (CollectionUtils.isEmpty(updates)) {
			return;
		}

		// attempting to carry out successful change operations first
		batchUpdateOf(
				() -> updates.stream()
						.filter(u -> VariableChangeStatus.DONE.name().equals(u.getStatus()))
						.collect(Collectors.toList()),
				UPDATE_VARIABLE);

		// Every update, whatever its status, records its status, error message and timestamp on
		// the change row with the matching change id.
		batchUpdateOf(
				() -> updates,
				UPDATE_VARIABLE_CHANGES);

		batchUpdateOf(
				() -> updates,
				UPDATE_VARIABLE_CHANGE_METADATA);
	}

	/**
	 * The supplier is only evaluated here, so any filtering happens when the batch runs; an empty
	 * result skips the database call.
	 */
	private <T> void batchUpdateOf(Supplier<Collection<T>> supplier, String query) {

		Collection<T> data = supplier.get();

		if (CollectionUtils.isEmpty(data)) {
			return;
		}

		// createBatch wraps each element as a bean-property source, so the parameter names in the
		// query must match getters on the element type.
		SqlParameterSource[] params = SqlParameterSourceUtils.createBatch(data.toArray());
		this.jdbcTemplate.batchUpdate(query, params);
	}

	/**
	 * @return not null collection with variables to register
	 */
	@Override
	public Collection<Variable> getVariablesToRegister() {
		return this.jdbcTemplate.query(GET_VARIABLES_TO_REGISTER, VARIABLE_MAPPER);
	}

	/**
	 * @param variables
	 *		: not null collection of variables to be updated
	 */
	@Override
	@Transactional
	public void updateRegisteredVariables(Collection<Variable> variables) {
		// Only variables whose status is already REGISTERED_VARIABLE are written. A null
		// collection throws NullPointerException when the stream is built.
		batchUpdateOf(
				() -> variables.stream()
						.filter(v -> VariableStatus.REGISTERED_VARIABLE.equals(v.getStatus()))
						.collect(Collectors.toList()),
				UPDATE_REGISTERED_VARIABLE);
	}

	private static class ChangeMapper implements RowMapper<VariableChange> {

		@Override
		public VariableChange mapRow(ResultSet rs, int rowNum) throws SQLException {
			// getLong yields 0 for a SQL NULL change_id.
			return VariableChange.builder()
					.changeId(rs.getLong("change_id"))
					.oldName(rs.getString("old_name"))
					.newName(rs.getString("new_name"))
					.unit(rs.getString("new_unit"))
					.description(rs.getString("new_description"))
					.build();
		}
	}

	private static class VariableMapper implements RowMapper<Variable> {

		@Override
		public Variable mapRow(ResultSet rs, int rowNum) throws SQLException {
			// valueOf throws for a status that is not in VariableStatus; the query only selects
			// REGISTERED_ENTITY rows.
			return Variable.builder()
					.id(rs.getLong("variable_id"))
					.name(rs.getString("variable_name"))
					.owner(rs.getString("owner"))
					.unit(rs.getString("unit"))
					.description(rs.getString("description"))
					.source(rs.getString("rdb_source"))
					.status(VariableStatus.valueOf(rs.getString("variable_status")))
					.build();
		}
	}
}
