// Stand-in for the platform's metric group: the group-by label values and the group's rows.
package com.veldevel.ocp.monitor.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Value;

@Value
public class TopMetricValues {
    Map<String, String> labels;
    List<MetricSerialValues> data;

    public Map<Object, Object> toMap() {
        Map<Object, Object> map = new HashMap<>(labels);
        map.put("data", data);
        return map;
    }
}
