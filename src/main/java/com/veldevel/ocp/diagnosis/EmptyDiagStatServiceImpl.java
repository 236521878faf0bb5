/*
 * Supplies a DiagStatService that is registered only when the property ocp.diag.stats.enabled
 * equals false, ignoring case. It answers both queries with an empty list and reads no statistics.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.diagnosis.model.ClusterStat;
import com.veldevel.ocp.diagnosis.model.TenantSqlStat;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnExpression("'${ocp.diag.stats.enabled}'.equalsIgnoreCase('false')")
public class EmptyDiagStatServiceImpl implements DiagStatService {

    @Override
    public List<ClusterStat> getClusterStat(List<Long> clusterIds, OffsetDateTime endTime) {
        return Collections.emptyList();
    }

    @Override
    public List<TenantSqlStat> getTenantSqlStat(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime) {
        return Collections.emptyList();
    }
}
