/*
 * Flat cluster overview row that joins every section's fields: cluster info, SQL counts,
 * transaction counts, session counts and optimizedCount, plus the query start time.
 */
package com.veldevel.ocp.diagnosis.model;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ClusterStat {

    private Long clusterId;
    private Long obClusterId;
    private String obVersion;
    private String clusterName;
    private Long slowSqlCount;
    private Long anomalySqlCount;
    private Long newSqlCount;
    private Long highRiskSqlCount;
    private Long longTransactionCount;
    private Long pendingTransactionCount;
    private Long sessionCount;
    private Long activeSessionCount;
    private Long deadLockCount;
    private Long optimizedCount;
    private OffsetDateTime queryStartTime;

}
