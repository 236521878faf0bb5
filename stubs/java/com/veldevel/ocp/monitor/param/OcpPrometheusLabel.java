// Stand-in for the platform's metric label filter: a label name and the value it must have.
package com.veldevel.ocp.monitor.param;

import lombok.Value;

@Value
public class OcpPrometheusLabel {
    String name;
    String value;
}
