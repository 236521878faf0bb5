// Stand-in for the platform's metric row: "timestamp" (epoch seconds) and each metric's value.
package com.veldevel.ocp.monitor.model;

import java.util.LinkedHashMap;

public class MetricSerialValues extends LinkedHashMap<String, Object> {
}
