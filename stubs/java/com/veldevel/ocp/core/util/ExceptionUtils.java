// Stand-in for the platform's precondition helper.
package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

public final class ExceptionUtils {

    private ExceptionUtils() {}

    public static void require(boolean condition, ErrorCodes errorCode, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(errorCode, args);
        }
    }
}
