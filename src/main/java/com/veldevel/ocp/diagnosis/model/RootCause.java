/*
 * Holds the result of a root-cause analysis. Lombok @Data adds accessors, equals and hashCode over
 * its public fields, and empty() just calls the constructor, which starts both text lists empty so
 * callers can append without null checks.
 */
package com.veldevel.ocp.diagnosis.model;

import com.veldevel.ocp.common.time.Interval;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class RootCause {

    public Long serverId;
    public boolean merging;
    public Integer mergeThreadCount;
    public List<AnomalySql> anomalySql;
    public Interval baselineInterval;
    public Interval analyzeInterval;
    public boolean baselineAnalyzed;
    public Long totalCpuTimeOfBaseline;
    public Long totalCpuTime;
    public List<String> rootCause;
    public List<String> suggestion;

    /**
     * True only when no merge is in progress and anomalySql is null or empty.
     */
    public boolean isEmpty() {
        return !merging && CollectionUtils.isEmpty(anomalySql);
    }

    public RootCause() {
        rootCause = new ArrayList<>();
        suggestion = new ArrayList<>();
    }

    public static RootCause empty() {
        return new RootCause();
    }

}
