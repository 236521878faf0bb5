package com.veldevel.ocp.diagnosis.model;

import lombok.Builder;
import lombok.Data;

/**
 * A SQL that got slower after its plan changed: the baseline's and the current plan, average CPU
 * times in milliseconds, plan hashes unsigned.
 */
@Data
@Builder
public class PerformanceDegradationAfterPlanChanged {

    private Double histAvgCpuTime;
    private Double curAvgCpuTime;
    private String unsignedHistPlanHash;
    private String unsignedCurPlanHash;
    private String histPlanUnionHash;
    private String curPlanUnionHash;

}
