// Stand-in for the platform's metadb server entity, on table ob_server.
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "ob_server")
public class ObServerEntity {

    @Id
    private Long id;

    private Long clusterId;

    private String ip;
}
