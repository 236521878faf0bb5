/*
 * Estimates how many days remain before a cluster's disk is full, using a small model fitted to
 * recent disk-used samples. update queries seven days of ob_disk_used, retrying with the obregion
 * label when the ob_cluster_name query yields nothing. With more than ten points it trains the
 * model on timestamp/value pairs and stores its JSON through FuncOperator under a per-cluster key.
 * cal reads that JSON back, rebuilds the model and takes the latest ob_disk_total sample. It then
 * steps forward one day at a time until the prediction reaches that total, stopping at 500 days.
 * update must have stored a model for the cluster first: whenever no model is rebuilt, cal returns
 * an empty list.
 */
package com.veldevel.ocp.diagnosis.operator;

import com.google.common.collect.Lists;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.diagnosis.model.INDArray;
import com.veldevel.ocp.diagnosis.model.NeuralNetwork;
import com.veldevel.ocp.diagnosis.model.RiskItem;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.model.metric.ValueData;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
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
public class DiskUsageTimeRemainingOperator implements Operator {

    @Autowired
    private MetricService metricService;

    @Autowired
    private FuncOperator funcOperator;

    /**
     * Default 15. It is only copied onto the risk item as its threshold; cal itself never compares
     * the day count against it.
     */
    @Value("${ocp.diagnosis.trend.disk.capacity.remaining.days:15}")
    private double remainingDays;

    /**
     * Set in init and used as the first part of every function key, so cal and update read and
     * write the same stored blocks.
     */
    private String prefix;

    @PostConstruct
    public void init() {
        prefix = "DiskUsageTimeRemaining";
    }

    @Override
    public List<RiskItem> cal(ObClusterOverviewEntity cluster) {
        // The key joins prefix, cluster name and id, and the content is the concatenation of every
        // stored block for that key.
        String funcKey = getFuncKey(cluster);
        String funcContent = funcOperator.getFuncContent(funcKey);
        NeuralNetwork nn = NeuralNetwork.createByRecord(funcContent);
        // Without a rebuilt model there is nothing to extrapolate, so no risk item is produced.
        if (nn == null) {
            return Collections.emptyList();
        }
        OffsetDateTime endTime = OffsetDateTime.now();
        // The seven-hour window only has to yield a recent capacity sample, because only the last
        // point of the first series is used.
        OffsetDateTime startTime = endTime.minusHours(7);

        List<String> metricNames = Lists.newArrayList("ob_disk_total");
        List<String> groupBy = Lists.newArrayList("app", "ob_cluster_name", "ob_cluster_id");
        List<OcpPrometheusLabel> prometheusLabels = new ArrayList<>();
        prometheusLabels.add(new OcpPrometheusLabel("app", "OB"));
        prometheusLabels.add(new OcpPrometheusLabel("ob_cluster_name", cluster.getName()));
        prometheusLabels.add(new OcpPrometheusLabel("ob_cluster_id", cluster.getObClusterId().toString()));
        MetricQueryParams params = MetricQueryParams.builder()
                .startTime(startTime)
                .endTime(endTime)
                .metrics(metricNames)
                .groupBy(groupBy)
                .prometheusLabels(prometheusLabels)
                .minStep(60L)
                .interval(60L)
                .maxPoints(60)
                .build();
        List<SeriesMetricValues> values = metricService.querySeries(params);
        // No capacity series or no points means there is no total to compare predictions against.
        if (values.size() == 0) {
            return Collections.emptyList();
        }
        List<ValueData> data = values.get(0).getData();
        if (data.size() == 0) {
            return Collections.emptyList();
        }

        // Latest disk capacity, the level the predicted usage must reach.
        double total = data.get(data.size() - 1).getValue();
        OffsetDateTime now = OffsetDateTime.now();
        // Day offsets start at 1, so the earliest possible answer is tomorrow.
        int i = 1;
        //  predict 500 days at most
        while (true) {
            OffsetDateTime future = now.plusDays(i);
            // The model takes a single input, the future instant as epoch seconds, and yields a
            // single predicted value.
            INDArray output = nn.forwardPropagation(INDArray.create(new double[] {future.toEpochSecond()}));
            double p = output.doubleValue();
            // The first day whose prediction reaches the total ends the loop. For example, if day
            // 12 is the first with p >= total, i is 12. If no day qualifies, i stops at 500, so
            // 500 also covers every case of not filling within that horizon.
            if (p >= total || i >= 500) {
                break;
            }
            i++;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("name", cluster.getName());
        // The day count goes into both time (as text) and estimatedValue (as a number).
        return Lists.newArrayList(
                RiskItem.builder()
                        .name("disk_usage_prediction")
                        .time(Integer.toString(i))
                        .valueUnit("")
                        .threshold(remainingDays)
                        .estimatedValue((double) i)
                        .timeUnit("days")
                        .objectId(cluster.getId())
                        .objectType("OB_CLUSTER")
                        .properties(properties)
                        .build());
    }

    @Override
    public void update(ObClusterOverviewEntity cluster) {
        OffsetDateTime endTime = OffsetDateTime.now();
        // Training uses a full week of disk-used history, unlike the seven-hour capacity query in
        // cal.
        OffsetDateTime startTime = endTime.minusDays(7);
        List<SeriesMetricValues> values = queryDiskUsed(cluster, startTime, endTime, "ob_cluster_name");
        // Only the first series is checked, so a non-empty later series does not prevent the
        // fallback.
        if (values.size() == 0 || values.get(0).getData().size() == 0) {
            // fall back to the obregion label
            values = queryDiskUsed(cluster, startTime, endTime, "obregion");
        }
        // When there are too few points, data stays empty, and updateFuncBlock then writes no
        // blocks and deletes none, so any previously stored model stays in place.
        String data = "";
        // Fitting requires more than ten samples; only the first series is used even when the
        // query returns several.
        if (values.size() > 0 && values.get(0).getData().size() > 10) {
            SeriesMetricValues seriesMetricValues = values.get(0);
            int length = seriesMetricValues.getData().size();
            double[] timestamps = new double[length];
            double[] v = new double[length];
            for (int i = 0; i < length; i++) {
                ValueData vd = seriesMetricValues.getData().get(i);
                timestamps[i] = vd.getTimestamp();
                v[i] = vd.getValue();
            }
            log.info("do least Square for {}", cluster.getName());
            // One input and one added layer of size one, trained by lsTrain on timestamp to value
            // pairs; its JSON form is what cal later rebuilds with createByRecord.
            NeuralNetwork nn = NeuralNetwork.createNew(1);
            nn.addNewLayer("", 1);
            nn.lsTrain(timestamps, v);
            data = nn.toJsonString();
        } else {
            log.info("no metrics data, skip predicting for {}", cluster.getName());
        }
        String funcKey = getFuncKey(cluster);
        // The period argument is always 1 here.
        funcOperator.updateFuncBlock(funcKey, data, 1);
    }

    /**
     * The given label serves both as a group-by key and as the filter carrying the cluster name,
     * which is how update switches between ob_cluster_name and obregion.
     */
    private List<SeriesMetricValues> queryDiskUsed(ObClusterOverviewEntity cluster, OffsetDateTime startTime,
            OffsetDateTime endTime, String clusterNameLabel) {
        List<String> metricNames = Lists.newArrayList("ob_disk_used");
        List<String> groupBy = Lists.newArrayList("app", clusterNameLabel, "ob_cluster_id");
        List<OcpPrometheusLabel> prometheusLabels = new ArrayList<>();
        prometheusLabels.add(new OcpPrometheusLabel("app", "OB"));
        prometheusLabels.add(new OcpPrometheusLabel(clusterNameLabel, cluster.getName()));
        prometheusLabels.add(new OcpPrometheusLabel("ob_cluster_id", cluster.getObClusterId().toString()));
        MetricQueryParams params = MetricQueryParams.builder()
                .startTime(startTime)
                .endTime(endTime)
                .metrics(metricNames)
                .groupBy(groupBy)
                .prometheusLabels(prometheusLabels)
                .minStep(1L)
                .interval(60L)
                .maxPoints(60)
                .build();
        return metricService.querySeries(params);
    }

    /**
     * For example, a cluster named c1 with id 7 gives DiskUsageTimeRemaining-c1-7.
     */
    private String getFuncKey(ObClusterOverviewEntity cluster) {
        return prefix + "-" + cluster.getName() + "-" + cluster.getId();
    }

}
