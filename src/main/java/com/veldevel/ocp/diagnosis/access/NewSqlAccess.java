/*
 * Counts, per tenant, the SQL ids that ran in the window but not in the comparison window just
 * before it, using one NOT EXISTS query over ob_sql_audit_stat and a JdbcTemplate built per call
 * with the param's timeout.
 */
package com.veldevel.ocp.diagnosis.access;

import com.veldevel.ocp.diagnosis.entity.TenantNewSqlStatEntity;
import com.veldevel.ocp.diagnosis.monitordb.param.ClusterNewSqlParam;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * New SQL per tenant: SQL ids with audit stats in [startTime, endTime) and none in
 * [compareStartTime, startTime).
 */
@Repository
public class NewSqlAccess {

    /**
     * Both windows are half open on begin_interval_time, and the comparison ends at startTime, so
     * a SQL first run exactly at startTime counts as new. Example: compare from 08:00, start
     * 10:00, end 11:00; a SQL seen at 09:30 and 10:15 is not new, one seen only at 10:15 is. The
     * inner collect range runs to startCollectTime inclusive, so the day holding startTime is
     * searched by both halves.
     */
    private static final String COUNT = "SELECT s.ob_cluster_id, s.cluster_name, s.ob_tenant_id,"
            + " COUNT(DISTINCT s.sql_id) AS count FROM ob_sql_audit_stat s"
            + " WHERE s.collect_time >= ? AND s.collect_time <= ?"
            + " AND s.begin_interval_time >= ? AND s.begin_interval_time < ?"
            + " AND s.ob_cluster_id = COALESCE(?, s.ob_cluster_id) AND s.cluster_name = COALESCE(?, s.cluster_name)"
            + " AND NOT EXISTS (SELECT 1 FROM ob_sql_audit_stat c WHERE c.ob_cluster_id = s.ob_cluster_id"
            + " AND c.cluster_name = s.cluster_name AND c.ob_tenant_id = s.ob_tenant_id AND c.sql_id = s.sql_id"
            + " AND c.collect_time >= ? AND c.collect_time <= ?"
            + " AND c.begin_interval_time >= ? AND c.begin_interval_time < ?)"
            + " GROUP BY s.ob_cluster_id, s.cluster_name, s.ob_tenant_id";

    @Autowired
    private DataSource dataSource;

    public List<TenantNewSqlStatEntity> countGroupByTenant(ClusterNewSqlParam param) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // The Integer timeout is unboxed here, so a null timeout throws NullPointerException.
        jdbcTemplate.setQueryTimeout(param.getTimeout());
        // Ten arguments: the outer collect and execution windows, the cluster filters, then the
        // comparison collect and execution windows; startCollectTime and startTime each appear
        // twice.
        return jdbcTemplate.query(COUNT, BeanPropertyRowMapper.newInstance(TenantNewSqlStatEntity.class),
                param.getStartCollectTime(), param.getEndCollectTime(), param.getStartTime(), param.getEndTime(),
                param.getObClusterId(), param.getClusterName(),
                param.getCompareStartCollectTime(), param.getStartCollectTime(), param.getCompareStartTime(),
                param.getStartTime());
    }
}
