// Stand-in for the platform's per-tenant session count.
package com.veldevel.ocp.obops.tenant.model;

import lombok.Value;

@Value
public class TenantSessionCount {
    Long tenantId;
    Long obTenantId;
    String tenantName;
    Long sessionCount;
    Long activeSessionCount;
}
