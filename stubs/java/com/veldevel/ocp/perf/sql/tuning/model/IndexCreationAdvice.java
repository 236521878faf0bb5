// Stand-in for the platform's index creation advice: a table, its columns in index order, and
// whether the index is local to each partition.
package com.veldevel.ocp.perf.sql.tuning.model;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

@Value
@EqualsAndHashCode(callSuper = false)
public class IndexCreationAdvice extends SqlAdvice {

    String tableName;
    List<String> columnNames;
    LocalityType localityType;

    public enum LocalityType {
        LOCAL
    }
}
