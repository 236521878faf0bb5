// Stand-in for the platform's SQL outline (a plan binding made to optimize a SQL).
package com.veldevel.ocp.perf.sql.diag.model;

import java.time.OffsetDateTime;

import lombok.Value;

@Value
public class Outline {
    String outlineName;
    OffsetDateTime createTime;
}
