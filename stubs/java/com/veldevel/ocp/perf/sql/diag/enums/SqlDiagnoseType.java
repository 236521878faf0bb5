// Stand-in for the platform's SQL diagnosis rules.
package com.veldevel.ocp.perf.sql.diag.enums;

public enum SqlDiagnoseType {
    CPU_TIME_PROPORTION_HIGH,
    PERFORMANCE_DEGRADATION,
    PERFORMANCE_DEGRADATION_AFTER_PLAN_CHANGED
}
