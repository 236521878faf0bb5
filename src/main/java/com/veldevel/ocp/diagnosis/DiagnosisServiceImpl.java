/*
 * Builds the risk list for one cluster by running each Operator's cal on the cluster entity and
 * flattening the results. Items whose object type is OB_TENANT are given a name and a resource
 * specification string. That string is computed from the tenant's first resource pool.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.diagnosis.model.RiskItem;
import com.veldevel.ocp.diagnosis.operator.Operator;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiagnosisServiceImpl implements DiagnosisService {

    @Autowired
    private ResourcePoolService resourcePoolService;

    @Autowired
    private Set<Operator> operators;

    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    public List<RiskItem> anticipateRisk(Long clusterId) {
        // An unknown cluster id fails here with a not-found error before any operator runs.
        ObClusterOverviewEntity obCluster = obClusterOverviewRepository.findById(clusterId)
                .orElseThrow(() -> new IllegalArgumentException(ErrorCodes.COMMON_NOT_FOUND, "OBCluster", clusterId));
        Map<String, Map<String, String>> properties = getProperties(clusterId);
        return operators.stream()
                .map(operator -> operator.cal(obCluster))
                .flatMap(Collection::stream)
                .peek(i -> {
                    // The map is keyed by tenant id as a string, so objectId's toString must match
                    // that key. An item for a tenant missing from the map gets null properties.
                    if (i.objectType.equals("OB_TENANT")) {
                        i.properties = properties.get(i.objectId.toString());
                    }
                })
                .collect(Collectors.toList());
    }

    private Map<String, Map<String, String>> getProperties(Long clusterId) {
        Map<String, Map<String, String>> result = new HashMap<>();
        List<ObTenantEntity> tenantList = tenantDaoManager.listTenant(clusterId);
        for (ObTenantEntity tenantEntity : tenantList) {
            List<ResourcePool> poolList = resourcePoolService.listResourcePool(tenantEntity.getId());
            // A tenant with no resource pool keeps an empty specification.
            String specification = "";
            if (poolList.size() > 0) {
                ResourcePool resourcePool = poolList.get(0);
                // Total CPU is the unit's max cores times the unit count. It is scaled by 10 and
                // truncated, so one decimal is kept: 2.5 cores × 2 units gives 50, printed "5C",
                // while 1.5 × 1 gives 15, printed "1.5C".
                Double cpuCount = resourcePool.getUnitConfig().getMaxCpuCoreCount() * resourcePool.getUnitCount().longValue();
                int cpu = (int) (cpuCount * 10);
                if (cpu % 10 != 0) {
                    specification += (double)cpu / 10 + "C";
                } else {
                    specification += cpu / 10 + "C";
                }
                // Memory is max bytes per unit times unit count, truncated to whole GiB. For
                // example, 8 GiB × 2 units gives "16G", so the example above yields "5C16G".
                long memory = resourcePool.getUnitConfig().getMaxMemoryByte() * resourcePool.getUnitCount() / 1024L / 1024L / 1024L;
                specification += memory + "G";
            }
            Map<String, String> properties = new HashMap<>();
            properties.put("name", tenantEntity.getName());
            properties.put("specification", specification);
            result.put(tenantEntity.getId().toString(), properties);
        }
        return result;
    }
}
