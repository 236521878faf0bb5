/*
 * Schedule whose template, named after the schedule itself, chains one subtask that updates
 * diagnosis functions.
 */
package com.veldevel.ocp.diagnosis.task;

import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.ISchedule;

public class DiagFuncUpdateSchedule implements ISchedule {

    @Override
    public Template getTemplate() {
        return new TemplateBuilder()
                .name(this.getName())
                .andThen(new DiagFuncUpdateTask())
                .build();
    }

    /**
     * Returns true unconditionally, so this schedule is always reported as a singleton.
     */
    @Override
    public boolean isSingleton() {
        return true;
    }
}
