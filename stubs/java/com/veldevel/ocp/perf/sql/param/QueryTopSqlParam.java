// Stand-in for the platform's top SQL query: platform cluster, tenant and server ids (a null
// tenant or server means all), the window, and at most limit rows (null: no limit).
package com.veldevel.ocp.perf.sql.param;

import java.time.OffsetDateTime;

import lombok.Builder;

@Builder
public class QueryTopSqlParam {
    public Long clusterId;
    public Long tenantId;
    public Long serverId;
    public OffsetDateTime startTime;
    public OffsetDateTime endTime;
    public Long limit;
    public Boolean inner;
}
