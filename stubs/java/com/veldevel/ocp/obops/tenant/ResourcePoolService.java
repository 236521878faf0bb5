// Stand-in for the platform's resource pool service, on the table ob_resource_pool.
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.UnitConfig;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ResourcePoolService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<ResourcePool> listResourcePool(Long tenantId) {
        return jdbcTemplate.query("SELECT unit_count, max_cpu_core_count, max_memory_byte FROM ob_resource_pool"
                + " WHERE tenant_id = ? ORDER BY id",
                (rs, i) -> new ResourcePool(rs.getInt(1), new UnitConfig(rs.getDouble(2), rs.getLong(3))), tenantId);
    }
}
