// Stand-in for the platform's cluster status: whether the platform may connect to the cluster
// and whether the cluster is marked unavailable.
package com.veldevel.ocp.core.constant.ob.cluster;

public enum ObClusterStatus {
    RUNNING(true, false),
    UNAVAILABLE(true, true),
    STOPPED(false, false);

    private final boolean connectable;

    private final boolean unavailable;

    ObClusterStatus(boolean connectable, boolean unavailable) {
        this.connectable = connectable;
        this.unavailable = unavailable;
    }

    public boolean canBeConnected() {
        return connectable;
    }

    public boolean isUnavailable() {
        return unavailable;
    }
}
