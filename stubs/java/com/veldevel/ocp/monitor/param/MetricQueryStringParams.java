// Stand-in for the platform's metric query as text: "a,b" metric and group-by names, "k:v,..."
// labels.
package com.veldevel.ocp.monitor.param;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MetricQueryStringParams {
    String metricsStr;
    String groupByLabelsStr;
    String labelsStr;
}
