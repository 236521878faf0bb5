// Stand-in for the platform's SQL statistics context service: the tenant from the metadb.
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Service;

@Service
public class SqlStatContextService {

    @PersistenceContext
    private EntityManager entityManager;

    public SqlStatDataContext getContext(Long clusterId, Long tenantId, Long serverId) {
        ObTenantEntity tenant = entityManager.find(ObTenantEntity.class, tenantId);
        return new SqlStatDataContext(clusterId, tenantId, tenant == null ? null : tenant.getName());
    }
}
