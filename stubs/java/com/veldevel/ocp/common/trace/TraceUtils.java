// Stand-in for the platform's request tracing: the trace id lives in the logging MDC.
package com.veldevel.ocp.common.trace;

import java.util.UUID;

import org.slf4j.MDC;

public final class TraceUtils {

    private static final String TRACE_ID = "traceId";

    private TraceUtils() {}

    /**
     * The current thread's trace id; a thread without one starts a new trace.
     */
    public static String getTraceId() {
        String traceId = MDC.get(TRACE_ID);
        if (traceId == null) {
            traceId = UUID.randomUUID().toString().replace("-", "");
            trace(traceId);
        }
        return traceId;
    }

    public static void trace(String traceId) {
        MDC.put(TRACE_ID, traceId);
    }
}
