// Stand-in for the platform's transaction diagnosis, on table ob_transaction (the clusters' open
// transactions): long ones began over 10 minutes ago, pending ones are in state PENDING.
package com.veldevel.ocp.perf.transaction;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.transaction.model.ClusterTransStat;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ObTransactionDiagService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<ClusterTransStat> getClusterTransStat(List<ObClusterEntity> clusters) {
        Timestamp longBefore = Timestamp.from(Instant.now().minus(10, ChronoUnit.MINUTES));
        return clusters.stream().map(c -> jdbcTemplate.queryForObject(
                "SELECT COALESCE(SUM(CASE WHEN begin_time < ? THEN 1 ELSE 0 END), 0),"
                        + " COALESCE(SUM(CASE WHEN state = 'PENDING' THEN 1 ELSE 0 END), 0)"
                        + " FROM ob_transaction WHERE cluster_id = ?",
                (rs, i) -> new ClusterTransStat(c.getObClusterId(), c.getName(), rs.getLong(1), rs.getLong(2)),
                longBefore, c.getId())).collect(Collectors.toList());
    }
}
