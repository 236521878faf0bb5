/*
 * Measures period-over-period growth of CPU, memory, disk and active session metrics for one
 * tenant, and returns the percentage changes as JSON. doCal calls query twice, once for the most
 * recent duration days and once for the equal span before it. It reduces each result with calAvg
 * to one value per metric, then compares the two. init sets the inherited metrics, groupBy and
 * prefix fields that query reads, and getThreshold maps each growth name to its configurable
 * limit.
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
public class WeeklyAvgGrowthOperator extends AbstractMetricOperator {

    @Autowired
    private MetricService metricService;

    @Value("${ocp.diagnosis.trend.cpu.wow.growth:20}")
    private double cpuWowGrowth;

    @Value("${ocp.diagnosis.trend.mem.wow.growth:20}")
    private double memWowGrowth;

    @Value("${ocp.diagnosis.trend.disk.wow.growth:20}")
    private double diskWowGrowth;

    @Value("${ocp.diagnosis.trend.connection.wow.growth:20}")
    private double connectWowGrowth;

    /**
     * Length in days of each compared period. The default of 7 compares this week with the week
     * before.
     */
    @Value("${ocp.diagnosis.trend.wow.duration:7}")
    private Long duration;

    @PostConstruct
    public void init() {
        metrics = new HashMap<>();
        // Keys are the metric names queried, and they become the keys of the result. The text
        // before the comma in each value is one of the names getThreshold switches on.
        metrics.put("ob_cpu_percent", "cpu_wow_growth,%");
        metrics.put("ob_memory_percent", "memory_wow_growth,%");
        metrics.put("ob_tenant_disk_used", "disk_wow_growth,%");
        metrics.put("active_session", "connection_wow_growth,%");
        // Grouping labels match the four labels filtered on in query.
        groupBy = Lists.newArrayList("app", "obregion", "ob_cluster_id", "tenant_name");
        prefix = "weekly";

    }

    @Override
    protected String doCal(ObTenantEntity tenant) {
        OffsetDateTime currentEndTime = OffsetDateTime.now();
        OffsetDateTime currentStartTime = currentEndTime.minusDays(duration);

        // Current period, from duration days ago up to now.
        List<SeriesMetricValues> latestPoints = query(currentStartTime, currentEndTime, tenant);
        // The previous period ends where the current one starts and spans the same number of days.
        // For example, with duration 7 it covers 14 to 7 days ago.
        OffsetDateTime endTime = OffsetDateTime.now().minusDays(duration);
        OffsetDateTime startTime = endTime.minusDays(duration);
        List<SeriesMetricValues> pointsAWeekBefore = query(startTime, endTime, tenant);
        Map<String, Double> latestAvg = calAvg(latestPoints);
        Map<String, Double> historyAvg = calAvg(pointsAWeekBefore);
        Map<String, Double> result = new HashMap<>();
        // Only metrics present in the current period appear in the result; a metric seen only in
        // the history is dropped.
        latestAvg.keySet().forEach(k -> {
            // A missing or non-positive history value yields 0 instead of dividing by zero, and
            // the negated comparison also sends NaN to this branch.
            if (!historyAvg.containsKey(k) || !(historyAvg.get(k) > 0)) {
                result.put(k, 0d);
            } else {
                // Relative change in percent. For example, a current value of 30 against 20 gives
                // (30 - 20) / 20 * 100 = 50, and a drop gives a negative value.
                result.put(k, (latestAvg.get(k) - historyAvg.get(k)) / historyAvg.get(k) * 100);
            }
        });

        return JsonUtils.toJsonString(result);
    }

    @Override
    protected double getThreshold(String metricName) {
        switch (metricName) {
            case "cpu_wow_growth":
                return cpuWowGrowth;
            case "memory_wow_growth":
                return memWowGrowth;
            case "disk_wow_growth":
                return diskWowGrowth;
            case "connection_wow_growth":
                return connectWowGrowth;
            // Any other name gets a threshold of 0.
            default:
                return 0;
        }
    }

    private List<SeriesMetricValues> query(OffsetDateTime start, OffsetDateTime end, ObTenantEntity tenant) {
        List<String> metricsName = new ArrayList<>(metrics.keySet());
        List<OcpPrometheusLabel> prometheusLabels = new ArrayList<>();
        prometheusLabels.add(new OcpPrometheusLabel("app", "OB"));
        prometheusLabels.add(new OcpPrometheusLabel("obregion", tenant.getObCluster().getName()));
        prometheusLabels
                .add(new OcpPrometheusLabel("ob_cluster_id", tenant.getObCluster().getObClusterId().toString()));
        prometheusLabels.add(new OcpPrometheusLabel("tenant_name", tenant.getName()));

        // At most 24 points per series across a period of duration days, with a 60-second minimum
        // step.
        MetricQueryParams params = MetricQueryParams.builder()
                .startTime(start)
                .endTime(end)
                .metrics(metricsName)
                .groupBy(groupBy)
                .prometheusLabels(prometheusLabels)
                .minStep(60L)
                .interval(60L)
                .maxPoints(24)
                .build();
        return metricService.querySeries(params);
    }

    /**
     * Reduces each series to one number per metric name: the mean of its points, or the last point
     * for disk usage. A series with no points gives 0, and a later series with the same name
     * overwrites an earlier one.
     */
    private Map<String, Double> calAvg(List<SeriesMetricValues> values) {
        Map<String, Double> content = new HashMap<>();
        for (SeriesMetricValues value : values) {
            String name = value.getMetric().getName();
            if ("ob_tenant_disk_used".equals(name)) {
                // disk usage is compared by its latest value rather than the average
                double d = 0;
                if (value.getData().size() > 0) {
                    // Takes the last point of the series.
                    d = value.getData().get(value.getData().size() - 1).getValue();
                }
                content.put(name, d);
            } else {
                double avg = 0;
                if (value.getData().size() > 0) {
                    for (ValueData data : value.getData()) {
                        avg += data.getValue();
                    }
                    // Arithmetic mean. For example, points 10, 20 and 30 give 20.
                    avg /= value.getData().size();
                }
                content.put(name, avg);
            }

        }
        return content;
    }
}
