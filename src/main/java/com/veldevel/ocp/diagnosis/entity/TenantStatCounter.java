package com.veldevel.ocp.diagnosis.entity;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A count for one tenant, which is known by its cluster's obClusterId and name and its own
 * obTenantId.
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class TenantStatCounter {

    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private Long count;

}
