// Stand-in for the platform's deadlock record.
package com.veldevel.ocp.obops.tenant.model.deadlock;

import lombok.Value;

@Value
public class DeadLock {
    Long eventId;
}
