/*
 * Integration tests for SQL curing: inspection finds servers over a CPU limit from metric samples
 * and finds the SQL that takes most of their CPU time in audit stats. It compares that SQL with a
 * baseline from a day earlier and raises alarms whose labels record what it found. Config is a
 * JSON string on SqlPerfConfigProperties, reset to {} after each test so the defaults apply again.
 */
package com.veldevel.ocp.diagnosis;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.diagnosis.enums.AnomalyEvent;
import com.veldevel.ocp.diagnosis.model.RootCause;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.sql.SqlPerfConfigProperties;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class SqlCuringTest extends DiagnosisTestBase {

    /**
     * Every alarm type raised here starts with this prefix, followed by the kind of anomaly.
     */
    private static final String PREFIX = "oas_anomaly_sql_from_anomaly_event_analysis_";

    @Autowired
    private SqlCuringService sqlCuringService;

    @Autowired
    private AnomalyEventRootCauseAnalysisService rootCauseAnalysisService;

    @Autowired
    private SqlPerfConfigProperties sqlPerfConfigProperties;

    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    private ObClusterOverviewEntity cluster;

    /**
     * Servers 127.0.0.1 (id 11) at 95% CPU and 127.0.0.2 (id 12) at 40% between 6 and 1 minutes
     * ago.
     */
    @BeforeEach
    void servers() {
        jdbc.update("INSERT INTO ob_server (id, cluster_id, ip) VALUES (11, 1, '127.0.0.1'), (12, 1, '127.0.0.2')");
        String labels = "app=OB,obregion=c1,ob_cluster_id=100,svr_ip=";
        sample("cpu_percent", labels + "127.0.0.1", now.minusMinutes(5), 90);
        sample("cpu_percent", labels + "127.0.0.1", now.minusMinutes(3), 100);
        sample("cpu_percent", labels + "127.0.0.2", now.minusMinutes(3), 40);
        cluster = obClusterOverviewRepository.findById(1L).orElseThrow();
    }

    @AfterEach
    void defaultConfig() {
        config("{}");
    }

    private void config(String json) {
        // The config is held as raw JSON and set by reflection, so a test can change it between
        // inspections.
        ReflectionTestUtils.setField(sqlPerfConfigProperties, "sqlCuringConfig", json);
    }

    /**
     * On 127.0.0.1 three minutes ago: SQL A of t1 takes 70% of the CPU time (10 executions of 20
     * ms elapsed, 7 ms CPU), the others 10%, 15% and 5%.
     */
    private void sqlOnServer() {
        // Per execution, A takes 200000 / 10 = 20 ms elapsed and 70000 / 10 = 7 ms CPU. Out of the
        // 100000 µs of CPU on this server, that is 70%.
        auditStat(1002, "127.0.0.1", "A", 1, now.minusMinutes(3), 10, 200_000, 70_000);
        auditStat(1002, "127.0.0.1", "B", 1, now.minusMinutes(3), 10, 10_000, 10_000);
        auditStat(1003, "127.0.0.1", "C", 1, now.minusMinutes(3), 10, 15_000, 15_000);
        auditStat(1003, "127.0.0.1", "D", 1, now.minusMinutes(3), 10, 5_000, 5_000);
        // The same SQL on the 40% server, which stays under the limit however much CPU this SQL
        // takes there.
        auditStat(1002, "127.0.0.2", "A", 1, now.minusMinutes(3), 10, 900_000, 900_000);
    }

    private List<Map<String, Object>> alarms() {
        return jdbc.queryForList("SELECT alarm_type, status, labels FROM ocp_alarm ORDER BY id");
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> labels(Map<String, Object> alarm) {
        return JsonUtils.fromJson((String) alarm.get("labels"), Map.class);
    }

    @Test
    void inspectionRaisesAnAlarmForTheSqlDrivingAServerOverItsCpuLimit() {
        sqlOnServer();

        sqlCuringService.inspect(cluster);

        List<Map<String, Object>> alarms = alarms();
        assertThat(alarms).hasSize(1);
        assertThat(alarms.get(0)).containsEntry("alarm_type", PREFIX + "cpu_percent_high").containsEntry("status", "ACTIVE");
        assertThat(labels(alarms.get(0))).containsEntry("sql_id", "A").containsEntry("svr_ip", "127.0.0.1")
                .containsEntry("server_cpu_percent", "95.0").containsEntry("sql_cpu_percent", "70.0")
                .containsEntry("tenant_name", "t1").containsEntry("ob_cluster_id", "100")
                .containsEntry("sql_cpu_time_ms", "7.0").containsEntry("hit_rule", "CPU_TIME_PROPORTION_HIGH");
    }

    @Test
    void planChangeAlarmFlushesThePlanCacheOnlyWhenSwitchedOnAndSlowEnough() {
        sqlOnServer();
        // A day earlier, A ran with plan hash -2 at 35000 / 10 = 3.5 ms CPU, which makes that plan
        // the baseline.
        auditStat(1002, "127.0.0.1", "A", -2, now.minusDays(1).minusMinutes(3), 10, 100_000, 35_000);

        // Three inspections follow. The first may flush; the second needs at least 20.01 ms
        // elapsed while A takes exactly 20 ms; the third has flushing off.
        config("{\"autoFlushPlanCache\":true}");
        sqlCuringService.inspect(cluster);
        config("{\"autoFlushPlanCache\":true,\"minElapsedTimeMsForFlushingPlanCache\":20.01}");
        sqlCuringService.inspect(cluster);
        config("{\"autoFlushPlanCache\":false}");
        sqlCuringService.inspect(cluster);

        List<Map<String, Object>> alarms = alarms();
        assertThat(alarms).extracting(a -> a.get("alarm_type")).containsOnly(PREFIX + "plan_changed");
        // Plan hash -2 read as an unsigned 64-bit value is 2^64 - 2; the current plan 1 has union
        // hash 2 from auditStat.
        assertThat(labels(alarms.get(0))).containsEntry("plan_hash_of_recommend_plan", "18446744073709551614")
                .containsEntry("plan_hash_of_current_plan", "1").containsEntry("plan_union_hash_of_current_plan", "2")
                .containsEntry("sql_baseline_cpu_time_ms", "3.5").containsEntry("sql_cpu_time_ms", "7.0");
        // There is one alarm per inspection, and only the first one flushed the plan cache.
        assertThat(alarms).extracting(a -> labels(a).get("auto_flushed_plan_cache"))
                .containsExactly("true", "false", "false");
    }

    @Test
    void degradationUnderTheSamePlanIsReportedAgainstItsBaseline() {
        sqlOnServer();
        // The same plan a day earlier sets the baseline at 3.5 ms CPU and 100000 / 10 = 10 ms
        // elapsed, against 7 ms CPU now.
        auditStat(1002, "127.0.0.1", "A", 1, now.minusDays(1).minusMinutes(3), 10, 100_000, 35_000);

        sqlCuringService.inspect(cluster);

        Map<String, Object> alarm = alarms().get(0);
        assertThat(alarm).containsEntry("alarm_type", PREFIX + "perf_degradation");
        assertThat(labels(alarm)).containsEntry("sql_baseline_cpu_time_ms", "3.5")
                .containsEntry("sql_baseline_elapsed_time_ms", "10.0")
                .containsEntry("hit_rule", "PERFORMANCE_DEGRADATION").containsKey("baseline_start_time");
    }

    @Test
    void serversQualifyAtTheirCpuLimitAndNotBelow() {
        var servers = clusterDaoManager.getServers(1L);

        // The limit is inclusive: server 11 at exactly 95.0 qualifies, and 95.01 leaves it out.
        assertThat(sqlCuringService.getServersByCpuPercentLimit(cluster, servers, 95.0, now.minusMinutes(6),
                now.minusMinutes(1))).containsExactly(Pair.of(11L, 95.0));
        assertThat(sqlCuringService.getServersByCpuPercentLimit(cluster, servers, 95.01, now.minusMinutes(6),
                now.minusMinutes(1))).isEmpty();
    }

    @Test
    void sqlWithAtLeastAFifthOfTheCpuTimeIsAnomalous() {
        // CPU times of 600, 200, 199 and 1 total 1000, so a fifth is 200.
        auditStat(1002, "127.0.0.1", "A", 1, now.minusMinutes(3), 1, 1, 600);
        auditStat(1002, "127.0.0.1", "B", 1, now.minusMinutes(3), 1, 1, 200);
        auditStat(1002, "127.0.0.1", "C", 1, now.minusMinutes(3), 1, 1, 199);
        auditStat(1002, "127.0.0.1", "D", 1, now.minusMinutes(3), 1, 1, 1);

        RootCause rootCause = rootCauseAnalysisService.analyze(1L, 11L, AnomalyEvent.OBSERVER_CPU_EXCEED_LIMIT,
                Interval.of(now.minusMinutes(6).toInstant(), now.minusMinutes(1).toInstant()), null);

        // A and B reach 200, B exactly; C at 199 falls short.
        assertThat(rootCause.anomalySql).extracting(a -> a.sqlStat.getSqlId()).containsExactly("A", "B");
        assertThat(rootCause.totalCpuTime).isEqualTo(1000L);
        // No baseline is analysed in this call.
        assertThat(rootCause.baselineAnalyzed).isFalse();
        assertThat(rootCause.rootCause).hasSize(2);
        assertThat(rootCause.suggestion).hasSize(2);
    }

    @Test
    void configFallsBackToDefaultsAndCanSwitchInspectionOff() {
        sqlOnServer();
        // With inspection switched off, nothing is raised.
        config("{\"enabled\":false}");
        sqlCuringService.inspect(cluster);
        assertThat(alarms()).isEmpty();

        // Unreadable JSON falls back to the defaults, which have inspection on, so the alarm is
        // raised.
        config("{not json");
        sqlCuringService.inspect(cluster);
        assertThat(alarms()).hasSize(1);

        config("{\"cpuPercentLimit\":50}");
        // Fields missing from the JSON keep their defaults, here enabled true and analyzeRangeMin
        // 5, next to the given limit of 50.
        SqlCuringService.Config config = sqlCuringService.loadConfig(cluster);
        assertThat(config.cpuPercentLimit).isEqualTo(50.0);
        assertThat(config.enabled).isTrue();
        assertThat(config.analyzeRangeMin).isEqualTo(5);
    }
}
