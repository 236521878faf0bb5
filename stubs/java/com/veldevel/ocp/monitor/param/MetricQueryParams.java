// Stand-in for the platform's metric query. The stand-in returns every sample in the window, so
// the step and point settings change nothing.
package com.veldevel.ocp.monitor.param;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MetricQueryParams {
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private List<String> metrics;
    private List<String> groupBy;
    private List<OcpPrometheusLabel> prometheusLabels;
    private Integer maxPoints;
    private Long interval;
    private Long minStep;
    private Boolean queryAsync;

    public MetricQueryParams fromQueryStringParams(MetricQueryStringParams params) {
        metrics = split(params.getMetricsStr());
        groupBy = split(params.getGroupByLabelsStr());
        prometheusLabels = new ArrayList<>();
        for (String label : split(params.getLabelsStr())) {
            String[] nameValue = label.split(":", 2);
            prometheusLabels.add(new OcpPrometheusLabel(nameValue[0].trim(), nameValue.length > 1 ? nameValue[1].trim() : ""));
        }
        return this;
    }

    private static List<String> split(String text) {
        return text == null ? new ArrayList<>() : Arrays.stream(text.split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
