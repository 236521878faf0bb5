/*
 * Session counts of one cluster: all sessions, active ones and deadlocks.
 */
package com.veldevel.ocp.diagnosis.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ClusterSessionStat {

    private Long clusterId;
    private Long sessionCount;
    private Long activeSessionCount;
    private Long deadLockCount;

}
