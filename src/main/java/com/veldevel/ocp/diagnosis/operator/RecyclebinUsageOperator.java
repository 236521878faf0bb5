/*
 * Computes, for one tenant, how much of its disk the recycle bin occupies as a percentage, and
 * returns that as JSON for the inherited operator logic. init fills the inherited metrics, groupBy
 * and prefix fields that doCal reads. doCal runs two series queries over the last two hours, one
 * for recycle bin usage and one for tenant disk total, divides their latest samples and returns a
 * map keyed by metric name. getThreshold supplies one configurable limit.
 */
package com.veldevel.ocp.diagnosis.operator;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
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

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Component
@RefreshScope
public class RecyclebinUsageOperator extends AbstractMetricOperator {

    @Autowired
    private MetricService metricService;

    /**
     * Percentage threshold that getThreshold returns for every metric. It defaults to 50, and the
     * refresh scope on this bean lets it be reloaded from configuration.
     */
    @Value("${ocp.diagnosis.trend.disk.recyclebin.percent:50}")
    private double recyclebinPercent;

    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Runs once after injection and before the bean is used, so the inherited fields are set
     * before doCal reads them.
     */
    @PostConstruct
    public void init() {
        objectMapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
        metrics = new HashMap<>();
        // The key is the metric queried in doCal. The value pairs an output name with a unit,
        // separated by a comma, and is not read in this class.
        metrics.put("ob_database_disk_used", "recyclebin_percent,%");
        // Grouping labels for the usage query, matching the labels filtered on in doCal.
        groupBy = Lists.newArrayList("app", "ob_cluster_name", "ob_cluster_id", "tenant_name", "database_name");
        prefix = "recyclebin";
    }

    /**
     * writeValueAsString throws a checked JSON exception, and SneakyThrows lets it propagate
     * without being declared on the overriding method.
     */
    @SneakyThrows
    @Override
    protected String doCal(ObTenantEntity tenant) {
        OffsetDateTime endTime = OffsetDateTime.now();
        // Two-hour window with 60-second steps and at most 60 points. Only the last point of each
        // series is used below.
        OffsetDateTime startTime = endTime.minusHours(2);
        List<String> metricsName = new ArrayList<>(metrics.keySet());
        List<OcpPrometheusLabel> prometheusLabels = new ArrayList<>();
        prometheusLabels.add(new OcpPrometheusLabel("app", "OB"));
        prometheusLabels.add(new OcpPrometheusLabel("ob_cluster_name", tenant.getObCluster().getName()));
        prometheusLabels
                .add(new OcpPrometheusLabel("ob_cluster_id", tenant.getObCluster().getObClusterId().toString()));
        prometheusLabels.add(new OcpPrometheusLabel("tenant_name", tenant.getName()));
        // Restricts the usage metric to the recycle bin database of this tenant.
        prometheusLabels.add(new OcpPrometheusLabel("database_name", "__recyclebin"));

        MetricQueryParams params = MetricQueryParams.builder()
                .startTime(startTime)
                .endTime(endTime)
                .metrics(metricsName)
                .groupBy(groupBy)
                .minStep(60L)
                .interval(60L)
                .maxPoints(60)
                .prometheusLabels(prometheusLabels)
                .build();
        List<SeriesMetricValues> values = metricService.querySeries(params);

        List<OcpPrometheusLabel> totalPrometheusLabels = new ArrayList<>();
        totalPrometheusLabels.add(new OcpPrometheusLabel("app", "OB"));
        // The total query identifies the cluster through the obregion label, which carries the
        // same cluster name that the usage query puts under ob_cluster_name.
        totalPrometheusLabels.add(new OcpPrometheusLabel("obregion", tenant.getObCluster().getName()));
        totalPrometheusLabels
                .add(new OcpPrometheusLabel("ob_cluster_id", tenant.getObCluster().getObClusterId().toString()));
        totalPrometheusLabels.add(new OcpPrometheusLabel("tenant_name", tenant.getName()));
        MetricQueryParams totalParams = MetricQueryParams.builder().startTime(startTime).endTime(endTime)
                .metrics(Lists.newArrayList("ob_tenant_disk_total")).prometheusLabels(totalPrometheusLabels)
                .minStep(60L)
                .interval(60L)
                .maxPoints(60)
                .groupBy(Lists.newArrayList("app", "obregion", "ob_cluster_id", "tenant_name"))
                .build();
        // Tenant total disk over the same window. Only the first returned series is used as the
        // denominator.
        List<SeriesMetricValues> totalValues = metricService.querySeries(totalParams);

        // Keyed by the series metric name, so a second series with the same name would overwrite
        // the first. If either query returns no data, the map stays empty and the result is {}.
        Map<String, Double> content = new HashMap<>();
        values.forEach(v -> {
            // Skips a usage series unless it and the first total series both have at least one
            // point, which keeps the last-element lookups below from failing on empty lists.
            if (v.getData().size() > 0 && totalValues.size() > 0 && totalValues.get(0).getData().size() > 0) {
                // Takes the latest recyclebin sample over the latest sample of the first total
                // series only. For example, 30 used of 200 total gives 15.0.
                double d = v.getData().get(v.getData().size() - 1).getValue()
                        / totalValues.get(0).getData().get(totalValues.get(0).getData().size() - 1).getValue() * 100;
                content.put(v.getMetric().getName(), d);
            }
        });
        return objectMapper.writeValueAsString(content);
    }

    /**
     * The same threshold applies to any metric name passed in.
     */
    @Override
    protected double getThreshold(String metricName) {
        return recyclebinPercent;
    }
}
