// Stand-in for the platform's SQL tuning service. Flushing a plan cache is a command to the
// cluster, which is not rebuilt: the stand-in logs the flush and reports it done.
package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.perf.sql.model.SqlInfo;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SqlTuningService {

    public boolean flushPlanCacheBySystem(Long clusterId, String tenantName, SqlInfo sqlInfo) {
        log.info("flush plan cache of sql {} in tenant {} of cluster {}", sqlInfo.getSqlId(), tenantName, clusterId);
        return true;
    }
}
