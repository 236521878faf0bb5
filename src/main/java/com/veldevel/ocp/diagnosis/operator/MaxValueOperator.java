/*
 * Reports each tenant's peak CPU percent, memory percent and active session count over the last
 * seven days, per metric. init fills the inherited metrics, groupBy and prefix fields. doCal
 * queries every metric key at once and records each series' maximum under its metric name,
 * returned as JSON. getThreshold maps each display name to its own configurable limit.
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

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Component
@RefreshScope
@Slf4j
public class MaxValueOperator extends AbstractMetricOperator {

    @Autowired
    private MetricService metricService;

    @Value("${ocp.diagnosis.trend.cpu.usage.max:90}")
    private double cpuUsageMax;

    @Value("${ocp.diagnosis.trend.mem.usage.max:90}")
    private double memUsageMax;

    @Value("${ocp.diagnosis.trend.connection.count.max:100000}")
    private double connectionCountMax;

    @PostConstruct
    public void init() {
        metrics = new HashMap<>();
        // Each value is a display name, optionally followed by a comma and a unit; the part before
        // the comma matches the case labels in getThreshold.
        metrics.put("ob_cpu_percent", "cpu_usage_max,%");
        metrics.put("ob_memory_percent", "memory_usage_max,%");
        metrics.put("active_session", "connection_count_max");
        groupBy = Lists.newArrayList("app", "ob_cluster_name", "ob_cluster_id", "tenant_name");
        prefix = "max";
    }

    @Override
    public String doCal(ObTenantEntity tenant) {
        OffsetDateTime endTime = OffsetDateTime.now();
        OffsetDateTime startTime = endTime.minusDays(7);
        // Metric names come from the map keys, so adding an entry to metrics also adds it to the
        // query.
        List<String> metricsName = new ArrayList<>(metrics.keySet());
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
                .maxPoints(170)
                .build();
        List<SeriesMetricValues> values = metricService.querySeries(params);
        Map<String, Double> content = new HashMap<>();
        // Each series writes under its own metric name, so a later series with the same name
        // replaces the earlier maximum.
        values.forEach((v) -> write(v, content));
        return JsonUtils.toJsonString(content);
    }

    @Override
    protected double getThreshold(String metricName) {
        switch (metricName) {
            case "cpu_usage_max":
                return cpuUsageMax;
            case "memory_usage_max":
                return memUsageMax;
            case "connection_count_max":
                return connectionCountMax;
            default:
                // An unrecognised name gets a threshold of 0.
                return 0;
        }
    }

    private void write(SeriesMetricValues metricValues, Map<String, Double> content) {
        // An empty series records 0 as its maximum.
        double maxValue = findMax(metricValues.getData());
        content.put(metricValues.getMetric().getName(), maxValue);
    }

    private double findMax(List<ValueData> valueDataList) {
        if (valueDataList.size() > 0) {
            // Seeding with the first value rather than 0 keeps the result correct when every value
            // is negative.
            double max = valueDataList.get(0).getValue();
            for (ValueData data : valueDataList) {
                if (data.getValue() > max) {
                    max = data.getValue();
                }
            }
            return max;
        }
        return 0;
    }

}
