package com.veldevel.ocp.diagnosis.model;

import lombok.Builder;
import lombok.Data;

/**
 * The baseline of a SQL that got slower under the same plan. Bounds are in epoch microseconds,
 * times in milliseconds.
 */
@Data
@Builder
public class PerformanceDegradation {

    private Long baselineStartTime;
    private Long baselineEndTime;
    private Double histAvgCpuTime;
    private Double histAvgElapsedTime;

}
