// Stand-in for the platform's task executor settings.
package com.veldevel.ocp.core.thread.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TaskExecutorConfig {
    String name;
    int corePoolSize;
    int maxPoolSize;
}
