package com.veldevel.ocp.diagnosis.entity;

import lombok.Data;

/**
 * One SQL of a tenant; equal entities are the same SQL.
 */
@Data
public class SqlEntity {

    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private String sqlId;

}
