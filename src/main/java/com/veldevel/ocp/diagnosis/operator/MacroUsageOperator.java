/*
 * Computes a tenant's data size as a percentage of its disk used, to be compared against a
 * configurable threshold that defaults to 50. Like the other metric operators it extends
 * AbstractMetricOperator: init sets the inherited metrics, groupBy and prefix fields. doCal builds
 * the JSON map of values, and getThreshold returns the same configured value for any metric name.
 */
package com.veldevel.ocp.diagnosis.operator;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.model.metric.ValueData;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MacroUsageOperator extends AbstractMetricOperator {

    @Autowired
    private MetricService metricService;

    @Value("${ocp.diagnosis.trend.macro.usage:50}")
    private double macroUsage;

    @PostConstruct
    public void init() {
        metrics = new HashMap<>();
        // The key macro_usage is not a queried metric; it names the ratio doCal writes into its
        // result.
        metrics.put("macro_usage", "macro_usage,%");
        groupBy = Lists.newArrayList("app", "ob_cluster_name", "ob_cluster_id", "tenant_name");
        prefix = "macro";
    }

    @Override
    protected String doCal(ObTenantEntity tenant) {
        OffsetDateTime endTime = OffsetDateTime.now();
        // Two hours of samples are fetched, but only the last point of each series counts.
        OffsetDateTime startTime = endTime.minusHours(2);
        List<String> metricsName = new ArrayList<>();
        metricsName.add("ob_tenant_disk_used");
        metricsName.add("ob_tenant_data_size");
        List<OcpPrometheusLabel> prometheusLabels = new ArrayList<>();
        prometheusLabels.add(new OcpPrometheusLabel("app", "OB"));
        prometheusLabels.add(new OcpPrometheusLabel("ob_cluster_name", tenant.getObCluster().getName()));
        prometheusLabels.add(new OcpPrometheusLabel("ob_cluster_id", tenant.getObCluster().getObClusterId().toString()));
        prometheusLabels.add(new OcpPrometheusLabel("tenant_name", tenant.getName()));
        MetricQueryParams params = MetricQueryParams.builder()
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
        // Both start at zero, so a missing series leaves the ratio uncomputed.
        double requiredSize = 0.0;
        double dataSize = 0.0;
        for (SeriesMetricValues value : values) {
            if (value.getData().size() > 0) {
                // When several series share a name, the one read last overwrites the earlier ones.
                double v = value.getData().get(value.getData().size() - 1).getValue();
                String name = value.getMetric().getName();
                if ("ob_tenant_disk_used".equals(name)) {
                    requiredSize = v;
                } else if ("ob_tenant_data_size".equals(name)) {
                    dataSize = v;
                }
            }
        }
        // Both sizes must be positive; for example, a data size of 40 over disk used of 80 gives
        // 50.
        if (dataSize > 0 && requiredSize > 0) {
            content.put("macro_usage", dataSize / requiredSize * 100);
        }

        return JsonUtils.toJsonString(content);
    }

    @Override
    protected double getThreshold(String metricName) {
        return macroUsage;
    }
}
