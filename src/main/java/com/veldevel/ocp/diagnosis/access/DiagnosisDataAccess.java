/*
 * Counts diagnosis results per tenant from ob_sql_diagnosis_result through the injected
 * JdbcTemplate. Rows map to TenantAnomalySqlStatEntity by column name, so ob_cluster_id fills
 * obClusterId and the count alias fills count.
 */
package com.veldevel.ocp.diagnosis.access;

import com.veldevel.ocp.diagnosis.entity.TenantAnomalySqlStatEntity;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Anomalous SQL per tenant: the diagnosis results in a window of epoch microseconds. A null
 * obClusterId and clusterName mean all clusters.
 */
@Repository
public class DiagnosisDataAccess {

    /**
     * Both ends of the diagnose_time window are inclusive. COALESCE(?, column) compares a column
     * with itself when the parameter is null, which keeps every row whose column is not null; a
     * row with a null cluster id or name never matches, because NULL = NULL is not true in SQL.
     */
    private static final String COUNT = "SELECT ob_cluster_id, cluster_name, ob_tenant_id, COUNT(*) AS count"
            + " FROM ob_sql_diagnosis_result WHERE diagnose_time >= ? AND diagnose_time <= ?"
            + " AND ob_cluster_id = COALESCE(?, ob_cluster_id) AND cluster_name = COALESCE(?, cluster_name)"
            + " GROUP BY ob_cluster_id, cluster_name, ob_tenant_id";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Counts across all clusters by passing null for both filters.
     */
    public List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTime, Long endTime) {
        return countGroupByTenant(startTime, endTime, null, null);
    }

    public List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTime, Long endTime, Long obClusterId,
            String clusterName) {
        // Arguments bind in placeholder order: start, end, cluster id, cluster name.
        return jdbcTemplate.query(COUNT, BeanPropertyRowMapper.newInstance(TenantAnomalySqlStatEntity.class),
                startTime, endTime, obClusterId, clusterName);
    }
}
