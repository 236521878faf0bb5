-- The diagnosis module's own tables: stored diagnostic functions (metadb) and the SQL statistics
-- the module reads (monitor database). Times are epoch microseconds; the collect_time of
-- ob_sql_audit_stat and ob_sql_text is the UTC start of the day its row was collected on.
CREATE TABLE IF NOT EXISTS diag_func_block (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    func_key VARCHAR(256) NOT NULL,
    block_index INT NOT NULL,
    block MEDIUMTEXT NOT NULL,
    period INT
);
-- per server and stat interval of one SQL: sums of its executions
CREATE TABLE IF NOT EXISTS ob_sql_audit_stat (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    svr_ip VARCHAR(64) NOT NULL,
    sql_id VARCHAR(64) NOT NULL,
    db_name VARCHAR(128),
    user_name VARCHAR(128),
    plan_hash BIGINT,
    plan_union_hash BIGINT,
    begin_interval_time BIGINT NOT NULL,
    collect_time BIGINT NOT NULL,
    executions BIGINT NOT NULL,
    elapsed_time BIGINT NOT NULL,
    cpu_time BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS ob_sql_text (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    sql_id VARCHAR(64) NOT NULL,
    db_name VARCHAR(128),
    statement TEXT NOT NULL,
    collect_time BIGINT NOT NULL
);
-- slow SQL counted per collection; collect_time is the time of the collection itself
CREATE TABLE IF NOT EXISTS ob_slow_sql_statistics (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    collect_time BIGINT NOT NULL,
    slow_sql_count BIGINT NOT NULL
);
-- one row per sampled slow execution
CREATE TABLE IF NOT EXISTS ob_slow_sql_sample (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    sql_id VARCHAR(64) NOT NULL,
    request_time BIGINT NOT NULL
);
-- one row per SQL found anomalous
CREATE TABLE IF NOT EXISTS ob_sql_diagnosis_result (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_cluster_id BIGINT NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    sql_id VARCHAR(64) NOT NULL,
    diagnose_time BIGINT NOT NULL
);
