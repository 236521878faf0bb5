// Stand-in for the platform's resource pool: its unit count and unit specification.
package com.veldevel.ocp.obops.tenant.model;

import lombok.Value;

@Value
public class ResourcePool {
    Integer unitCount;
    UnitConfig unitConfig;
}
