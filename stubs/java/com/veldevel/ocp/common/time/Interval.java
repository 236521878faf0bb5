// Stand-in for the platform's time interval: a start and an end instant.
package com.veldevel.ocp.common.time;

import java.time.Instant;

import lombok.Value;

@Value(staticConstructor = "of")
public class Interval {
    Instant start;
    Instant end;
}
