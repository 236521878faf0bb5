package com.veldevel.ocp.diagnosis.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One anticipated risk of a tenant or cluster: the estimated value against its threshold, or the
 * time left until the threshold is reached.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RiskItem {

    public String name;
    public Long objectId;
    public String objectType;
    public Map<String, String> properties;
    public Double estimatedValue;
    public String valueUnit;
    public Double threshold;
    public String time;
    public String timeUnit;

}
