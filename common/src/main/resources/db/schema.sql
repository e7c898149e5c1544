-- Oracle schema of the WinCC OA archive and the NXCALS transfer/metadata programs.
-- Also run by the Oracle stand-in (stubs/oracle, H2 in Oracle mode): one statement per ';' line end.

CREATE TABLE meta_variable_categories (
    data_category_id NUMBER PRIMARY KEY,
    data_transfer_group_id NUMBER
);

CREATE TABLE meta_variables (
    variable_id NUMBER PRIMARY KEY,
    variable_name VARCHAR2(1000) NOT NULL UNIQUE,
    owner VARCHAR2(256),
    unit VARCHAR2(256),
    description VARCHAR2(4000),
    rdb_source VARCHAR2(256),
    variable_status VARCHAR2(30) DEFAULT 'NEW' NOT NULL,
    logging_required CHAR(1) DEFAULT 'Y' NOT NULL,
    obsolete_since_utc TIMESTAMP,
    data_category_id NUMBER,
    locked CHAR(1) DEFAULT 'N' NOT NULL,
    element_id NUMBER,
    data_table_name VARCHAR2(256),
    registered_in_cals CHAR(1) DEFAULT 'N' NOT NULL,
    CONSTRAINT meta_variables_status_chk CHECK (variable_status IN ('NEW', 'REGISTERED_ENTITY', 'REGISTERED_VARIABLE'))
);

CREATE TABLE variable_changes (
    change_id NUMBER PRIMARY KEY,
    old_name VARCHAR2(1000),
    new_name VARCHAR2(1000),
    new_unit VARCHAR2(256),
    new_description VARCHAR2(4000),
    status VARCHAR2(30) DEFAULT 'NEW' NOT NULL,
    error_msg VARCHAR2(4000),
    status_at_utc TIMESTAMP,
    group_id NUMBER,
    CONSTRAINT variable_changes_status_chk CHECK (status IN ('NEW', 'LOCKED', 'DONE', 'ERROR'))
);

CREATE TABLE meta_hierarchies (
    hierarchy_id NUMBER PRIMARY KEY,
    hierarchy_name VARCHAR2(256) NOT NULL,
    parent_id NUMBER,
    node_path VARCHAR2(4000) NOT NULL,
    description VARCHAR2(4000)
);

INSERT INTO meta_hierarchies (hierarchy_id, hierarchy_name, parent_id, node_path) VALUES (0, 'ROOT', NULL, '/');

CREATE TABLE meta_hierarchy_variables (
    hierarchy_id NUMBER NOT NULL,
    variable_id NUMBER NOT NULL,
    registered_for_logging CHAR(1) DEFAULT 'N' NOT NULL
);

CREATE OR REPLACE VIEW v_cals_and_nxcals_variables AS
SELECT variable_name, element_id pvss_id, registered_in_cals, variable_status nxcals_status
FROM meta_variables;

CREATE TABLE NXCALS_METADATA_JOB_STATUSES (
    host_name VARCHAR2(256) PRIMARY KEY,
    enabled CHAR(1),
    state VARCHAR2(30),
    last_start_utc_stamp TIMESTAMP,
    next_start_utc_stamp TIMESTAMP,
    last_run_duration INTERVAL DAY TO SECOND
);

CREATE TABLE nxcals_transfer_var_statuses (
    variable_id NUMBER PRIMARY KEY,
    last_logged_utc_stamp TIMESTAMP,
    last_checked_utc_stamp TIMESTAMP
);

CREATE OR REPLACE VIEW v_nxcals_transfer_variables AS
SELECT mv.variable_id, mv.variable_name, mv.variable_status, mv.element_id, mv.data_table_name,
       mvc.data_transfer_group_id, s.last_checked_utc_stamp, s.last_logged_utc_stamp
FROM meta_variables mv
JOIN meta_variable_categories mvc ON mvc.data_category_id = mv.data_category_id
JOIN nxcals_transfer_var_statuses s ON s.variable_id = mv.variable_id
WHERE mv.logging_required = 'Y' AND mv.obsolete_since_utc IS NULL AND mv.locked = 'N';

CREATE TABLE audit_sessions (
    audit_session_id NUMBER PRIMARY KEY,
    audit_session_start_utc TIMESTAMP,
    audit_session_end_utc TIMESTAMP,
    audit_session_type VARCHAR2(256)
);

CREATE SEQUENCE audit_session_id_seq;

CREATE TABLE audit_nxcals_var_transfers (
    variable_id NUMBER,
    audit_session_id NUMBER,
    first_checked_utc_stamp TIMESTAMP,
    last_logged_utc_stamp TIMESTAMP,
    last_checked_utc_stamp TIMESTAMP,
    no_recs_logged NUMBER
);

CREATE TABLE audit_operations (
    audit_session_id NUMBER,
    op_type VARCHAR2(256),
    time_in_s NUMBER,
    no_of_recs NUMBER
);

CREATE TABLE archive_data (
    element_id NUMBER NOT NULL,
    ts TIMESTAMP NOT NULL,
    value_number BINARY_DOUBLE
);

CREATE TABLE nxcals_transfer_job_statuses (
    instance_id NUMBER,
    group_id NUMBER,
    host_name VARCHAR2(256),
    enabled CHAR(1),
    state VARCHAR2(30),
    last_start_utc_stamp TIMESTAMP,
    next_start_utc_stamp TIMESTAMP,
    last_run_duration INTERVAL DAY TO SECOND,
    PRIMARY KEY (instance_id, group_id)
);

CREATE TABLE nxcals_transfer_metadata_locks (
    data_transfer_group_id NUMBER,
    data_table_name VARCHAR2(256),
    last_checked_utc_stamp TIMESTAMP,
    import_utc_stamp TIMESTAMP,
    locked_due VARCHAR2(4000),
    locked_at_utc TIMESTAMP
);
