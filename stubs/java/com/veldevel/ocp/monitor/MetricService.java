// Stand-in for the platform's monitor service, on table metric_sample: one row per sample with
// its metric name, labels as "k=v,k=v", epoch-second timestamp and value.
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.MetricSerialValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.model.metric.ValueData;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class MetricService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * One series per metric name and values of the group-by labels, points in time order.
     */
    public List<SeriesMetricValues> querySeries(MetricQueryParams params) {
        Map<Metric, List<ValueData>> series = new LinkedHashMap<>();
        for (Sample s : select(params)) {
            series.computeIfAbsent(new Metric(s.metric, groupLabels(s, params)), k -> new ArrayList<>())
                    .add(new ValueData(s.timestamp, s.value));
        }
        return series.entrySet().stream().map(e -> new SeriesMetricValues(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * One group per values of the group-by labels; each row holds the timestamp and the value of
     * every asked metric sampled then.
     */
    public List<TopMetricValues> queryMetricsWithLabel(MetricQueryParams params) {
        Map<Map<String, String>, TreeMap<Long, MetricSerialValues>> groups = new LinkedHashMap<>();
        for (Sample s : select(params)) {
            MetricSerialValues row = groups.computeIfAbsent(groupLabels(s, params), k -> new TreeMap<>())
                    .computeIfAbsent(s.timestamp, t -> new MetricSerialValues());
            row.put("timestamp", s.timestamp);
            row.put(s.metric, s.value);
        }
        return groups.entrySet().stream().map(e -> new TopMetricValues(e.getKey(), new ArrayList<>(e.getValue().values())))
                .collect(Collectors.toList());
    }

    private List<Sample> select(MetricQueryParams params) {
        List<Object> args = new ArrayList<>(params.getMetrics());
        args.add(params.getStartTime().toEpochSecond());
        args.add(params.getEndTime().toEpochSecond());
        String names = params.getMetrics().stream().map(m -> "?").collect(Collectors.joining(","));
        List<Sample> samples = jdbcTemplate.query("SELECT metric, labels, ts, val FROM metric_sample WHERE metric IN ("
                + names + ") AND ts >= ? AND ts <= ? ORDER BY ts, id",
                (rs, i) -> new Sample(rs.getString(1), parseLabels(rs.getString(2)), rs.getLong(3), rs.getDouble(4)),
                args.toArray());
        List<OcpPrometheusLabel> filters = params.getPrometheusLabels() == null ? List.of() : params.getPrometheusLabels();
        return samples.stream()
                .filter(s -> filters.stream().allMatch(l -> l.getValue().equals(s.labels.get(l.getName()))))
                .collect(Collectors.toList());
    }

    private static Map<String, String> groupLabels(Sample sample, MetricQueryParams params) {
        Map<String, String> labels = new LinkedHashMap<>();
        if (params.getGroupBy() != null) {
            params.getGroupBy().forEach(g -> labels.put(g, sample.labels.get(g)));
        }
        return labels;
    }

    private static Map<String, String> parseLabels(String text) {
        Map<String, String> labels = new HashMap<>();
        if (text != null) {
            for (String label : text.split(",")) {
                String[] nameValue = label.split("=", 2);
                if (nameValue.length == 2) {
                    labels.put(nameValue[0].trim(), nameValue[1].trim());
                }
            }
        }
        return labels;
    }

    private record Sample(String metric, Map<String, String> labels, long timestamp, double value) {}
}
