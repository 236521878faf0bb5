// Stand-in for the platform's string helpers.
package com.veldevel.ocp.common.util;

import java.util.Collection;

public final class StringUtils {

    private StringUtils() {}

    public static String join(Collection<?> items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }
}
