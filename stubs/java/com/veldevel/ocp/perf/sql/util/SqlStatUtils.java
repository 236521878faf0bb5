// Stand-in for the platform's SQL statistics helpers.
package com.veldevel.ocp.perf.sql.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class SqlStatUtils {

    private SqlStatUtils() {}

    /**
     * Rounded to two decimals.
     */
    public static Double avg2(Double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
