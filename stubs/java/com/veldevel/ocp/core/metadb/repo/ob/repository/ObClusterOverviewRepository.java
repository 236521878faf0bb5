// Stand-in for the platform's cluster overview repository.
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObClusterOverviewRepository extends JpaRepository<ObClusterOverviewEntity, Long> {
}
