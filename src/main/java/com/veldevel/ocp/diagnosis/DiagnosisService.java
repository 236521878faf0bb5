/*
 * Contract for anticipating the risks of one cluster, returned as RiskItem values.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.diagnosis.model.RiskItem;

import java.util.List;

public interface DiagnosisService {

    List<RiskItem> anticipateRisk(Long clusterId);
}
