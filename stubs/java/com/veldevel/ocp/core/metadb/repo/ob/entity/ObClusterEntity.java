// Stand-in for the platform's metadb cluster entity, on table ob_cluster with its tenants.
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "ob_cluster")
public class ObClusterEntity {

    @Id
    private Long id;

    private String name;

    private Long obClusterId;

    private String obVersion;

    @Enumerated(EnumType.STRING)
    private ObClusterStatus status;

    @OneToMany(mappedBy = "obCluster", fetch = FetchType.EAGER)
    private List<ObTenantEntity> tenants;

    @Override
    public String toString() {
        return "ObCluster(" + id + ", " + name + ")";
    }
}
