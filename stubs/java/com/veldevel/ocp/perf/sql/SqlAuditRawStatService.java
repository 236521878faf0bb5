// Stand-in for the platform's SQL audit statistics service, on the module's tables
// ob_sql_audit_stat and ob_sql_text.
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class SqlAuditRawStatService {

    private static final String TOP_SQL = "SELECT s.ob_tenant_id, s.sql_id, MAX(s.db_name), MAX(s.user_name),"
            + " SUM(s.executions), SUM(s.elapsed_time), SUM(s.cpu_time), MAX(s.plan_hash), MAX(s.plan_union_hash),"
            + " (SELECT t.statement FROM ob_sql_text t WHERE t.ob_cluster_id = s.ob_cluster_id"
            + " AND t.cluster_name = s.cluster_name AND t.ob_tenant_id = s.ob_tenant_id AND t.sql_id = s.sql_id LIMIT 1)"
            + " FROM ob_sql_audit_stat s WHERE s.ob_cluster_id = ? AND s.cluster_name = ?"
            + " AND s.ob_tenant_id = COALESCE(?, s.ob_tenant_id) AND s.svr_ip = COALESCE(?, s.svr_ip)"
            + " AND s.begin_interval_time >= ? AND s.begin_interval_time < ?"
            + " GROUP BY s.ob_cluster_id, s.cluster_name, s.ob_tenant_id, s.sql_id ORDER BY SUM(s.elapsed_time) DESC";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * Per tenant and SQL id, most summed elapsed time first; SQL of tenants the metadb does not
     * know are left out. The CPU share is of all rows asked for, before the limit.
     */
    public List<SqlAuditStatSummary> topSql(QueryTopSqlParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(param.clusterId);
        Map<Long, ObTenantEntity> tenants = cluster.getTenants().stream()
                .collect(Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity()));
        Long obTenantId = param.tenantId == null ? null : cluster.getTenants().stream()
                .filter(t -> t.getId().equals(param.tenantId)).findAny().map(ObTenantEntity::getObTenantId).orElse(-1L);
        String serverIp = param.serverId == null ? null : clusterDaoManager.getServers(cluster.getId()).stream()
                .filter(s -> s.getId().equals(param.serverId)).findAny().map(ObServerEntity::getIp).orElse("");
        Long startUs = TimeUtils.toUs(param.startTime);
        Long endUs = TimeUtils.toUs(param.endTime);
        List<SqlAuditStatSummary> rows = jdbcTemplate.query(TOP_SQL, (rs, i) -> {
            ObTenantEntity tenant = tenants.get(rs.getLong(1));
            if (tenant == null) {
                return null;
            }
            SqlAuditStatSummary s = new SqlAuditStatSummary();
            s.setTenantId(tenant.getId());
            s.setTenantName(tenant.getName());
            s.setClusterName(cluster.getName());
            s.setObClusterId(cluster.getObClusterId());
            s.setObTenantId(tenant.getObTenantId());
            s.setSqlId(rs.getString(2));
            s.setDbName(rs.getString(3));
            s.setUserName(rs.getString(4));
            s.setExecutions(rs.getLong(5));
            s.setSumElapsedTime(rs.getDouble(6));
            s.setSumCpuTime(rs.getDouble(7));
            long executions = Math.max(s.getExecutions(), 1L);
            s.setAvgElapsedTime(s.getSumElapsedTime() / executions / 1000);
            s.setAvgCpuTime(s.getSumCpuTime() / executions / 1000);
            s.setPlanHash(rs.getLong(8));
            s.setPlanUnionHash(rs.getLong(9));
            s.setStartTimeUs(startUs);
            s.setEndTimeUs(endUs);
            s.setSqlInfo(new SqlInfo(s.getSqlId(), s.getDbName(), rs.getString(10)));
            return s;
        }, cluster.getObClusterId(), cluster.getName(), obTenantId, serverIp, startUs, endUs)
                .stream().filter(Objects::nonNull).collect(Collectors.toList());
        double totalCpuTime = rows.stream().mapToDouble(SqlAuditStatSummary::getSumCpuTime).sum();
        rows.forEach(s -> s.setCpuPercentage(totalCpuTime > 0 ? s.getSumCpuTime() / totalCpuTime * 100 : 0.0));
        return param.limit == null ? rows : rows.stream().limit(param.limit).collect(Collectors.toList());
    }
}
