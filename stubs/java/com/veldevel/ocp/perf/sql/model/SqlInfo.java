// Stand-in for the platform's SQL identity and text.
package com.veldevel.ocp.perf.sql.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SqlInfo {
    public String sqlId;
    public String dbName;
    public String statement;
}
