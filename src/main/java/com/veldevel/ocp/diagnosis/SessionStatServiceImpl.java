/*
 * Reports per-tenant session and deadlock counts for one cluster. For a connectable, available
 * cluster, sessions are counted in one call and deadlocks are listed tenant by tenant, both keyed
 * by the OB tenant id. Each tenant the caller may read then gets one merged TenantSessionStat. A
 * cluster in any other status yields an empty list without being contacted.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.diagnosis.entity.TenantStatCounter;
import com.veldevel.ocp.diagnosis.model.TenantSessionStat;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.DeadLockService;
import com.veldevel.ocp.obops.tenant.TenantSessionService;
import com.veldevel.ocp.obops.tenant.model.TenantSessionCount;
import com.veldevel.ocp.obops.tenant.model.deadlock.DeadLock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SessionStatServiceImpl implements SessionStatService {

    @Autowired
    private DeadLockService deadLockService;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantSessionService tenantSessionService;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    @Override
    public List<TenantSessionStat> getTenantSessionStat(Long clusterId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        return getTenantSessionStat(cluster);
    }

    @Override
    public List<TenantSessionStat> getTenantSessionStat(ObClusterEntity cluster) {
        // The entity overload can be called directly, so a null cluster is rejected here with
        // OB_CLUSTER_ID_NOT_FOUND.
        ExceptionUtils.require(cluster != null, ErrorCodes.OB_CLUSTER_ID_NOT_FOUND);
        ObClusterStatus status = cluster.getStatus();
        if (status.canBeConnected() && !status.isUnavailable()) {
            log.info("begin to get session of {}", cluster.getName());
            // Collectors.toMap throws IllegalStateException if two session counts share an OB
            // tenant id.
            Map<Long, TenantSessionCount> tenantSessionCountMap =
                    tenantSessionService.countSession(cluster).stream().collect(Collectors
                            .toMap(TenantSessionCount::getObTenantId, e -> e));
            log.info("begin to get deadlock of {}", cluster.getName());
            // Keyed by the same OB tenant id as the session map, so the two can be joined per
            // tenant below.
            Map<Long, TenantStatCounter> tenantDeadLockMap = getTenantDeadLocks(cluster).stream()
                    .collect(
                            Collectors.toMap(TenantStatCounter::getObTenantId, e -> e)
                    );

            List<TenantSessionStat> result = new ArrayList<>();

            List<ObTenantEntity> tenantEntities = cluster.getTenants();
            // Keeps only tenants the current user holds TENANT:READ on, matched by entity id. The
            // lookups below use the OB tenant id instead.
            tenantEntities = resourceFilterHelper.getAccessibleResources(
                    "TENANT:READ", tenantEntities, ObTenantEntity::getId);
            // One stat is produced for each accessible tenant.
            tenantEntities.forEach(t -> {
                TenantSessionStat stat = map(tenantSessionCountMap.get(t.getObTenantId()),
                        tenantDeadLockMap.get(t.getObTenantId()));
                result.add(stat);
            });
            log.info("finish fetching tenant session data of {}", cluster.getName());
            return result;
        } else {
            log.info("Status:{} of Cluster {} is abnormal, skip getTenantSessionStat", cluster.getStatus(), cluster);
            return Collections.emptyList();
        }
    }

    /**
     * Lists deadlocks separately for each accessible tenant, counting the deadlocks returned. Uses
     * the same TENANT:READ filter as the caller.
     */
    private List<TenantStatCounter> getTenantDeadLocks(ObClusterEntity cluster) {
        List<TenantStatCounter> result = new ArrayList<>();
        List<ObTenantEntity> tenants = cluster.getTenants();
        tenants = resourceFilterHelper.getAccessibleResources("TENANT:READ", tenants, ObTenantEntity::getId);
        tenants.forEach(t -> {
            // A failure for one tenant is logged and does not stop the loop over the remaining
            // tenants.
            try {
                List<DeadLock> deadLocks = deadLockService.listDeadlocks(cluster, t);
                TenantStatCounter counter =
                        TenantStatCounter.builder().obTenantId(t.getObTenantId()).clusterName(cluster.getName())
                                .count((long) deadLocks.size())
                                .obClusterId(cluster.getObClusterId()).build();
                result.add(counter);
            } catch (Exception e) {
                log.error("Failed to get tenant dead locks for cluster: {}", cluster.getName(), e);
                // still add the tenant to the result, with the default count 0
                TenantStatCounter counter =
                        TenantStatCounter.builder().obTenantId(t.getObTenantId())
                                .clusterName(cluster.getName())
                                .count(0L)
                                .obClusterId(cluster.getObClusterId()).build();
                result.add(counter);
            }
        });
        return result;
    }

    /**
     * Takes tenant id, name and both session counts from the session count, and the deadlock count
     * from the counter.
     */
    private TenantSessionStat map(TenantSessionCount count, TenantStatCounter deadLock) {
        return TenantSessionStat.builder()
                .tenantId(count.getTenantId())
                .tenantName(count.getTenantName())
                .sessionCount(count.getSessionCount())
                .activeSessionCount(count.getActiveSessionCount())
                .deadLockCount(deadLock.getCount())
                .build();
    }
}
