/*
 * Cluster-level diagnosis contract: cal returns risk items for a cluster, and update refreshes
 * whatever state an implementation keeps.
 */
package com.veldevel.ocp.diagnosis.operator;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.diagnosis.model.RiskItem;

import java.util.List;

public interface Operator {

    List<RiskItem> cal(ObClusterOverviewEntity cluster);

    void update(ObClusterOverviewEntity cluster);

}
