package com.veldevel.ocp.diagnosis.monitordb.param;

import lombok.Builder;
import lombok.Data;

/**
 * SQL first seen in [startTime, endTime) when compared with [compareStartTime, startTime). Times
 * in epoch microseconds, collect times at the UTC start of their day, timeout in seconds. A null
 * obClusterId and clusterName mean all clusters.
 */
@Data
@Builder
public class ClusterNewSqlParam {

    private Long obClusterId;
    private String clusterName;
    private Long startTime;
    private Long endTime;
    private Long compareStartTime;
    private Long startCollectTime;
    private Long endCollectTime;
    private Long compareStartCollectTime;
    private Integer timeout;

}
