package com.veldevel.ocp.diagnosis.model;

import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;

import lombok.Data;

/**
 * A SQL that takes a large share of a server's CPU time, with what changed against the baseline
 * when it also got slower per execution.
 */
@Data
public class AnomalySql {

    public SqlAuditStatSummary sqlStat;
    public PerformanceDegradation performanceDegradation;
    public PerformanceDegradationAfterPlanChanged performanceDegradationAfterPlanChanged;

}
