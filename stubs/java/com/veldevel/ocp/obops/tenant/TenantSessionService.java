// Stand-in for the platform's session service: counts the rows of table ob_session (the cluster's
// sessions) for every tenant of the cluster.
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.tenant.model.TenantSessionCount;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class TenantSessionService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * One entry for every tenant of the cluster, zero counts included.
     */
    public List<TenantSessionCount> countSession(ObClusterEntity cluster) {
        return jdbcTemplate.query("SELECT t.id, t.ob_tenant_id, t.name, COUNT(s.id),"
                + " SUM(CASE WHEN s.state = 'ACTIVE' THEN 1 ELSE 0 END) FROM ob_tenant t"
                + " LEFT JOIN ob_session s ON s.cluster_id = t.cluster_id AND s.ob_tenant_id = t.ob_tenant_id"
                + " WHERE t.cluster_id = ? GROUP BY t.id, t.ob_tenant_id, t.name ORDER BY t.id",
                (rs, i) -> new TenantSessionCount(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getLong(4),
                        rs.getLong(5)), cluster.getId());
    }
}
