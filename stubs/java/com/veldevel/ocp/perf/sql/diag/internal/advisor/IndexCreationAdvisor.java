// Stand-in for the platform's index advisor, which plans on the cluster's optimizer: a plain
// reading of the statement text that advises an index on the columns the WHERE clause compares
// with "=".
package com.veldevel.ocp.perf.sql.diag.internal.advisor;

import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.tuning.model.IndexCreationAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class IndexCreationAdvisor {

    private static final Pattern WHERE = Pattern.compile("(?is)\\bWHERE\\b(.*)");

    private static final Pattern EQUALITY = Pattern.compile("[^<>!=]\\s*=\\s*[^=]");

    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:FROM|UPDATE)\\s+`?([\\w.]+)`?");

    private static final Pattern COLUMN = Pattern.compile("(?i)(?<![\\w.'\"])`?([a-z_][\\w.]*)`?\\s*=(?!=)");

    public boolean needTuning(SqlAuditStatSummary summary, SqlInfo sqlInfo) {
        String where = whereClause(sqlInfo);
        return where != null && EQUALITY.matcher(where).find();
    }

    public List<SqlAdvice> advise(SqlStatDataContext context, SqlInfo sqlInfo) {
        String where = whereClause(sqlInfo);
        Matcher table = TABLE.matcher(sqlInfo.getStatement());
        if (where == null || !table.find()) {
            return Collections.emptyList();
        }
        Set<String> columns = new LinkedHashSet<>();
        Matcher column = COLUMN.matcher(where);
        while (column.find()) {
            String name = column.group(1);
            columns.add(name.substring(name.lastIndexOf('.') + 1));
        }
        if (columns.isEmpty()) {
            return Collections.emptyList();
        }
        return List.of(new IndexCreationAdvice(table.group(1), new ArrayList<>(columns),
                IndexCreationAdvice.LocalityType.LOCAL));
    }

    private String whereClause(SqlInfo sqlInfo) {
        if (sqlInfo.getStatement() == null) {
            return null;
        }
        Matcher matcher = WHERE.matcher(sqlInfo.getStatement());
        return matcher.find() ? matcher.group(1) : null;
    }
}
