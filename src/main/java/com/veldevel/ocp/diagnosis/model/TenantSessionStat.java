/*
 * Session counts of one tenant, with its id and name: all, active and deadlock.
 */
package com.veldevel.ocp.diagnosis.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TenantSessionStat {

    private Long tenantId;
    private String tenantName;
    private Long sessionCount;
    private Long activeSessionCount;
    private Long deadLockCount;

}
