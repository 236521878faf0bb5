/*
 * Computes each tenant's seven-day averages of CPU percent, memory percent and active sessions for
 * the metric base class. After injection, init() fills the metric table and sets the prefix 'avg'.
 * doCal() queries the monitoring service for the past week, filtered by the tenant's app, cluster
 * name, cluster id and tenant name labels, then averages each returned series and serializes the
 * name-to-average map as JSON. Thresholds come from refreshable configuration, and getThreshold
 * matches the display names in the metric table rather than the query keys.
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
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Component
@RefreshScope
public class AvgValueOperator extends AbstractMetricOperator {

    @Autowired
    private MetricService metricService;

    @Value("${ocp.diagnosis.trend.cpu.usage.avg:200}")
    private double cpuUsageAvg;
    @Value("${ocp.diagnosis.trend.mem.usage.avg:200}")
    private double memUsageAvg;
    @Value("${ocp.diagnosis.trend.connection.count.avg:1000000000}")
    private double connectionCountAvg;

    @PostConstruct
    public void init() {
        metrics = new HashMap<>();
        metrics.put("ob_cpu_percent", "cpu_usage_avg,%");
        metrics.put("ob_memory_percent", "memory_usage_avg,%");
        metrics.put("active_session", "connection_count_avg");
        groupBy = Lists.newArrayList("app", "ob_cluster_name", "ob_cluster_id",
                "tenant_name");
        prefix = "avg";
    }

    @Override
    protected String doCal(ObTenantEntity tenant) {
        OffsetDateTime endTime = OffsetDateTime.now();
        OffsetDateTime startTime = endTime.minusDays(7);
        List<String> metricsName = new ArrayList<>(metrics.keySet());
        List<OcpPrometheusLabel> prometheusLabels = new ArrayList<>();
        prometheusLabels.add(new OcpPrometheusLabel("app", "OB"));
        prometheusLabels.add(
                new OcpPrometheusLabel("ob_cluster_name", tenant.getObCluster().getName()));
        prometheusLabels.add(new OcpPrometheusLabel("ob_cluster_id",
                tenant.getObCluster().getObClusterId().toString()));
        prometheusLabels.add(new OcpPrometheusLabel("tenant_name", tenant.getName()));
        // The averages are taken over whatever points the service returns within these limits (at
        // most 170 points, 60-second minimum step), not over every minute of the week.
        MetricQueryParams params = MetricQueryParams.builder().startTime(
                startTime).endTime(endTime).metrics(metricsName).groupBy(groupBy).prometheusLabels(
                        prometheusLabels).maxPoints(170).interval(60L).minStep(60L).build();
        List<SeriesMetricValues> values = metricService.querySeries(params);
        Map<String, Double> content = new HashMap<>();
        // Keys are series metric names such as ob_cpu_percent, which match the keys cal() looks up
        // in metrics; if two series share a name, the later one overwrites the earlier.
        values.forEach(v -> write(v, content));

        return JsonUtils.toJsonString(content);
    }

    @Override
    protected double getThreshold(String metricName) {
        // Matches display names such as cpu_usage_avg; any other name returns 0.0, which cal()
        // treats as having no threshold.
        switch (metricName) {
            case "cpu_usage_avg":
                return cpuUsageAvg;
            case "memory_usage_avg":
                return memUsageAvg;
            case "connection_count_avg":
                return connectionCountAvg;
            default:
                return 0.0;
        }
    }

    private void write(SeriesMetricValues metricValues, Map<String, Double> content) {
        double avgValue = calAvg(metricValues.getData());
        content.put(metricValues.getMetric().getName(), avgValue);
    }

    /**
     * Returns the arithmetic mean of the points: 10, 20 and 30 give 20.0. An empty series gives
     * 0.0 instead of dividing by zero.
     */
    private double calAvg(List<ValueData> valueDataList) {
        double avg = 0.0;
        if (valueDataList.size() > 0) {
            for (ValueData data : valueDataList) {
                avg += data.getValue();
            }
            avg /= valueDataList.size();
        }
        return avg;
    }
}
