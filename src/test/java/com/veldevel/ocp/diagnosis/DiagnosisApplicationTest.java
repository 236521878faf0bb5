/*
 * Smoke test that the application context starts with the schema, the diagnosis services and
 * exactly the expected set of operator beans.
 */
package com.veldevel.ocp.diagnosis;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.diagnosis.operator.Operator;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class DiagnosisApplicationTest extends DiagnosisTestBase {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private Set<Operator> operators;

    @Test
    void startsWithSchemaServicesAndAllOperators() {
        // The public-schema table names show the schema was created at start-up; contains lets
        // other tables exist too.
        assertThat(jdbc.queryForList("SELECT table_name FROM information_schema.tables WHERE table_schema = 'public'",
                String.class)).contains("diag_func_block", "ob_sql_audit_stat", "ob_cluster", "metric_sample");
        List.of(DiagnosisService.class, DiagStatService.class, StatServiceAsync.class, SessionStatService.class,
                DiagSqlTuningService.class, SqlCuringService.class, DiagnosisFuncUpdateService.class)
                .forEach(type -> assertThat(context.getBean(type)).isNotNull());
        // The DiagStatService bean is the DiagStatServiceImpl implementation.
        assertThat(context.getBean(DiagStatService.class)).isInstanceOf(DiagStatServiceImpl.class);
        // AopUtils.getTargetClass looks through any proxy to the bean's own class;
        // containsExactlyInAnyOrder fails if an operator is added or removed.
        assertThat(operators).extracting(o -> AopUtils.getTargetClass(o).getSimpleName()).containsExactlyInAnyOrder(
                "AvgValueOperator", "MaxValueOperator", "DiskUsageOperator", "DiskUsageTimeRemainingOperator",
                "IndexRatioOperator", "MacroUsageOperator", "RecyclebinUsageOperator", "WeeklyAvgGrowthOperator");
    }
}
