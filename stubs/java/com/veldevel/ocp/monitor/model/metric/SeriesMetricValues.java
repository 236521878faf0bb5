// Stand-in for the platform's metric series: its metric and points in time order.
package com.veldevel.ocp.monitor.model.metric;

import java.util.List;

import lombok.Value;

@Value
public class SeriesMetricValues {
    Metric metric;
    List<ValueData> data;
}
