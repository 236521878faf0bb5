// Stand-in for the platform's cluster overview entity: the cluster table without relations.
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "ob_cluster")
public class ObClusterOverviewEntity {

    @Id
    private Long id;

    private String name;

    private Long obClusterId;
}
