/*
 * Starts the full Spring Boot context with an empty schedule list and the stats setting turned
 * off. It then checks that DiagStatService resolves to EmptyDiagStatServiceImpl, that both of its
 * queries return empty results, and that no StatServiceAsync bean was registered.
 */
package com.veldevel.ocp.diagnosis;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest(properties = {"ocp.task.schedules=", "ocp.diag.stats.enabled=False"})
class StatsDisabledTest {

    @Autowired
    private DiagStatService diagStatService;

    @Autowired
    private ApplicationContext context;

    @Test
    void statsSwitchedOffGiveEmptyAnswers() {
        assertThat(diagStatService).isInstanceOf(EmptyDiagStatServiceImpl.class);
        assertThat(diagStatService.getClusterStat(List.of(1L), OffsetDateTime.now())).isEmpty();
        assertThat(diagStatService.getTenantSqlStat(1L, OffsetDateTime.now().minusDays(1), OffsetDateTime.now()))
                .isEmpty();
        // An empty map means the context created no bean of this type at all.
        assertThat(context.getBeansOfType(StatServiceAsync.class)).isEmpty();
    }
}
