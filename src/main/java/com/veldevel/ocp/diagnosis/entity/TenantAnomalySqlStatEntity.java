/*
 * Row type for per-tenant diagnosis result counts; it adds no fields, and equality and toString
 * include the inherited ones.
 */
package com.veldevel.ocp.diagnosis.entity;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TenantAnomalySqlStatEntity extends TenantStatCounter {
}
