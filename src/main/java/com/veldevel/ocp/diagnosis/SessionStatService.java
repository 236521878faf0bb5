/*
 * Contract for per-tenant session statistics of a cluster, looked up either by cluster id or from
 * an already loaded cluster entity.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.diagnosis.model.TenantSessionStat;

import java.util.List;

public interface SessionStatService {

    List<TenantSessionStat> getTenantSessionStat(Long clusterId);

    List<TenantSessionStat> getTenantSessionStat(ObClusterEntity cluster);
}
