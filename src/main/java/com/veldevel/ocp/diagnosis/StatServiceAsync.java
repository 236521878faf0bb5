/*
 * Contract for the cluster overview split by section. Each section type extends
 * ClusterStatClusterInfoStat, so every list carries the cluster's identity, version and query
 * start time next to its own counts. The transaction and session sections take no end time, unlike
 * the other four.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.diagnosis.model.ClusterStatClusterInfoStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatNewSqlStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatOutlineStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatSessionStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatSqlStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatTransactionStat;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * The cluster overview in sections, so a page can load each one on its own.
 */
public interface StatServiceAsync {

    List<ClusterStatClusterInfoStat> getAllClusterStatClusterInfo(OffsetDateTime endTime);

    /**
     * SQL counts without the new SQL count, which comes from getAllClusterStatSqlNewOnly instead.
     */
    List<ClusterStatSqlStat> getAllClusterStatSqlWithOutNew(OffsetDateTime endTime);

    List<ClusterStatNewSqlStat> getAllClusterStatSqlNewOnly(OffsetDateTime endTime);

    List<ClusterStatTransactionStat> getAllClusterStatTransaction();

    List<ClusterStatSessionStat> getAllClusterStatSession();

    List<ClusterStatOutlineStat> getAllClusterStatOutLine(OffsetDateTime endTime);
}
