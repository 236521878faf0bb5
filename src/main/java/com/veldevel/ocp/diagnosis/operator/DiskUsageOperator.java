/*
 * Reports each tenant's most recent disk usage in bytes through the metric base class. init()
 * registers one metric, ob_tenant_disk_used, displayed as disk_usage with unit byte, and sets the
 * prefix diskUsage. doCal() queries the last two hours using the tenant's app, cluster and tenant
 * labels, then records the last point of each non-empty series as JSON. Unlike the average
 * operator, this class is not refresh-scoped and reports no threshold.
 */
package com.veldevel.ocp.diagnosis.operator;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskUsageOperator extends AbstractMetricOperator {
    @Autowired
    private MetricService metricService;

    @PostConstruct
    public void init() {
        metrics = new HashMap<>();
        metrics.put("ob_tenant_disk_used", "disk_usage,byte");
        groupBy = Lists.newArrayList(
                "app", "ob_cluster_name", "ob_cluster_id", "tenant_name");

        prefix = "diskUsage";
    }

    @Override
    protected String doCal(ObTenantEntity tenant) {
        OffsetDateTime endTime = OffsetDateTime.now();
        // The window is two hours with a cap of 60 points, but only the final sample is used, so
        // earlier points in the window do not affect the result.
        OffsetDateTime startTime = endTime.minusHours(2);
        List<String> metricsName = new ArrayList<>(metrics.keySet());
        List<OcpPrometheusLabel> prometheusLabels = new ArrayList<>();
        prometheusLabels.add(new OcpPrometheusLabel("app", "OB"));
        prometheusLabels.add(new OcpPrometheusLabel("ob_cluster_name", tenant.getObCluster().getName()));
        prometheusLabels.add(new OcpPrometheusLabel("ob_cluster_id",
                tenant.getObCluster().getObClusterId().toString()));
        prometheusLabels.add(new OcpPrometheusLabel("tenant_name", tenant.getName()));
        MetricQueryParams params = MetricQueryParams
                .builder()
                .startTime(startTime)
                .endTime(endTime)
                .metrics(metricsName)
                .groupBy(groupBy)
                .prometheusLabels(prometheusLabels)
                .minStep(60L)
                .interval(60L)
                .maxPoints(60)
                .build();
        List<SeriesMetricValues> values = metricService.querySeries(params);
        Map<String, Double> content = new HashMap<>();
        // keep only the latest sample of each series
        values.forEach(v -> {
            // An empty series adds no key, so cal() later reports 0.0 for that tenant's disk
            // usage.
            if (v.getData().size() > 0) {
                content.put(v.getMetric().getName(), v.getData().get(v.getData().size() - 1).getValue());
            }
        });

        return JsonUtils.toJsonString(content);
    }

    @Override
    protected double getThreshold(String metricName) {
        // Always returns 0.0, so cal() never sets a threshold on disk usage items.
        return 0.0;
    }
}
