// Stand-in for the platform's unit specification.
package com.veldevel.ocp.obops.tenant.model;

import lombok.Value;

@Value
public class UnitConfig {
    Double maxCpuCoreCount;
    Long maxMemoryByte;
}
