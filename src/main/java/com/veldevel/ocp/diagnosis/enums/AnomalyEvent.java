package com.veldevel.ocp.diagnosis.enums;

/**
 * Events whose root cause the analysis looks for.
 */
public enum AnomalyEvent {
    OBSERVER_CPU_EXCEED_LIMIT
}
