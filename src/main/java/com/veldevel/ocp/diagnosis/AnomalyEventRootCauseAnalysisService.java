/*
 * Builds a RootCause for one server's anomaly event by fetching its top SQL twice, once for the
 * analysed window and once for a baseline window, and matching them by tenant and SQL id. SQL
 * whose CPU share is at least 20 percent are examined in descending total CPU time. analyzeSql
 * sorts each one into heavy load, slowdown after a plan change, or slowdown under the same plan.
 * Every examined SQL adds one AnomalySql, one root cause line and one suggestion to the shared
 * RootCause.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.diagnosis.enums.AnomalyEvent;
import com.veldevel.ocp.diagnosis.model.AnomalySql;
import com.veldevel.ocp.diagnosis.model.PerformanceDegradation;
import com.veldevel.ocp.diagnosis.model.PerformanceDegradationAfterPlanChanged;
import com.veldevel.ocp.diagnosis.model.RootCause;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds the SQL behind an anomaly event of one server by comparing its SQL statistics in the
 * analysed window with a baseline window.
 */
@Slf4j
@Service
public class AnomalyEventRootCauseAnalysisService {

    /**
     * Share of the server's SQL CPU time, in percent, from which a SQL is anomalous.
     */
    private static final double MIN_CPU_PERCENTAGE = 20.0;

    /**
     * Ratio of average CPU time per execution to the baseline's from which a SQL has degraded.
     */
    private static final double MIN_DEGRADATION_RATIO = 2.0;

    /**
     * Supplies the top SQL lists for both windows; each analysis makes two calls to it.
     */
    @Autowired
    private SqlAuditRawStatService sqlAuditRawStatService;

    /**
     * A null baseline means the same clock window one day earlier.
     */
    public RootCause analyze(Long clusterId, Long serverId, AnomalyEvent event, Interval analyzeInterval,
            Interval baselineInterval) {
        if (baselineInterval == null) {
            baselineInterval = Interval.of(analyzeInterval.getStart().minus(Duration.ofDays(1)),
                    analyzeInterval.getEnd().minus(Duration.ofDays(1)));
        }
        List<SqlAuditStatSummary> current = topSql(clusterId, serverId, analyzeInterval);
        // Keying by tenant id and SQL id keeps the same SQL id in different tenants apart;
        // Collectors.toMap throws IllegalStateException if the baseline list holds the same pair
        // twice.
        Map<Pair<Long, String>, SqlAuditStatSummary> baseline = topSql(clusterId, serverId, baselineInterval).stream()
                .collect(Collectors.toMap(s -> Pair.of(s.getObTenantId(), s.getSqlId()), Function.identity()));

        // Fields are set directly; analyzeSql appends to the rootCause and suggestion lists of
        // this object, so those lists must be non-null before the stream below runs.
        RootCause rootCause = new RootCause();
        rootCause.serverId = serverId;
        rootCause.analyzeInterval = analyzeInterval;
        rootCause.baselineInterval = baselineInterval;
        // Summing as double and then casting truncates the fraction: sums of 1500.7 and 200.6 give
        // 1701, not 1702.
        rootCause.totalCpuTime = (long) current.stream().mapToDouble(SqlAuditStatSummary::getSumCpuTime).sum();
        rootCause.totalCpuTimeOfBaseline =
                (long) baseline.values().stream().mapToDouble(SqlAuditStatSummary::getSumCpuTime).sum();
        // False when the baseline window returned no SQL; then every examined SQL gets a null hist
        // and falls into the heavy-load branch of analyzeSql.
        rootCause.baselineAnalyzed = !baseline.isEmpty();
        rootCause.anomalySql = new ArrayList<>();
        // Filtering first and then sorting by total CPU time, highest first, gives anomalySql,
        // rootCause and suggestion one shared order; a SQL missing from the baseline map is passed
        // a null hist.
        current.stream()
                .filter(s -> s.getCpuPercentage() >= MIN_CPU_PERCENTAGE)
                .sorted(Comparator.comparing(SqlAuditStatSummary::getSumCpuTime).reversed())
                .forEach(s -> rootCause.anomalySql.add(
                        analyzeSql(s, baseline.get(Pair.of(s.getObTenantId(), s.getSqlId())), rootCause)));
        // Logs once per analysis at info, with the event and the number of SQL kept.
        log.info("analyzed {} of server {}: {} anomaly sql", event, serverId, rootCause.anomalySql.size());
        return rootCause;
    }

    private AnomalySql analyzeSql(SqlAuditStatSummary sql, SqlAuditStatSummary hist, RootCause rootCause) {
        AnomalySql anomalySql = new AnomalySql();
        anomalySql.sqlStat = sql;
        String sqlId = sql.getSqlId();
        // Ratio test: with a baseline average of 3 ms, a current 5 ms is below 6 ms and counts as
        // load, not degradation; 7 ms reaches the doubled value and goes on to the plan check. A
        // SQL with no baseline entry can't be compared, so it always takes this branch.
        if (hist == null || sql.getAvgCpuTime() < MIN_DEGRADATION_RATIO * hist.getAvgCpuTime()) {
            rootCause.rootCause.add(String.format("SQL %s takes %.2f%% of the CPU time of the server's SQL.", sqlId,
                    sql.getCpuPercentage()));
            rootCause.suggestion.add(String.format("Limit the rate of SQL %s.", sqlId));
        } else if (!sql.getPlanHash().equals(hist.getPlanHash())) {
            // The plan hash differs, so the slowdown is tied to the plan change; hashes are
            // printed unsigned, so a negative long shows as its 64-bit unsigned value.
            anomalySql.performanceDegradationAfterPlanChanged = PerformanceDegradationAfterPlanChanged.builder()
                    .histAvgCpuTime(hist.getAvgCpuTime())
                    .curAvgCpuTime(sql.getAvgCpuTime())
                    .unsignedHistPlanHash(Long.toUnsignedString(hist.getPlanHash()))
                    .unsignedCurPlanHash(Long.toUnsignedString(sql.getPlanHash()))
                    .histPlanUnionHash(Long.toUnsignedString(hist.getPlanUnionHash()))
                    .curPlanUnionHash(Long.toUnsignedString(sql.getPlanUnionHash()))
                    .build();
            rootCause.rootCause.add(String.format("SQL %s takes %.2f ms of CPU per execution against %.2f ms before"
                    + " its plan changed.", sqlId, sql.getAvgCpuTime(), hist.getAvgCpuTime()));
            // Names the baseline plan, the one that ran at the lower CPU average, as the plan to
            // bind.
            rootCause.suggestion.add(String.format("Flush the plan cache or bind the plan %s of SQL %s.",
                    Long.toUnsignedString(hist.getPlanHash()), sqlId));
        } else {
            // Same plan yet at least twice the CPU per execution; the baseline window bounds and
            // averages are kept for comparison.
            anomalySql.performanceDegradation = PerformanceDegradation.builder()
                    .baselineStartTime(hist.getStartTimeUs())
                    .baselineEndTime(hist.getEndTimeUs())
                    .histAvgCpuTime(hist.getAvgCpuTime())
                    .histAvgElapsedTime(hist.getAvgElapsedTime())
                    .build();
            rootCause.rootCause.add(String.format("SQL %s takes %.2f ms of CPU per execution against %.2f ms in the"
                    + " baseline.", sqlId, sql.getAvgCpuTime(), hist.getAvgCpuTime()));
            rootCause.suggestion.add(String.format("Flush the plan cache or limit the rate of SQL %s.", sqlId));
        }
        return anomalySql;
    }

    /**
     * Hands the window to the stat service as UTC OffsetDateTimes, with inner set to false.
     */
    private List<SqlAuditStatSummary> topSql(Long clusterId, Long serverId, Interval interval) {
        return sqlAuditRawStatService.topSql(QueryTopSqlParam.builder()
                .clusterId(clusterId)
                .serverId(serverId)
                .startTime(interval.getStart().atOffset(ZoneOffset.UTC))
                .endTime(interval.getEnd().atOffset(ZoneOffset.UTC))
                .inner(false)
                .build());
    }
}
