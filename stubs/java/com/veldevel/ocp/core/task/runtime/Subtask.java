// Stand-in for the platform's task step.
package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.Context;

public interface Subtask {

    String getName();

    int getDefaultTimeout();

    Context run(Context context);

    Context rollback(Context context);

    void cancel();
}
