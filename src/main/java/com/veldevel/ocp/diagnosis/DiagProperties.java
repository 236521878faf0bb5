/*
 * Binds ocp.diag settings, such as ocp.diag.diag-stats-parallelism, to four integer pool and
 * parallelism sizes; the field initializers are the defaults when a setting is absent.
 */
package com.veldevel.ocp.diagnosis;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Pool sizes of the stat services, under ocp.diag.
 */
@Data
@Component
@ConfigurationProperties(prefix = "ocp.diag")
public class DiagProperties {

    private int diagStatsParallelism = 8;

    private int diagStatsCorePoolSize = 4;

    private int diagStatsMaxPoolSize = 8;

    private int diagStatsAsyncParallelism = 8;
}
