/*
 * Integration tests for SQL tuning advice: audited SQL of a cluster or a tenant within a time
 * window is ranked by elapsed time and turned into advice. Sys-tenant SQL and advice without an
 * index are left out. The tests check the advice fields and the limit, and show that the cut to
 * the slowest ten happens before advice without an index is dropped.
 */
package com.veldevel.ocp.diagnosis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.diagnosis.model.SqlTuningAdvice;
import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;
import com.veldevel.ocp.perf.sql.tuning.model.IndexCreationAdvice;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SqlTuningAdviceTest extends DiagnosisTestBase {

    private static final String ORDERS = "SELECT * FROM orders WHERE user_id = ? AND status = ?";

    @Autowired
    private DiagSqlTuningService diagSqlTuningService;

    /**
     * One audit interval half an hour ago, inside the one-hour window, with the given elapsed
     * time, plus the statement text.
     */
    private void sql(long obTenantId, String sqlId, String statement, long elapsedTime) {
        auditStat(obTenantId, "127.0.0.1", sqlId, 1, now.minusMinutes(30), 1, elapsedTime, 10);
        text(obTenantId, sqlId, statement, now);
    }

    @Test
    void clusterAdviceCoversFilteredSqlOfUserTenants() {
        sql(1002, "Q1", ORDERS, 9000);
        sql(1002, "Q2", "SELECT 1", 100);
        // S1 is the slowest but belongs to sys (obTenantId 1) and gets no advice; Q2 offers no
        // index and is dropped.
        sql(1, "S1", "SELECT * FROM a WHERE x = 1", 99999);

        List<SqlTuningAdvice> advices = diagSqlTuningService.getSqlTuningAdvicesForCluster(1L, now.minusHours(1), now, 10);

        assertThat(advices).hasSize(1);
        SqlTuningAdvice advice = advices.get(0);
        assertThat(advice.getType()).isEqualTo(AdviceType.INDEX_CREATION);
        assertThat(List.of(advice.getTenantId(), advice.getTenantName(), advice.getSqlId(), advice.getSqlText()))
                .containsExactly(1002L, "t1", "Q1", ORDERS);
        // The two equality columns of ORDERS become one local index, in the order they appear.
        assertThat(advice.getIndexCreationAdvices()).containsExactly(new IndexCreationAdvice("orders",
                List.of("user_id", "status"), IndexCreationAdvice.LocalityType.LOCAL));
        assertThat(advice.getTitle()).isEqualTo("Create index");
        assertThat(advice.getDiagnosis()).contains("index");
        assertThat(advice.getSuggest()).isEqualTo("Create a local index on table orders with columns [user_id, status].");
        assertThatThrownBy(() -> diagSqlTuningService.getSqlTuningAdvicesForCluster(9L, now.minusHours(1), now, 10))
                .isInstanceOf(IllegalArgumentException.class)
                .extracting("errorCode").isEqualTo(ErrorCodes.OB_CLUSTER_ID_NOT_FOUND);
    }

    @Test
    void tenantAdvicePassesTheLimitThrough() {
        sql(1002, "Q1", ORDERS, 9000);
        sql(1002, "Q3", "SELECT * FROM items WHERE sku = ?", 500);

        // With limit 1 only the slower Q1 remains (9000 against 500).
        assertThat(diagSqlTuningService.getSqlTuningAdvicesForTenant(1L, 1002L, now.minusHours(1), now, 1))
                .extracting(SqlTuningAdvice::getSqlId).containsExactly("Q1");
        assertThat(diagSqlTuningService.getSqlTuningAdvicesForTenant(1L, 1002L, now.minusHours(1), now, 10))
                .extracting(SqlTuningAdvice::getSqlId).containsExactlyInAnyOrder("Q1", "Q3");
    }

    @Test
    void onlyTheTenSlowestAcrossTenantsAreAdvisedAndAdviceWithoutIndexIsDropped() {
        tenant(1004, 1004, "t3");
        // T1 to T12 go round-robin to t1, t2 and t3 (1002 + i % 3), with elapsed time i × 100.
        IntStream.rangeClosed(1, 12).forEach(i ->
                sql(1002 + i % 3, "T" + i, "SELECT * FROM tab" + i + " WHERE c = ?", i * 100L));
        // NOIDX at 5000 is the slowest of all, so it takes one of the ten places.
        sql(1002, "NOIDX", "SELECT * FROM t WHERE 1 = 1", 5000);

        List<SqlTuningAdvice> advices = diagSqlTuningService.getSqlTuningAdvicesForCluster(1L, now.minusHours(1), now, 10);

        // The ten slowest are NOIDX and T12 down to T4. Dropping NOIDX for having no index leaves
        // nine, and T3 is still not returned.
        assertThat(advices).extracting(SqlTuningAdvice::getSqlId).containsExactlyInAnyOrder(
                IntStream.rangeClosed(4, 12).mapToObj(i -> "T" + i).toArray(String[]::new));
    }
}
