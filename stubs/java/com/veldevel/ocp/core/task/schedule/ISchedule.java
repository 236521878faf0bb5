// Stand-in for the platform's schedule: a template that the task runner starts again and again.
package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.task.runtime.Template;

public interface ISchedule {

    Template getTemplate();

    boolean isSingleton();

    default String getName() {
        return getClass().getSimpleName();
    }
}
