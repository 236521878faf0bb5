/*
 * Count for one cluster, identified by obClusterId and clusterName.
 */
package com.veldevel.ocp.diagnosis.entity;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ClusterStatCounter {

    private Long obClusterId;
    private String clusterName;
    public Long count;

}
