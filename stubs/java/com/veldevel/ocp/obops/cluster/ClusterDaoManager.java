// Stand-in for the platform's cluster data access, on the metadb tables ob_cluster and ob_server.
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ClusterDaoManager {

    @PersistenceContext
    private EntityManager entityManager;

    public List<ObClusterEntity> allCluster() {
        return entityManager.createQuery("select c from ObClusterEntity c order by c.id", ObClusterEntity.class)
                .getResultList();
    }

    /**
     * Never gives null: an unknown id fails with OB_CLUSTER_ID_NOT_FOUND.
     */
    public ObClusterEntity nullSafeGetCluster(Long clusterId) {
        ObClusterEntity cluster = clusterId == null ? null : entityManager.find(ObClusterEntity.class, clusterId);
        ExceptionUtils.require(cluster != null, ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, clusterId);
        return cluster;
    }

    public List<ObServerEntity> getServers(Long clusterId) {
        return entityManager.createQuery("select s from ObServerEntity s where s.clusterId = :clusterId order by s.id",
                ObServerEntity.class).setParameter("clusterId", clusterId).getResultList();
    }
}
