/*
 * New SQL section of the cluster overview: the shared cluster info plus the count of SQL ids new
 * in the window.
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
public class ClusterStatNewSqlStat extends ClusterStatClusterInfoStat {

    private Long newSqlCount;

}
