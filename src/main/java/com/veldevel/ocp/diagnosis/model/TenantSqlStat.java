/*
 * SQL counts of one tenant, with its id and name: slow, anomalous, new and high-risk.
 */
package com.veldevel.ocp.diagnosis.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TenantSqlStat {

    private Long tenantId;
    private String tenantName;
    private Long slowSqlCount;
    private Long anomalySqlCount;
    private Long newSqlCount;
    private Long highRiskSqlCount;

}
