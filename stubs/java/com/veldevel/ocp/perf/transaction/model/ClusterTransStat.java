// Stand-in for the platform's per-cluster transaction counts.
package com.veldevel.ocp.perf.transaction.model;

import lombok.Value;

@Value
public class ClusterTransStat {
    Long obClusterId;
    String clusterName;
    Long longTransactionCount;
    Long pendingTransactionCount;
}
