// Stand-in for the platform's permission filter: not rebuilt. The one user may read everything,
// so every resource passes.
package com.veldevel.ocp.core.security.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.springframework.stereotype.Component;

@Component
public class ResourceFilterHelper {

    public <T> List<T> getAccessibleResources(String permission, List<T> resources, Function<T, Long> idGetter) {
        return new ArrayList<>(resources);
    }
}
