/*
 * Finds the cluster's servers whose average CPU is at or above a configured limit over a recent
 * window, runs anomaly root-cause analysis for each, and raises one alarm for each anomalous SQL
 * the analysis returns. inspect loads the per-cluster JSON config, builds the time window, and
 * gets per-server CPU averages through getServersByCpuPercentLimit, which reads metric series
 * keyed by server IP and maps them to server ids. The server list and the filtered (serverId,
 * average CPU) pairs are then passed to alarm. alarm labels each SQL, picks one of three alarm
 * types, and may flush the plan cache through flushPlanCache when the config allows it.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.diagnosis.enums.AnomalyEvent;
import com.veldevel.ocp.diagnosis.model.AnomalySql;
import com.veldevel.ocp.diagnosis.model.RootCause;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.MetricSerialValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryStringParams;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.sql.SqlPerfConfigProperties;
import com.veldevel.ocp.perf.sql.diag.SqlTuningService;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SqlCuringService {

    @Autowired
    private MetricService metricService;

    @Autowired
    private AnomalyEventRootCauseAnalysisService rootCauseAnalysisService;

    @Autowired
    private OcpAlarmService alarmService;

    @Autowired
    private SqlTuningService sqlTuningService;

    @Autowired
    private SqlPerfConfigProperties configProperties;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    private static final String QUERY_GROUP_BY = "app,obregion,ob_cluster_id,svr_ip";

    private static final String QUERY_LABEL_TEMPLATE = "app:OB,obregion:%s,ob_cluster_id:%d";

    private static final String CPU_METRIC_NAME = "cpu_percent";

    private static final String ALARM_TYPE_FOR_CPU_PROPORTION_HIGH =
            "oas_anomaly_sql_from_anomaly_event_analysis_" + CPU_METRIC_NAME + "_high";

    private static final String ALARM_TYPE_FOR_PERF_DEGRADATION =
            "oas_anomaly_sql_from_anomaly_event_analysis_perf_degradation";

    private static final String ALARM_TYPE_FOR_PLAN_CHANGE =
            "oas_anomaly_sql_from_anomaly_event_analysis_plan_changed";

    private static final String RECOMMEND_OPS_FOR_CPU_PROPORTION_HIGH = "RATE_LIMIT";

    private static final String RECOMMEND_OPS_FOR_PERF_DEGRADATION = "FLUSHING_PLAN_CACHE" + "," + "RATE_LIMIT";

    private static final String RECOMMEND_OPS_FOR_PLAN_CHANGE =
            "FLUSHING_PLAN_CACHE" + "," + "PLAN_BINDING" + "," + "RATE_LIMIT";

    /**
     * Nothing is queried when the config is disabled. Example window: with now at 10:00, offsetMin
     * 1 and analyzeRangeMin 5, the analysis covers 09:54 to 09:59.
     */
    public void inspect(ObClusterOverviewEntity cluster) {
        Config config = loadConfig(cluster);
        if (!config.enabled) {
            log.info("Sql curing service is disabled for:{}-{}", cluster.getId(), cluster.getName());
            return;
        }

        // The same server list maps metric IPs to server ids and later gives each alarm its svr_ip
        // label.
        List<ObServerEntity> serverList = clusterDaoManager.getServers(cluster.getId());

        OffsetDateTime endTime = OffsetDateTime.now().minusMinutes(config.getOffsetMin());
        OffsetDateTime startTime = endTime.minusMinutes(config.getAnalyzeRangeMin());

        List<Pair<Long, Double>> servers =
                getServersByCpuPercentLimit(cluster, serverList, config.getCpuPercentLimit(), startTime, endTime);
        log.info("Inspect cluster:{}, with config:{}", cluster.getId(), config);

        Interval analyzeInterval = Interval.of(startTime.toInstant(), endTime.toInstant());

        // Root-cause analysis runs once for each server over the limit, all with the same interval
        // and event type.
        List<RootCause> rootCauseList = servers.stream()
                .map(s -> rootCauseAnalysisService.analyze(cluster.getId(), s.getLeft(),
                        AnomalyEvent.OBSERVER_CPU_EXCEED_LIMIT, analyzeInterval, null))
                .collect(Collectors.toList());

        log.info("RootCause:{}", rootCauseList);

        // The filtered pairs go to alarm so each alarm can carry the average CPU of its server.
        rootCauseList.forEach(r -> alarm(cluster, serverList, config, r, servers));
    }

    /**
     * Returns a (serverId, average cpu_percent) pair for each server whose mean over all returned
     * points meets the limit, inclusive. Example: points 88, 92 and 95 average 91.67, which is
     * kept with limit 90; exactly 90.0 is also kept. A series with no points has no average and is
     * skipped. Servers with no matching series never appear.
     */
    public List<Pair<Long, Double>> getServersByCpuPercentLimit(ObClusterOverviewEntity cluster,
            List<ObServerEntity> serverList, double cpuPercentLimit, OffsetDateTime startTime, OffsetDateTime endTime) {
        Map<Long, List<MetricSerialValues>> map =
                getCpuPercentGroupByServer(cluster, serverList, startTime, endTime, 0L);
        List<Pair<Long, Double>> res = new ArrayList<>();
        map.forEach((k, data) -> {
            OptionalDouble average = data.stream()
                    .mapToDouble(m -> ((Number) m.get(CPU_METRIC_NAME)).doubleValue())
                    .average();
            if (average.isPresent() && Double.compare(average.getAsDouble(), cpuPercentLimit) >= 0) {
                res.add(Pair.of(k, average.getAsDouble()));
            }
        });
        return res;
    }

    private Map<Long, List<MetricSerialValues>> getCpuPercentGroupByServer(ObClusterOverviewEntity cluster,
            List<ObServerEntity> serverList, OffsetDateTime startTime, OffsetDateTime endTime, Long minStep) {

        // The label filter uses the cluster name as obregion. Example: name "c1" and ob cluster id
        // 3 give "app:OB,obregion:c1,ob_cluster_id:3".
        List<Map<Object, Object>> metrics = queryMetrics(CPU_METRIC_NAME, QUERY_GROUP_BY,
                String.format(QUERY_LABEL_TEMPLATE, cluster.getName(), cluster.getObClusterId()), startTime, endTime,
                minStep);
        // Servers are grouped by IP. If several share an IP, the first in the list supplies the
        // id.
        Map<String, List<ObServerEntity>> serverMap =
                serverList.stream().collect(Collectors.groupingBy(ObServerEntity::getIp));
        Map<Long, List<MetricSerialValues>> result = new HashMap<>();
        // Series whose svr_ip matches no known server are dropped. If two series resolve to the
        // same server, the later one replaces the earlier.
        metrics.forEach(m -> {
            List<MetricSerialValues> data = (List<MetricSerialValues>) m.get("data");
            String ip = m.get("svr_ip").toString();
            if (serverMap.containsKey(ip)) {
                result.put(serverMap.get(ip).get(0).getId(), data);
            }
        });
        return result;
    }

    /**
     * A synchronous query capped at 360 points, with interval 0. Each result is turned into a map
     * whose "data" entry holds the series and whose other entries hold the group-by labels, such
     * as svr_ip.
     */
    private List<Map<Object, Object>> queryMetrics(String metrics, String groupBy, String labels,
            OffsetDateTime startTime, OffsetDateTime endTime, Long minStep) {
        MetricQueryStringParams queryStringParams = MetricQueryStringParams.builder()
                .metricsStr(metrics)
                .groupByLabelsStr(groupBy)
                .labelsStr(labels)
                .build();
        MetricQueryParams param = MetricQueryParams.builder()
                .startTime(startTime)
                .endTime(endTime)
                .maxPoints(360)
                .interval(0L)
                .minStep(minStep)
                .queryAsync(false)
                .build()
                .fromQueryStringParams(queryStringParams);
        List<TopMetricValues> result = metricService.queryMetricsWithLabel(param);
        return result.stream().map(TopMetricValues::toMap).collect(Collectors.toList());
    }

    /**
     * Emits nothing if the root cause's server is not in serverList. Otherwise it creates one
     * ACTIVE alarm for each anomalous SQL, starting from the CPU-proportion-high labels and type.
     */
    private void alarm(ObClusterOverviewEntity cluster, List<ObServerEntity> serverList, Config config,
            RootCause rootCause, List<Pair<Long, Double>> list) {
        Long serverId = rootCause.getServerId();
        Optional<ObServerEntity> server = serverList.stream().filter(s -> s.getId().equals(serverId)).findAny();
        server.ifPresent(s -> rootCause.getAnomalySql().forEach(diagnosis -> {
            OcpLabels labels = new OcpLabels();
            labels.put("ob_cluster_name", diagnosis.sqlStat.getClusterName());
            labels.put("ob_cluster_id", diagnosis.sqlStat.getObClusterId().toString());
            labels.put("cluster_id", cluster.getId().toString());
            labels.put("tenant_id", diagnosis.sqlStat.getTenantId().toString());
            labels.put("tenant_name", diagnosis.sqlStat.getTenantName());
            labels.put("ob_tenant_id", diagnosis.sqlStat.getObTenantId().toString());
            labels.put("db_name", diagnosis.sqlStat.getDbName());
            labels.put("database", diagnosis.sqlStat.getDbName());
            labels.put("user_name", StringUtils.defaultString(diagnosis.sqlStat.getUserName()));
            labels.put("sql_id", diagnosis.sqlStat.getSqlId());
            labels.put("hit_rule", SqlDiagnoseType.CPU_TIME_PROPORTION_HIGH.name());
            labels.put("recommend_operations", RECOMMEND_OPS_FOR_CPU_PROPORTION_HIGH);
            labels.put("sql_cpu_percent", SqlStatUtils.avg2(diagnosis.getSqlStat().getCpuPercentage()).toString());
            labels.put("start_time", TimeUtils.toLocalString(diagnosis.sqlStat.getStartTimeUs()));
            labels.put("end_time", TimeUtils.toLocalString(diagnosis.sqlStat.getEndTimeUs()));
            labels.put("svr_ip", s.getIp());
            // get() assumes the root cause's server id is one of the filtered pairs passed to
            // analysis. Without a match it throws NoSuchElementException.
            Optional<Pair<Long, Double>> cpuPercent =
                    list.stream().filter(l -> l.getLeft().equals(serverId)).findAny();
            labels.put("server_cpu_percent", SqlStatUtils.avg2(cpuPercent.get().getRight()).toString());
            labels.put("sql_cpu_time_ms", diagnosis.sqlStat.getAvgCpuTime().toString());
            labels.put("sql_elapsed_time_ms", diagnosis.sqlStat.getAvgElapsedTime().toString());

            OcpAlarm alarm = new OcpAlarm();
            alarm.setAlarmType(ALARM_TYPE_FOR_CPU_PROPORTION_HIGH);
            // A plan-change diagnosis takes precedence over plain degradation. It replaces the
            // default type, hit_rule and recommend_operations, and overwrites sql_cpu_time_ms with
            // the current plan's average.
            if (diagnosis.performanceDegradationAfterPlanChanged != null) {
                labels.put("sql_baseline_cpu_time_ms",
                        diagnosis.performanceDegradationAfterPlanChanged.getHistAvgCpuTime().toString());
                labels.put("plan_hash_of_recommend_plan",
                        diagnosis.performanceDegradationAfterPlanChanged.getUnsignedHistPlanHash());
                labels.put("plan_union_hash_of_recommend_plan",
                        diagnosis.performanceDegradationAfterPlanChanged.getHistPlanUnionHash());
                labels.put("sql_cpu_time_ms",
                        diagnosis.performanceDegradationAfterPlanChanged.getCurAvgCpuTime().toString());
                labels.put("plan_hash_of_current_plan",
                        diagnosis.performanceDegradationAfterPlanChanged.getUnsignedCurPlanHash());
                labels.put("plan_union_hash_of_current_plan",
                        diagnosis.performanceDegradationAfterPlanChanged.getCurPlanUnionHash());
                alarm.setAlarmType(ALARM_TYPE_FOR_PLAN_CHANGE);
                labels.put("hit_rule", SqlDiagnoseType.PERFORMANCE_DEGRADATION_AFTER_PLAN_CHANGED.name());
                labels.put("recommend_operations", RECOMMEND_OPS_FOR_PLAN_CHANGE);
                // Plan cache flushing is attempted only in the two degradation branches. The label
                // records "true" or "false" from flushPlanCache.
                labels.put("auto_flushed_plan_cache", String.valueOf(flushPlanCache(cluster, config, diagnosis)));
            } else if (diagnosis.performanceDegradation != null) {
                labels.put("baseline_start_time",
                        TimeUtils.toLocalString(diagnosis.performanceDegradation.getBaselineStartTime()));
                labels.put("baseline_end_time",
                        TimeUtils.toLocalString(diagnosis.performanceDegradation.getBaselineEndTime()));
                labels.put("sql_baseline_cpu_time_ms",
                        diagnosis.performanceDegradation.getHistAvgCpuTime().toString());
                labels.put("sql_baseline_elapsed_time_ms",
                        diagnosis.performanceDegradation.getHistAvgElapsedTime().toString());

                alarm.setAlarmType(ALARM_TYPE_FOR_PERF_DEGRADATION);
                labels.put("hit_rule", SqlDiagnoseType.PERFORMANCE_DEGRADATION.name());
                labels.put("recommend_operations", RECOMMEND_OPS_FOR_PERF_DEGRADATION);
                labels.put("auto_flushed_plan_cache", String.valueOf(flushPlanCache(cluster, config, diagnosis)));
            }
            // Labels are attached last because the branches above may have overwritten entries.
            alarm.setLabels(labels);
            alarm.setStatus(OcpAlarmStatus.ACTIVE);
            alarmService.create(alarm);
        }));
    }

    /**
     * Any failure to read or parse the per-cluster string falls back to a default Config and logs
     * a warning, so inspect always gets a config. Fields missing from otherwise valid JSON keep
     * their initial values, because Jackson populates a newly constructed instance.
     */
    public Config loadConfig(ObClusterOverviewEntity clusterEntity) {
        String configStr = configProperties.sqlCuringConfig(clusterEntity.getId(), null);
        Config config;
        try {
            config = JacksonFactory.jsonMapper().readValue(configStr, Config.class);
        } catch (Exception e) {
            config = new Config();
            log.warn("Error in loading config of cluster{}, {}, use default config:{}", clusterEntity.getName(),
                    e.getMessage(), config);
        }
        return config;
    }

    /**
     * Units as read in this class: analyzeRangeMin and offsetMin in minutes, cpuPercentLimit in
     * percent, and minElapsedTimeMsForFlushingPlanCache in milliseconds compared with the SQL's
     * average elapsed time.
     */
    @Data
    public static class Config {
        public boolean enabled = true;
        public int analyzeRangeMin = 5;
        public int offsetMin = 1;
        public int maxAnalyzeRangeHour = 24;
        public double cpuPercentLimit = 90.0;
        public boolean autoFlushPlanCache = false;
        public double minElapsedTimeMsForFlushingPlanCache = 10.0;
    }

    /**
     * Flushes only when auto flushing is enabled and the SQL's average elapsed time is not below
     * the threshold. Otherwise it returns false without calling the tuning service.
     */
    private boolean flushPlanCache(ObClusterOverviewEntity cluster, Config config, AnomalySql diagnosis) {
        if (!config.autoFlushPlanCache) {
            log.info("Auto flushing plan cache is disabled");
            return false;
        }

        Double avgElapsedTime = diagnosis.getSqlStat().getAvgElapsedTime();
        // Example: 8.0 ms against the default 10.0 aborts; exactly 10.0 goes on to flush.
        if (Double.compare(avgElapsedTime, config.minElapsedTimeMsForFlushingPlanCache) < 0) {
            log.info("Elapsed time:{} is lower than {}, abort flushing plan cache", avgElapsedTime,
                    config.minElapsedTimeMsForFlushingPlanCache);
            return false;
        }

        // The tuning service's result is returned as is and ends up in the auto_flushed_plan_cache
        // label.
        return sqlTuningService.flushPlanCacheBySystem(cluster.getId(), diagnosis.sqlStat.getTenantName(),
                diagnosis.sqlStat.getSqlInfo());
    }
}
