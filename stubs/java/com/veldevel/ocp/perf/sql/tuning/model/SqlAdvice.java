// Stand-in for the platform's SQL advice base type.
package com.veldevel.ocp.perf.sql.tuning.model;

public abstract class SqlAdvice {
}
