/*
 * Session section of the cluster overview: the shared cluster info plus session, active session
 * and deadlock counts; it is built without an end time.
 */
package com.veldevel.ocp.diagnosis.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class ClusterStatSessionStat extends ClusterStatClusterInfoStat {

    private Long sessionCount;
    private Long activeSessionCount;
    private Long deadLockCount;

}
