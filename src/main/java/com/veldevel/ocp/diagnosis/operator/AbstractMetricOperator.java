/*
 * Base class for operators that precompute per-tenant metric values and later turn them into risk
 * items. update() lists the cluster's tenants and, for each one, stores the subclass's doCal()
 * JSON through funcOperator under a key built from prefix, tenant name and id. cal() reads that
 * same key back, parses it as a map, and emits one OB_TENANT RiskItem for each configured metric.
 * Subclasses must fill metrics, groupBy and prefix before either method runs, since both use them.
 */
package com.veldevel.ocp.diagnosis.operator;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.diagnosis.model.RiskItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractMetricOperator extends AbstractOperator {

    /**
     * Maps each queried metric key to display text of the form 'name' or 'name,unit'; for example,
     * 'cpu_usage_avg,%' yields the name cpu_usage_avg and the unit %.
     */
    protected Map<String, String> metrics;

    protected List<String> groupBy;

    protected String prefix;

    protected int period = 1;

    protected abstract String doCal(ObTenantEntity tenant);

    protected abstract double getThreshold(String metricName);

    @Override
    public List<RiskItem> cal(ObClusterOverviewEntity cluster) {
        List<RiskItem> riskItems = new ArrayList<>();
        List<ObTenantEntity> tenantList = tenantDaoManager.listTenant(cluster.getId());
        for (ObTenantEntity tenantEntity : tenantList) {
            String funcKey = getFuncKey(tenantEntity);
            String funcContent = funcOperator.getFuncContent(funcKey);
            // If the parse gives null, an empty map is used instead, so every metric still
            // produces an item with value 0.0.
            @SuppressWarnings("unchecked")
            Map<String, Double> content = JsonUtils.fromJson(funcContent, Map.class);
            if (content == null) {
                content = new HashMap<>();
            }
            Map<String, Double> finalContent = content;
            metrics.keySet().forEach(key -> {
                String metricText = metrics.get(key);
                String metricName = getMetricName(metricText);
                Double value = 0.0;
                if (finalContent.containsKey(key)) {
                    value = finalContent.get(key);
                }
                RiskItem item = RiskItem
                        .builder()
                        .estimatedValue(value)
                        .name(metricName)
                        .objectId(tenantEntity.getId())
                        .objectType("OB_TENANT")
                        .valueUnit(getUnit(metricText))
                        .build();
                // A threshold is set only when it is positive; 0.0 means the item has no
                // threshold.
                if (getThreshold(metricName) > 0.0) {
                    item.threshold = getThreshold(metricName);
                }
                riskItems.add(item);
            });
        }
        return riskItems;
    }


    @Override
    public void update(ObClusterOverviewEntity cluster) {
        List<ObTenantEntity> tenantList = tenantDaoManager.listTenant(cluster.getId());
        for (ObTenantEntity tenantEntity : tenantList) {
            // A failure for one tenant is logged and skipped, so the remaining tenants are still
            // updated.
            try {
                updateForTenant(tenantEntity);
            } catch (Exception e) {
                log.warn("update tenant[{}] in AbstractMetricOperator error: ", tenantEntity.getName(), e);
            }
        }
    }

    private void updateForTenant(ObTenantEntity tenant) {
        String funcKey = getFuncKey(tenant);
        String content = doCal(tenant);
        funcOperator.updateFuncBlock(funcKey, content, period);
        log.debug("update for tenant success, name={}, funcKey={}", tenant.getName(), funcKey);
    }

    private String getFuncKey(ObTenantEntity tenant) {
        // For example, prefix avg, tenant t1 and id 5 give 'avg-t1-5'; cal() and update() both
        // build the key here, so they read and write the same block.
        return prefix + "-" + tenant.getName() + "-" + tenant.getId();
    }

    private String getMetricName(String text) {
        return text.split(",")[0];

    }

    private String getUnit(String text) {
        // Text without a comma has no unit and returns an empty string.
        String[] texts = text.split(",");
        if (texts.length > 1) {
            return texts[1];
        } else {
            return "";
        }
    }


}
