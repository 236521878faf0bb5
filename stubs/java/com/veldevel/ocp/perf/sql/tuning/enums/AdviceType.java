// Stand-in for the platform's advice types, each with its message keys.
package com.veldevel.ocp.perf.sql.tuning.enums;

import lombok.Getter;

@Getter
public enum AdviceType {
    INDEX_CREATION("sql.advice.index-creation.title", "sql.advice.index-creation.diagnosis",
            "sql.advice.index-creation.suggestion");

    private final String title;

    private final String diagnosisKey;

    private final String suggestionKey;

    AdviceType(String title, String diagnosisKey, String suggestionKey) {
        this.title = title;
        this.diagnosisKey = diagnosisKey;
        this.suggestionKey = suggestionKey;
    }
}
