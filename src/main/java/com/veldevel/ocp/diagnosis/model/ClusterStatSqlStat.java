/*
 * SQL section of the cluster overview: the shared cluster info plus slow, anomalous and high-risk
 * SQL counts; the new SQL count lives in ClusterStatNewSqlStat.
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
public class ClusterStatSqlStat extends ClusterStatClusterInfoStat {

    private Long slowSqlCount;
    private Long anomalySqlCount;
    private Long highRiskSqlCount;

}
