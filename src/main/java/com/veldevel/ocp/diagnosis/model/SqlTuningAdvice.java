/*
 * One tuning advice for a SQL of a tenant: its type, the tenant, database, SQL id and text, a
 * title, a diagnosis, a suggestion and a list of IndexCreationAdvice.
 */
package com.veldevel.ocp.diagnosis.model;

import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;
import com.veldevel.ocp.perf.sql.tuning.model.IndexCreationAdvice;

import java.util.List;

import lombok.Data;

@Data
public class SqlTuningAdvice {

    private AdviceType type;
    private Long tenantId;
    private String tenantName;
    private String dbName;
    private String sqlId;
    private String sqlText;
    private String title;
    private String diagnosis;
    private String suggest;
    private List<IndexCreationAdvice> indexCreationAdvices;

}
