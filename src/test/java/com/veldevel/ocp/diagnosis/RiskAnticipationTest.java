/*
 * Integration tests for risk anticipation: operators fit models on metric samples, keep them as
 * function blocks, and later compute risk items per tenant or cluster. The tests drive this
 * through the schedule, through single operators, through FuncOperator's block storage and through
 * the least-squares NeuralNetwork. They check traced numbers, and that one failing tenant does not
 * stop the others.
 */
package com.veldevel.ocp.diagnosis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.task.schedule.ScheduleRunner;
import com.veldevel.ocp.diagnosis.model.INDArray;
import com.veldevel.ocp.diagnosis.model.NeuralNetwork;
import com.veldevel.ocp.diagnosis.model.RiskItem;
import com.veldevel.ocp.diagnosis.operator.AvgValueOperator;
import com.veldevel.ocp.diagnosis.operator.DiskUsageTimeRemainingOperator;
import com.veldevel.ocp.diagnosis.operator.FuncOperator;
import com.veldevel.ocp.diagnosis.task.DiagFuncUpdateSchedule;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RiskAnticipationTest extends DiagnosisTestBase {

    /**
     * Label set of tenant t1 on c1; replacing t1 with t2 gives the matching labels for t2.
     */
    private static final String T1 = "app=OB,ob_cluster_name=c1,obregion=c1,ob_cluster_id=100,tenant_name=t1";

    @Autowired
    private ScheduleRunner scheduleRunner;

    @Autowired
    private DiagnosisService diagnosisService;

    @Autowired
    private FuncOperator funcOperator;

    @Autowired
    private DiskUsageTimeRemainingOperator diskUsageTimeRemainingOperator;

    @Autowired
    private AvgValueOperator avgValueOperator;

    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;

    /**
     * Finds the item for one object id and item name, and fails the test when none matches.
     */
    private static RiskItem item(List<RiskItem> items, long objectId, String name) {
        return items.stream().filter(i -> i.objectId == objectId && i.name.equals(name)).findAny().orElseThrow();
    }

    @Test
    void scheduleUpdatesOperatorsAndRiskAnticipationReportsTheirItems() {
        // Two units of 2.5 cores and 8 GiB each give the asserted 5C16G: 2 × 2.5 = 5 cores and 2 ×
        // 8 = 16 GiB.
        jdbc.update("INSERT INTO ob_resource_pool (tenant_id, unit_count, max_cpu_core_count, max_memory_byte)"
                + " VALUES (1002, 2, 2.5, ?)", 8L << 30);
        for (int day = 1; day <= 3; day++) {
            // CPU samples of 10, 20 and 30 on the last three days, so the average is 20 and the
            // maximum is 30.
            sample("ob_cpu_percent", T1, now.minusDays(day), day * 10);
        }

        // Running the update schedule's template refreshes the operators before the risks are
        // read.
        scheduleRunner.run(new DiagFuncUpdateSchedule().getTemplate());
        List<RiskItem> risks = diagnosisService.anticipateRisk(1L);

        RiskItem avg = item(risks, 1002, "cpu_usage_avg");
        assertThat(avg.estimatedValue).isEqualTo(20.0);
        assertThat(avg.threshold).isEqualTo(200.0);
        assertThat(avg.valueUnit).isEqualTo("%");
        assertThat(avg.properties).isEqualTo(Map.of("name", "t1", "specification", "5C16G"));
        assertThat(item(risks, 1002, "cpu_usage_max").estimatedValue).isEqualTo(30.0);
        // t1 has no memory samples, so its memory average is reported as 0 instead of being left
        // out.
        assertThat(item(risks, 1002, "memory_usage_avg").estimatedValue).isEqualTo(0.0);
        // t2 has no resource pool, so its specification is empty.
        assertThat(item(risks, 1003, "cpu_usage_avg").properties).containsEntry("specification", "");
        // For anticipation an unknown cluster raises COMMON_NOT_FOUND.
        assertThatThrownBy(() -> diagnosisService.anticipateRisk(9L)).isInstanceOf(IllegalArgumentException.class)
                .extracting("errorCode").isEqualTo(ErrorCodes.COMMON_NOT_FOUND);
    }

    @Test
    void diskPredictionCountsDaysUntilFullFromObregionSamplesAndStopsAt500() {
        // 200 bytes more a day, labelled with obregion only, so the fit needs the fallback
        for (int k = 0; k <= 12; k++) {
            // Used space falls by 100 for each 12-hour step back from 10000 now, so it grows by
            // 200 a day.
            sample("ob_disk_used", "app=OB,obregion=c1,ob_cluster_id=100", now.minusHours(12L * k), 10000 - 100 * k);
        }
        // The total is 10900, which leaves 900 free; at 200 a day that is 4.5 days, reported as 5.
        sample("ob_disk_total", "app=OB,ob_cluster_name=c1,ob_cluster_id=100", now.minusHours(1), 10000 + 4.5 * 200);
        ObClusterOverviewEntity cluster = obClusterOverviewRepository.findById(1L).orElseThrow();

        diskUsageTimeRemainingOperator.update(cluster);

        RiskItem prediction = diskUsageTimeRemainingOperator.cal(cluster).get(0);
        assertThat(prediction.name).isEqualTo("disk_usage_prediction");
        assertThat(prediction.objectType).isEqualTo("OB_CLUSTER");
        assertThat(prediction.estimatedValue).isEqualTo(5.0);
        // A huge total pushes the remaining days far out, and the result is capped at 500.
        jdbc.update("UPDATE metric_sample SET val = 1e12 WHERE metric = 'ob_disk_total'");
        assertThat(diskUsageTimeRemainingOperator.cal(cluster).get(0).estimatedValue).isEqualTo(500.0);
    }

    @Test
    void contentIsStoredInBlocksAndReadBackInIndexOrder() {
        // The 140000 characters are split into blocks of at most 65535: 65535 + 65535 + 8930.
        String content = "abcdefghij".repeat(14000);
        funcOperator.updateFuncBlock("k", content, 1);
        assertThat(jdbc.queryForList("SELECT LENGTH(block) FROM diag_func_block WHERE func_key = 'k'"
                + " ORDER BY block_index", Integer.class)).containsExactly(65535, 65535, 8930);
        assertThat(funcOperator.getFuncContent("k")).isEqualTo(content);

        // Updating with empty content leaves the stored blocks as they were.
        funcOperator.updateFuncBlock("k", "", 1);
        assertThat(funcOperator.getFuncContent("k")).isEqualTo(content);

        // Rows inserted out of order still come back ordered by block_index, which gives "ab".
        jdbc.update("INSERT INTO diag_func_block (func_key, block_index, block) VALUES ('r', 1, 'b'), ('r', 0, 'a')");
        assertThat(funcOperator.getFuncContent("r")).isEqualTo("ab");
    }

    @Test
    void leastSquaresFitOnEpochSecondsSurvivesJsonRoundTrip() {
        // x holds raw epoch seconds, hourly over one day, and y rises by 0.5 per second from 1000.
        double start = now.toEpochSecond();
        double[] x = new double[24];
        double[] y = new double[24];
        for (int i = 0; i < x.length; i++) {
            x[i] = start + i * 3600;
            y[i] = 1000 + 0.5 * i * 3600;
        }
        NeuralNetwork nn = NeuralNetwork.createNew(1);
        nn.addNewLayer("", 1);
        nn.lsTrain(x, y);

        NeuralNetwork read = NeuralNetwork.createByRecord(nn.toJsonString());
        // Ten days on, the line gives 1000 + 0.5 × 864000 = 433000, matched within 0.001 after the
        // model has gone through JSON.
        double predicted = read.forwardPropagation(INDArray.create(new double[] {start + 86400 * 10})).doubleValue();
        assertThat(predicted).isCloseTo(1000 + 0.5 * 86400 * 10, within(1e-3));
        // An empty or malformed record gives null instead of an exception.
        assertThat(NeuralNetwork.createByRecord("")).isNull();
        assertThat(NeuralNetwork.createByRecord("{not json")).isNull();
    }

    @Test
    void failingTenantDoesNotStopTheOthers() {
        sample("ob_cpu_percent", T1, now.minusHours(1), 40);
        sample("ob_cpu_percent", T1.replace("t1", "t2"), now.minusHours(1), 50);
        ObClusterOverviewEntity cluster = obClusterOverviewRepository.findById(1L).orElseThrow();
        // The check constraint makes saving any block whose key starts with avg-t1- fail, so only
        // t1's update breaks; the constraint is dropped in finally.
        jdbc.execute("ALTER TABLE diag_func_block ADD CONSTRAINT no_t1 CHECK (func_key NOT LIKE 'avg-t1-%')");
        try {
            avgValueOperator.update(cluster);
        } finally {
            jdbc.execute("ALTER TABLE diag_func_block DROP CONSTRAINT no_t1");
        }

        List<RiskItem> risks = avgValueOperator.cal(cluster);
        // t1's model was not stored and reads as 0, while t2's 50 was stored and computed as
        // usual.
        assertThat(item(risks, 1002, "cpu_usage_avg").estimatedValue).isEqualTo(0.0);
        assertThat(item(risks, 1003, "cpu_usage_avg").estimatedValue).isEqualTo(50.0);
    }
}
