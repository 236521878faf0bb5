/*
 * Computes a tenant's index size as a percentage of its disk used, to be compared against a
 * configurable threshold that defaults to 20. It extends AbstractMetricOperator: init fills the
 * inherited metrics, groupBy and prefix fields. doCal returns a JSON map of metric key to value,
 * and getThreshold returns the same configured ratio for every metric name.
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
public class IndexRatioOperator extends AbstractMetricOperator {

    @Autowired
    private MetricService metricService;

    @Value("${ocp.diagnosis.trend.index.ratio:20}")
    private double indexRatio;

    @PostConstruct
    public void init() {
        metrics = new HashMap<>();
        // The key is reused in doCal's result for the ratio itself, not for raw disk used.
        metrics.put("ob_tenant_disk_used", "index_disk_ratio,%");
        groupBy = Lists.newArrayList("app", "ob_cluster_name", "ob_cluster_id", "tenant_name");
        prefix = "index_disk_ratio";
    }

    @Override
    protected String doCal(ObTenantEntity tenant) {
        OffsetDateTime endTime = OffsetDateTime.now();
        // A two-hour window is enough because only the last point of each series is read.
        OffsetDateTime startTime = endTime.minusHours(2);
        List<String> metricsName = new ArrayList<>();
        metricsName.add("ob_tenant_disk_used");
        metricsName.add("ob_tenant_data_index_size");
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
        double dataSize = 0.0;
        // The -1 start lets a missing index series be told apart from a real zero index size,
        // while the 0 start for dataSize keeps the division from running without data.
        double indexSize = -1.0;
        for (SeriesMetricValues value : values) {
            if (value.getData().size() > 0) {
                // If several series share a name, the one read last wins.
                double v = value.getData().get(value.getData().size() - 1).getValue();
                String name = value.getMetric().getName();
                if ("ob_tenant_disk_used".equals(name)) {
                    dataSize = v;
                } else if ("ob_tenant_data_index_size".equals(name)) {
                    indexSize = v;
                }
            }
        }
        // For example, an index size of 30 and disk used of 150 give 20. If either input is
        // missing, the map stays empty.
        if (dataSize > 0 && indexSize >= 0) {
            content.put("ob_tenant_disk_used", indexSize / dataSize * 100);
        }
        return JsonUtils.toJsonString(content);
    }

    @Override
    protected double getThreshold(String metricName) {
        return indexRatio;
    }
}
