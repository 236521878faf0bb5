// Stand-in for the platform's task engine: not rebuilt. It runs each schedule named in
// ocp.task.schedules, its template's steps in order on one Context, at start and then after
// ocp.task.schedule-delay-ms; an empty list switches it off.
package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.Template;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ScheduleRunner {

    @Value("${ocp.task.schedules:}")
    private List<String> schedules;

    @Scheduled(initialDelay = 0, fixedDelayString = "${ocp.task.schedule-delay-ms:3600000}")
    public void runSchedules() {
        for (String className : schedules) {
            try {
                ISchedule schedule = (ISchedule) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                run(schedule.getTemplate());
            } catch (Exception e) {
                log.warn("schedule {} failed", className, e);
            }
        }
    }

    public Context run(Template template) {
        Context context = new Context();
        for (Subtask subtask : template.getSubtasks()) {
            log.info("schedule {}: running step '{}'", template.getName(), subtask.getName());
            context = subtask.run(context);
            log.info("schedule {}: step '{}' done", template.getName(), subtask.getName());
        }
        return context;
    }
}
