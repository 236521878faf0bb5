// Stand-in for the platform's per-SQL audit summary. Sums are in microseconds, averages in
// milliseconds, the window's bounds in epoch microseconds.
package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

@Data
public class SqlAuditStatSummary {
    private Long tenantId;
    private String tenantName;
    private String clusterName;
    private Long obClusterId;
    private Long obTenantId;
    private String dbName;
    private String userName;
    private String sqlId;
    private Long executions;
    private Double sumElapsedTime;
    private Double avgElapsedTime;
    private Double sumCpuTime;
    private Double avgCpuTime;
    private Double cpuPercentage;
    private Long startTimeUs;
    private Long endTimeUs;
    private Long planHash;
    private Long planUnionHash;
    private SqlInfo sqlInfo;
}
