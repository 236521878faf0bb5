-- Tables that hold the stand-ins' data: the platform's metadb, the monitor's samples, what the
-- platform reads from the clusters (sessions, deadlocks, outlines, transactions), and alarms.
CREATE TABLE IF NOT EXISTS ob_cluster (
    id BIGINT PRIMARY KEY,
    name VARCHAR(128) NOT NULL,
    ob_cluster_id BIGINT NOT NULL,
    ob_version VARCHAR(64),
    status VARCHAR(32) NOT NULL DEFAULT 'RUNNING'
);
CREATE TABLE IF NOT EXISTS ob_tenant (
    id BIGINT PRIMARY KEY,
    cluster_id BIGINT NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    name VARCHAR(128) NOT NULL
);
CREATE TABLE IF NOT EXISTS ob_server (
    id BIGINT PRIMARY KEY,
    cluster_id BIGINT NOT NULL,
    ip VARCHAR(64) NOT NULL
);
CREATE TABLE IF NOT EXISTS ob_resource_pool (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT NOT NULL,
    unit_count INT NOT NULL,
    max_cpu_core_count DOUBLE NOT NULL,
    max_memory_byte BIGINT NOT NULL
);
-- labels: "app=OB,ob_cluster_name=c1,obregion=c1,ob_cluster_id=100,tenant_name=t1,svr_ip=..."
CREATE TABLE IF NOT EXISTS metric_sample (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    metric VARCHAR(128) NOT NULL,
    labels VARCHAR(1024) NOT NULL,
    ts BIGINT NOT NULL,
    val DOUBLE NOT NULL
);
CREATE TABLE IF NOT EXISTS ob_session (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cluster_id BIGINT NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    state VARCHAR(32) NOT NULL
);
CREATE TABLE IF NOT EXISTS ob_deadlock (
    event_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cluster_id BIGINT NOT NULL,
    ob_tenant_id BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS ob_outline (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cluster_id BIGINT NOT NULL,
    outline_name VARCHAR(128) NOT NULL,
    create_time TIMESTAMP NOT NULL
);
CREATE TABLE IF NOT EXISTS ob_transaction (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cluster_id BIGINT NOT NULL,
    state VARCHAR(32) NOT NULL,
    begin_time TIMESTAMP NOT NULL
);
CREATE TABLE IF NOT EXISTS ocp_alarm (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    alarm_type VARCHAR(128) NOT NULL,
    status VARCHAR(32) NOT NULL,
    labels TEXT,
    create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
