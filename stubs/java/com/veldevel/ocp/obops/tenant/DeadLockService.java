// Stand-in for the platform's deadlock service: reads detected deadlocks from table ob_deadlock.
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.model.deadlock.DeadLock;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class DeadLockService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<DeadLock> listDeadlocks(ObClusterEntity cluster, ObTenantEntity tenant) {
        return jdbcTemplate.query("SELECT event_id FROM ob_deadlock WHERE cluster_id = ? AND ob_tenant_id = ?"
                + " ORDER BY event_id", (rs, i) -> new DeadLock(rs.getLong(1)), cluster.getId(), tenant.getObTenantId());
    }
}
