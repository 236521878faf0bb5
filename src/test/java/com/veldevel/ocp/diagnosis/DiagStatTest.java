/*
 * Integration tests for the diagnosis statistics services, run on the seeded cluster c1 plus the
 * per-test rows set up below. Each test reads figures through DiagStatService, StatServiceAsync or
 * SessionStatService and checks them against counts traced from the inserted rows. The cases cover
 * window edges, the edition switch for new and high-risk SQL, the user seen by cluster filtering,
 * and sources that fail on their own.
 */
package com.veldevel.ocp.diagnosis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.info.OcpEdition;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.diagnosis.model.ClusterStat;
import com.veldevel.ocp.diagnosis.model.TenantSessionStat;
import com.veldevel.ocp.diagnosis.model.TenantSqlStat;
import com.veldevel.ocp.service.util.AuthUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.test.util.ReflectionTestUtils;

class DiagStatTest extends DiagnosisTestBase {

    private final OffsetDateTime hourAgo = now.minusHours(1);

    @Autowired
    private DiagStatService diagStatService;

    @Autowired
    private StatServiceAsync statServiceAsync;

    @Autowired
    private SessionStatService sessionStatService;

    @Autowired
    private OcpBuildInfo ocpBuildInfo;

    @MockitoSpyBean
    private ResourceFilterHelper resourceFilterHelper;

    /**
     * Tenant t1 of c1 has 5 slow SQL, 2 anomalous, 1 new, 1 high-risk, 4 sessions (1 active), 1
     * deadlock, 2 outlines, 1 long and 1 pending transaction; the rows out of the windows count
     * nowhere.
     */
    @BeforeEach
    void statData() {
        String tenantRow = "INSERT INTO %s (ob_cluster_id, cluster_name, ob_tenant_id, %s) VALUES (100, 'c1', 1002, ?, ?)";
        // Slow SQL for t1 comes from two tables: these statistics rows add 1 + 2 = 3, and the two
        // in-window samples below add 2, which gives the asserted 5.
        jdbc.update(String.format(tenantRow, "ob_slow_sql_statistics", "collect_time, slow_sql_count"), us(hourAgo), 1);
        jdbc.update(String.format(tenantRow, "ob_slow_sql_statistics", "collect_time, slow_sql_count"),
                us(now.minusHours(2)), 2);
        for (OffsetDateTime time : List.of(hourAgo, hourAgo, now.minusHours(25))) {
            jdbc.update(String.format(tenantRow, "ob_slow_sql_sample", "request_time, sql_id"), us(time), "S");
        }
        for (OffsetDateTime time : List.of(hourAgo, hourAgo, now.minusDays(2))) {
            // Two diagnosis results fall in the window, which gives the anomaly count of 2.
            jdbc.update(String.format(tenantRow, "ob_sql_diagnosis_result", "diagnose_time, sql_id"), us(time), "A");
        }
        // NEW1 appears only in the last hour, so it is the one new SQL; OLD1 and DEL1 also ran
        // three days ago, which keeps them from counting as new.
        auditStat(1002, "127.0.0.1", "NEW1", 1, hourAgo, 1, 10, 10);
        for (String sqlId : List.of("OLD1", "DEL1")) {
            auditStat(1002, "127.0.0.1", sqlId, 1, hourAgo, 1, 10, 10);
            auditStat(1002, "127.0.0.1", sqlId, 1, now.minusDays(3), 1, 10, 10);
        }
        // DEL1's text is a DELETE without WHERE, which makes it the single high-risk SQL; OLD1 is
        // a plain SELECT.
        text(1002, "DEL1", "DELETE FROM t", now);
        text(1002, "OLD1", "SELECT * FROM t WHERE id = 1", now);
        for (String state : List.of("ACTIVE", "IDLE", "IDLE", "IDLE")) {
            jdbc.update("INSERT INTO ob_session (cluster_id, ob_tenant_id, state) VALUES (1, 1002, ?)", state);
        }
        jdbc.update("INSERT INTO ob_deadlock (cluster_id, ob_tenant_id) VALUES (1, 1002)");
        // Outlines created one and two days ago give the optimized count of 2; the one from eight
        // days ago does not count.
        for (OffsetDateTime time : List.of(now.minusDays(1), now.minusDays(2), now.minusDays(8))) {
            jdbc.update("INSERT INTO ob_outline (cluster_id, outline_name, create_time) VALUES (1, 'o', ?)", ts(time));
        }
        // The ACTIVE transaction began 20 minutes ago and counts as long; the PENDING one began
        // now and counts as pending, so each count is 1.
        jdbc.update("INSERT INTO ob_transaction (cluster_id, state, begin_time) VALUES (1, 'ACTIVE', ?), (1, 'PENDING', ?)",
                ts(now.minusMinutes(20)), ts(now));
    }

    /**
     * Tenant figures of cluster 1 over the 24 hours that end at the shared now.
     */
    private List<TenantSqlStat> tenantSqlStat() {
        return diagStatService.getTenantSqlStat(1L, now.minusHours(24), now);
    }

    /**
     * orElseThrow fails the test with NoSuchElementException when no stat carries that tenant
     * name.
     */
    private static TenantSqlStat tenant(List<TenantSqlStat> stats, String name) {
        return stats.stream().filter(s -> s.getTenantName().equals(name)).findAny().orElseThrow();
    }

    @Test
    void clusterStatCountsEverySourceWithNewAndHighRiskOnlyOnEnterprise() {
        // With a null id list the call still returns c1. On the default edition, new and high-risk
        // counts stay 0 while every other source is counted.
        ClusterStat stat = diagStatService.getClusterStat(null, now).get(0);
        assertThat(List.of(stat.getSlowSqlCount(), stat.getAnomalySqlCount(), stat.getSessionCount(),
                stat.getActiveSessionCount(), stat.getDeadLockCount(), stat.getOptimizedCount(),
                stat.getLongTransactionCount(), stat.getPendingTransactionCount(), stat.getNewSqlCount(),
                stat.getHighRiskSqlCount())).containsExactly(5L, 2L, 4L, 1L, 1L, 2L, 1L, 1L, 0L, 0L);
        // The returned start time is exactly the time that was passed in.
        assertThat(stat.getQueryStartTime()).isEqualTo(now);

        // The edition is changed by reflection and restored in finally, so later tests in the same
        // context still run as community.
        ReflectionTestUtils.setField(ocpBuildInfo, "edition", OcpEdition.ENTERPRISE);
        try {
            stat = diagStatService.getClusterStat(List.of(1L), now).get(0);
        } finally {
            ReflectionTestUtils.setField(ocpBuildInfo, "edition", OcpEdition.COMMUNITY);
        }
        assertThat(List.of(stat.getSlowSqlCount(), stat.getNewSqlCount(), stat.getHighRiskSqlCount()))
                .containsExactly(5L, 1L, 1L);
        // Here an unknown cluster id yields an empty list, while getTenantSqlStat throws for one.
        assertThat(diagStatService.getClusterStat(List.of(9L), now)).isEmpty();
    }

    @Test
    void clusterStatFiltersClustersAsTheCallingUser() {
        // The list is synchronized because the spied lookups may run on several threads.
        List<String> users = Collections.synchronizedList(new ArrayList<>());
        // Records the current user at each CLUSTER:READ lookup and then runs the real filter, so
        // the result is unchanged.
        doAnswer(invocation -> {
            users.add(AuthUtils.currentUser());
            return invocation.callRealMethod();
        }).when(resourceFilterHelper).getAccessibleResources(eq("CLUSTER:READ"), any(), any());
        AuthUtils.asUser("bob");
        try {
            assertThat(diagStatService.getClusterStat(null, now)).hasSize(1);
        } finally {
            // Admin is restored in finally, so a failed assertion does not leave later tests
            // running as bob.
            AuthUtils.asUser("admin");
        }
        // Four lookups happened and every one saw bob, so the caller's identity reaches each of
        // them.
        assertThat(users).hasSize(4).containsOnly("bob");
    }

    @Test
    void tenantSqlStatCountsEachTenant() {
        List<TenantSqlStat> stats = tenantSqlStat();
        TenantSqlStat t1 = tenant(stats, "t1");
        // t1 reports 1 new and 1 high-risk SQL here without any edition switch.
        assertThat(List.of(t1.getSlowSqlCount(), t1.getAnomalySqlCount(), t1.getNewSqlCount(), t1.getHighRiskSqlCount()))
                .containsExactly(5L, 2L, 1L, 1L);
        // t2 has no rows but is still listed, with zero in each count.
        TenantSqlStat t2 = tenant(stats, "t2");
        assertThat(List.of(t2.getSlowSqlCount(), t2.getAnomalySqlCount(), t2.getNewSqlCount(), t2.getHighRiskSqlCount()))
                .containsExactly(0L, 0L, 0L, 0L);
        // For tenant stats an unknown cluster is an error that carries OB_CLUSTER_ID_NOT_FOUND.
        assertThatThrownBy(() -> diagStatService.getTenantSqlStat(9L, now.minusHours(24), now))
                .isInstanceOf(IllegalArgumentException.class)
                .extracting("errorCode").isEqualTo(ErrorCodes.OB_CLUSTER_ID_NOT_FOUND);
    }

    @Test
    void overviewSectionsGiveTheClusterFigures() {
        assertThat(statServiceAsync.getAllClusterStatClusterInfo(now).get(0).getClusterName()).isEqualTo("c1");
        // This section already includes the high-risk count of 1 with the edition left as it is;
        // new SQL comes from its own section below.
        var sql = statServiceAsync.getAllClusterStatSqlWithOutNew(now).get(0);
        assertThat(List.of(sql.getSlowSqlCount(), sql.getAnomalySqlCount(), sql.getHighRiskSqlCount()))
                .containsExactly(5L, 2L, 1L);
        assertThat(statServiceAsync.getAllClusterStatSqlNewOnly(now).get(0).getNewSqlCount()).isEqualTo(1L);
        // The transaction and session sections take no time argument.
        var trans = statServiceAsync.getAllClusterStatTransaction().get(0);
        assertThat(List.of(trans.getLongTransactionCount(), trans.getPendingTransactionCount())).containsExactly(1L, 1L);
        var session = statServiceAsync.getAllClusterStatSession().get(0);
        assertThat(List.of(session.getSessionCount(), session.getActiveSessionCount(), session.getDeadLockCount()))
                .containsExactly(4L, 1L, 1L);
        assertThat(statServiceAsync.getAllClusterStatOutLine(now).get(0).getOptimizedCount()).isEqualTo(2L);
    }

    @Test
    void sessionStatCountsEveryTenantOfAReachableCluster() {
        // Every tenant of the cluster is listed, and tenants without sessions show zero; t1's 4
        // sessions, 1 active and 1 deadlock come from the setup.
        List<TenantSessionStat> stats = sessionStatService.getTenantSessionStat(1L);
        assertThat(stats).extracting(TenantSessionStat::getTenantName, TenantSessionStat::getSessionCount,
                TenantSessionStat::getActiveSessionCount, TenantSessionStat::getDeadLockCount)
                .containsExactlyInAnyOrder(
                        org.assertj.core.groups.Tuple.tuple("sys", 0L, 0L, 0L),
                        org.assertj.core.groups.Tuple.tuple("t1", 4L, 1L, 1L),
                        org.assertj.core.groups.Tuple.tuple("t2", 0L, 0L, 0L));

        // Once the cluster is marked STOPPED, the same call returns no tenants.
        jdbc.update("UPDATE ob_cluster SET status = 'STOPPED' WHERE id = 1");
        assertThat(sessionStatService.getTenantSessionStat(1L)).isEmpty();
    }

    @Test
    void newSqlIsComparedWithTheDaysBeforeTheWindow() {
        // seen 9 days ago only, before the 7 compare days: new again
        auditStat(1002, "127.0.0.1", "RET1", 1, now.minusDays(9), 1, 10, 10);
        auditStat(1002, "127.0.0.1", "RET1", 1, hourAgo, 1, 10, 10);
        // seen in the compare days: not new
        auditStat(1002, "127.0.0.1", "OLD2", 1, now.minusDays(6), 1, 10, 10);
        auditStat(1002, "127.0.0.1", "OLD2", 1, hourAgo, 1, 10, 10);

        // NEW1 from the setup and RET1 make 2. OLD2, and the setup's OLD1 and DEL1, were all seen
        // within the compare days.
        assertThat(tenant(tenantSqlStat(), "t1").getNewSqlCount()).isEqualTo(2L);
    }

    @Test
    void highRiskSqlMatchesDropTruncateAndUnfilteredWritesOnceEach() {
        text(1002, "H1", "drop table x", now);
        // collected on the first day of the window, before its start time
        text(1002, "H2", "TRUNCATE TABLE y", now.minusHours(24));
        text(1002, "H3", "UPDATE t SET a = 1", now);
        text(1002, "N1", "UPDATE t SET a = 1 WHERE id = 2", now);
        text(1002, "N2", "DELETE FROM t WHERE id = 3", now);
        text(1002, "N3", "SELECT 1", now);
        text(1002, "N4", "DROP TABLE old", now.minusDays(3));

        // The count of 4 is DEL1 from the setup plus H1 (lower case still matches), H2 and H3. N1
        // and N2 have a WHERE, N3 only reads, and N4 was collected three days ago, outside the
        // window.
        assertThat(tenant(tenantSqlStat(), "t1").getHighRiskSqlCount()).isEqualTo(4L);
    }

    @Test
    void failingSourceLeavesTheOthersStanding() {
        // After these renames the queries on slow SQL samples and on sessions fail, while the rest
        // of the schema stays in place.
        jdbc.execute("ALTER TABLE ob_slow_sql_sample RENAME TO ob_slow_sql_sample_off");
        jdbc.execute("ALTER TABLE ob_session RENAME TO ob_session_off");
        ClusterStat stat;
        TenantSqlStat t1;
        try {
            stat = diagStatService.getClusterStat(null, now).get(0);
            t1 = tenant(tenantSqlStat(), "t1");
        } finally {
            jdbc.execute("ALTER TABLE ob_slow_sql_sample_off RENAME TO ob_slow_sql_sample");
            jdbc.execute("ALTER TABLE ob_session_off RENAME TO ob_session");
        }
        // The slow count drops to 0, not to the 3 in the statistics table, while the other sources
        // keep their setup figures.
        assertThat(List.of(stat.getSlowSqlCount(), stat.getAnomalySqlCount(), stat.getOptimizedCount(),
                stat.getLongTransactionCount())).containsExactly(0L, 2L, 2L, 1L);
        // A failed session source leaves its count null instead of 0.
        assertThat(stat.getSessionCount()).isNull();
        // Tenant stats lose only the slow count as well; anomaly, new and high-risk figures are
        // unchanged.
        assertThat(List.of(t1.getSlowSqlCount(), t1.getAnomalySqlCount(), t1.getNewSqlCount(), t1.getHighRiskSqlCount()))
                .containsExactly(0L, 2L, 1L, 1L);
    }
}
