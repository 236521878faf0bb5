/*
 * Contract for the diagnosis overview: statistics for a list of clusters up to an end time, and
 * per-tenant SQL counts of one cluster in a window.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.diagnosis.model.ClusterStat;
import com.veldevel.ocp.diagnosis.model.TenantSqlStat;

import java.time.OffsetDateTime;
import java.util.List;

public interface DiagStatService {

    List<ClusterStat> getClusterStat(List<Long> clusterIds, OffsetDateTime endTime);

    List<TenantSqlStat> getTenantSqlStat(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime);
}
