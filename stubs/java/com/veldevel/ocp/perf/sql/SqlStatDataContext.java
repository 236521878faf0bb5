// Stand-in for the platform's SQL statistics context of one tenant.
package com.veldevel.ocp.perf.sql;

import lombok.Value;

@Value
public class SqlStatDataContext {
    Long clusterId;
    Long tenantId;
    String tenantName;
}
