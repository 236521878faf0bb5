/*
 * Counts slow SQL per tenant from one of two tables: summing slow_sql_count over
 * ob_slow_sql_statistics rows, or counting rows of ob_slow_sql_sample. Each source has a
 * two-argument overload that passes null filters to cover every cluster, and rows map to
 * TenantSlowSqlStatEntity by column name.
 */
package com.veldevel.ocp.diagnosis.access;

import com.veldevel.ocp.diagnosis.entity.TenantSlowSqlStatEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Slow SQL per tenant in a window of epoch microseconds. A null obClusterId and clusterName mean
 * all clusters. The lists returned can be added to.
 */
@Repository
public class SampleDataAccess {

    /**
     * Filters on collect_time, inclusive at both ends; with a null filter, COALESCE compares a
     * column with itself, so rows with a null cluster id or name never match.
     */
    private static final String FROM_STATISTICS = "SELECT ob_cluster_id, cluster_name, ob_tenant_id,"
            + " SUM(slow_sql_count) AS count FROM ob_slow_sql_statistics"
            + " WHERE collect_time >= ? AND collect_time <= ?"
            + " AND ob_cluster_id = COALESCE(?, ob_cluster_id) AND cluster_name = COALESCE(?, cluster_name)"
            + " GROUP BY ob_cluster_id, cluster_name, ob_tenant_id";

    /**
     * Filters on request_time instead of collect_time, with the same inclusive bounds; each row is
     * one sampled execution.
     */
    private static final String FROM_SAMPLES = "SELECT ob_cluster_id, cluster_name, ob_tenant_id,"
            + " COUNT(*) AS count FROM ob_slow_sql_sample WHERE request_time >= ? AND request_time <= ?"
            + " AND ob_cluster_id = COALESCE(?, ob_cluster_id) AND cluster_name = COALESCE(?, cluster_name)"
            + " GROUP BY ob_cluster_id, cluster_name, ob_tenant_id";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<TenantSlowSqlStatEntity> countGroupByTenantFromStatistics(Long startTime, Long endTime) {
        return countGroupByTenantFromStatistics(startTime, endTime, null, null);
    }

    /**
     * Sums the counts of the statistics rows collected in the window.
     */
    public List<TenantSlowSqlStatEntity> countGroupByTenantFromStatistics(Long startTime, Long endTime,
            Long obClusterId, String clusterName) {
        // Arguments bind in placeholder order: start, end, cluster id, cluster name.
        return jdbcTemplate.query(FROM_STATISTICS, BeanPropertyRowMapper.newInstance(TenantSlowSqlStatEntity.class),
                startTime, endTime, obClusterId, clusterName);
    }

    public List<TenantSlowSqlStatEntity> countGroupByTenant(Long startTime, Long endTime) {
        return countGroupByTenant(startTime, endTime, null, null);
    }

    /**
     * Counts the sampled slow executions in the window.
     */
    public List<TenantSlowSqlStatEntity> countGroupByTenant(Long startTime, Long endTime, Long obClusterId,
            String clusterName) {
        // Same argument order as the statistics query, applied to request_time.
        return jdbcTemplate.query(FROM_SAMPLES, BeanPropertyRowMapper.newInstance(TenantSlowSqlStatEntity.class),
                startTime, endTime, obClusterId, clusterName);
    }
}
