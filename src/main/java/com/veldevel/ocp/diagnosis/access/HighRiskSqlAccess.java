/*
 * Finds high-risk SQL ids per tenant in two ways: from audit statistics joined to their SQL text,
 * or from the text table alone. Both queries share the HIGH_RISK text filter and return distinct
 * cluster, tenant and SQL id rows as SqlEntity. Each call builds its own JdbcTemplate on the
 * DataSource with the timeout of its param.
 */
package com.veldevel.ocp.diagnosis.access;

import com.veldevel.ocp.diagnosis.entity.SqlEntity;
import com.veldevel.ocp.diagnosis.monitordb.param.ClusterHighRiskSqlParam;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * High-risk SQL: statements that drop or truncate, or that delete or update without WHERE.
 */
@Repository
public class HighRiskSqlAccess {

    /**
     * Appended after a WHERE clause, so it starts with AND. Leading spaces are trimmed and case is
     * folded before matching, so '  drop table x' counts; the space after each keyword keeps words
     * such as DROPPED out. WHERE is searched for anywhere in the text, so any DELETE or UPDATE
     * whose text contains it is not flagged.
     */
    private static final String HIGH_RISK = " AND (UPPER(TRIM(t.statement)) LIKE 'DROP %'"
            + " OR UPPER(TRIM(t.statement)) LIKE 'TRUNCATE %'"
            + " OR ((UPPER(TRIM(t.statement)) LIKE 'DELETE %' OR UPPER(TRIM(t.statement)) LIKE 'UPDATE %')"
            + " AND UPPER(t.statement) NOT LIKE '%WHERE%'))";

    /**
     * collect_time narrows the scan to whole days and begin_interval_time to the exact window,
     * both inclusive. The join needs a text row with the same cluster, name, tenant and SQL id, so
     * audit rows without collected text drop out. DISTINCT folds repeated intervals of one SQL
     * into one row.
     */
    private static final String FROM_AUDIT = "SELECT DISTINCT s.ob_cluster_id, s.cluster_name, s.ob_tenant_id,"
            + " s.sql_id FROM ob_sql_audit_stat s JOIN ob_sql_text t ON t.ob_cluster_id = s.ob_cluster_id"
            + " AND t.cluster_name = s.cluster_name AND t.ob_tenant_id = s.ob_tenant_id AND t.sql_id = s.sql_id"
            + " WHERE s.collect_time >= ? AND s.collect_time <= ?"
            + " AND s.begin_interval_time >= ? AND s.begin_interval_time <= ?"
            + " AND s.ob_cluster_id = COALESCE(?, s.ob_cluster_id) AND s.cluster_name = COALESCE(?, s.cluster_name)"
            + HIGH_RISK;

    /**
     * Filters only on the text's collect time, so it lists risky text collected in those days
     * whether or not it ran inside the exact window.
     */
    private static final String FROM_TEXT = "SELECT DISTINCT t.ob_cluster_id, t.cluster_name, t.ob_tenant_id,"
            + " t.sql_id FROM ob_sql_text t WHERE t.collect_time >= ? AND t.collect_time <= ?"
            + " AND t.ob_cluster_id = COALESCE(?, t.ob_cluster_id) AND t.cluster_name = COALESCE(?, t.cluster_name)"
            + HIGH_RISK;

    /**
     * Each call wraps this in a new JdbcTemplate, so the timeout set for one query doesn't carry
     * over to another.
     */
    @Autowired
    private DataSource dataSource;

    /**
     * High-risk SQL executed in the window.
     */
    public List<SqlEntity> listHighRiskSqlAudit(ClusterHighRiskSqlParam param) {
        // Arguments bind in order: collect window, execution window, cluster id, cluster name.
        return jdbcTemplate(param).query(FROM_AUDIT, BeanPropertyRowMapper.newInstance(SqlEntity.class),
                param.getStartCollectTime(), param.getEndCollectTime(), param.getStartTime(), param.getEndTime(),
                param.getObClusterId(), param.getClusterName());
    }

    /**
     * High-risk SQL whose text was collected on the days of the window.
     */
    public List<SqlEntity> listHighRiskSqlText(ClusterHighRiskSqlParam param) {
        return jdbcTemplate(param).query(FROM_TEXT, BeanPropertyRowMapper.newInstance(SqlEntity.class),
                param.getStartCollectTime(), param.getEndCollectTime(), param.getObClusterId(), param.getClusterName());
    }

    private JdbcTemplate jdbcTemplate(ClusterHighRiskSqlParam param) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // The timeout is in seconds; intValue narrows the Long, and a null timeout throws
        // NullPointerException here.
        jdbcTemplate.setQueryTimeout(param.getTimeout().intValue());
        return jdbcTemplate;
    }
}
