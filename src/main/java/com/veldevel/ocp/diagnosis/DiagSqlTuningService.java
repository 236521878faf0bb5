/*
 * Contract for SQL tuning advice over a time window, either across a whole cluster or for one
 * tenant of it, with a limit on how many are returned.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.diagnosis.model.SqlTuningAdvice;

import java.time.OffsetDateTime;
import java.util.List;

public interface DiagSqlTuningService {

    List<SqlTuningAdvice> getSqlTuningAdvicesForCluster(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, Integer limit);

    List<SqlTuningAdvice> getSqlTuningAdvicesForTenant(Long clusterId, Long tenantId, OffsetDateTime startTime,
            OffsetDateTime endTime, Integer limit);
}
