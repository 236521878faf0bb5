package com.veldevel.ocp.diagnosis.model;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.experimental.SuperBuilder;

/**
 * The cluster part that every section of the cluster overview carries.
 */
@Data
@SuperBuilder
public class ClusterStatClusterInfoStat {

    private Long clusterId;
    private Long obClusterId;
    private String obVersion;
    private String clusterName;
    private OffsetDateTime queryStartTime;

}
