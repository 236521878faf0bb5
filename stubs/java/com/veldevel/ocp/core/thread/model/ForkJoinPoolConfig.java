// Stand-in for the platform's fork-join pool settings.
package com.veldevel.ocp.core.thread.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ForkJoinPoolConfig {
    String name;
    int parallelism;
}
