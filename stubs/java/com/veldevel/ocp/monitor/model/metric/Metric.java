// Stand-in for the platform's metric of a series: its name and group-by label values.
package com.veldevel.ocp.monitor.model.metric;

import java.util.Map;

import lombok.Value;

@Value
public class Metric {
    String name;
    Map<String, String> labels;
}
