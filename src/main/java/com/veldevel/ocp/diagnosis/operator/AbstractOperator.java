/*
 * Supplies Spring-injected funcOperator and tenantDaoManager fields to Operator subclasses, which
 * use them to list tenants and to read and store per-tenant blocks.
 */
package com.veldevel.ocp.diagnosis.operator;

import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractOperator implements Operator {

    @Autowired
    protected FuncOperator funcOperator;

    @Autowired
    protected TenantDaoManager tenantDaoManager;

}
