/*
 * Subtask that fetches the diagnosis function update service and runs its update, returning the
 * context unchanged.
 */
package com.veldevel.ocp.diagnosis.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.diagnosis.DiagnosisFuncUpdateService;

public class DiagFuncUpdateTask implements Subtask {

    @Override
    public String getName() {
        return "Update diag function";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context context) {
        // The schedule builds this task with new, so the service comes from the bean lookup on
        // each run.
        DiagnosisFuncUpdateService diagnosisFuncUpdateService =
                BeanUtils.getBean(DiagnosisFuncUpdateService.class);
        diagnosisFuncUpdateService.update();
        return context;
    }

    /**
     * No undo; the context is returned as given.
     */
    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {}
}
