// Stand-in for the platform's tenant data access, on the metadb table ob_tenant.
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TenantDaoManager {

    @PersistenceContext
    private EntityManager entityManager;

    public List<ObTenantEntity> listTenant(Long clusterId) {
        return entityManager.createQuery("select t from ObTenantEntity t where t.obCluster.id = :clusterId order by t.id",
                ObTenantEntity.class).setParameter("clusterId", clusterId).getResultList();
    }
}
