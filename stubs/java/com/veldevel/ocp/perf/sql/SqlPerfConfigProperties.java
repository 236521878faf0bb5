// Stand-in for the platform's SQL performance settings: the SQL curing config is the JSON of the
// setting ocp.perf.sql.curing-config, empty unless set, for every cluster and tenant.
package com.veldevel.ocp.perf.sql;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SqlPerfConfigProperties {

    @Value("${ocp.perf.sql.curing-config:}")
    private String sqlCuringConfig;

    public String sqlCuringConfig(Long clusterId, Long tenantId) {
        return sqlCuringConfig;
    }
}
