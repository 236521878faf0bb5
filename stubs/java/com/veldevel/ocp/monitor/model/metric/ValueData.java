// Stand-in for the platform's metric point; the timestamp is in epoch seconds.
package com.veldevel.ocp.monitor.model.metric;

import lombok.Value;

@Value
public class ValueData {
    long timestamp;
    double value;
}
