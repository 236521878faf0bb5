// Stand-in for the platform's SQL statistics settings, under ocp.perf.sql.
package com.veldevel.ocp.perf.sql;

import java.time.Duration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "ocp.perf.sql")
public class SqlStatProperties {

    private int queryIntervalForSqlInHours = 24;

    private int queryIntervalForOptimizedInDays = 7;

    private Duration newSqlMaxQueryRange = Duration.ofDays(7);

    /**
     * Seconds.
     */
    private Integer queryTimeout = 60;
}
