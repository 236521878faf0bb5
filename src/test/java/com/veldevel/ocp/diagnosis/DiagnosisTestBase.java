/*
 * Common base for the diagnosis integration tests: it boots the application, clears and reseeds
 * the metadata before each test, and offers helpers that insert tenants, metric samples, SQL audit
 * intervals and SQL texts for c1. JUnit runs superclass @BeforeEach methods first, so a subclass's
 * setup adds rows on top of this seed.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.common.time.TimeUtils;

import java.sql.Timestamp;
import java.time.OffsetDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The application with the schedule switched off, emptied before each test, and cluster c1 (id 1,
 * obClusterId 100) with tenants sys, t1 (id and obTenantId 1002) and t2 (1003).
 */
@SpringBootTest(properties = "ocp.task.schedules=")
abstract class DiagnosisTestBase {

    /**
     * Taken once per test instance, so all times within one test are measured from the same
     * instant.
     */
    final OffsetDateTime now = OffsetDateTime.now();

    @Autowired
    protected JdbcTemplate jdbc;

    @BeforeEach
    void resetData() {
        // Deletes the rows of every table in the public schema but keeps the tables, so each test
        // starts with empty tables.
        jdbc.queryForList("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'",
                String.class).forEach(t -> jdbc.update("DELETE FROM " + t));
        jdbc.update("INSERT INTO ob_cluster (id, name, ob_cluster_id, ob_version) VALUES (1, 'c1', 100, '4.2.1')");
        // The sys tenant has obTenantId 1 while its row id is 1001.
        tenant(1001, 1, "sys");
        tenant(1002, 1002, "t1");
        tenant(1003, 1003, "t2");
    }

    void tenant(long id, long obTenantId, String name) {
        jdbc.update("INSERT INTO ob_tenant (id, cluster_id, ob_tenant_id, name) VALUES (?, 1, ?, ?)", id, obTenantId,
                name);
    }

    void sample(String metric, String labels, OffsetDateTime time, double value) {
        // The sample time is stored as epoch seconds.
        jdbc.update("INSERT INTO metric_sample (metric, labels, ts, val) VALUES (?, ?, ?, ?)", metric, labels,
                time.toEpochSecond(), value);
    }

    /**
     * One stat interval of a SQL of c1 on a server; times in microseconds.
     */
    void auditStat(long obTenantId, String svrIp, String sqlId, long planHash, OffsetDateTime begin,
            long executions, long elapsedTime, long cpuTime) {
        // plan_union_hash is always planHash + 1 (plan 1 gives 2), and collect_time is the UTC
        // start of begin's day; both times are stored in microseconds.
        jdbc.update("INSERT INTO ob_sql_audit_stat (ob_cluster_id, cluster_name, ob_tenant_id, svr_ip, sql_id,"
                + " db_name, user_name, plan_hash, plan_union_hash, begin_interval_time, collect_time, executions,"
                + " elapsed_time, cpu_time) VALUES (100, 'c1', ?, ?, ?, 'db1', 'u1', ?, ?, ?, ?, ?, ?, ?)",
                obTenantId, svrIp, sqlId, planHash, planHash + 1, us(begin), us(TimeUtils.atUtcStartOfDay(begin)),
                executions, elapsedTime, cpuTime);
    }

    void text(long obTenantId, String sqlId, String statement, OffsetDateTime collected) {
        // collect_time is rounded down to the UTC start of that day, so texts collected at any
        // time on one day share a timestamp.
        jdbc.update("INSERT INTO ob_sql_text (ob_cluster_id, cluster_name, ob_tenant_id, sql_id, db_name, statement,"
                + " collect_time) VALUES (100, 'c1', ?, ?, 'db1', ?, ?)", obTenantId, sqlId, statement,
                us(TimeUtils.atUtcStartOfDay(collected)));
    }

    static long us(OffsetDateTime time) {
        return TimeUtils.toUs(time);
    }

    /**
     * Used for columns that take timestamps rather than microsecond counts.
     */
    static Timestamp ts(OffsetDateTime time) {
        return Timestamp.from(time.toInstant());
    }
}
