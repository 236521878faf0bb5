// Stand-in for the platform's outline service: outlines of table ob_outline created in the window.
package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.sql.diag.model.Outline;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class OutlineService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The stand-in keeps no outline cache, so useCache changes nothing.
     */
    public List<Outline> getOutlineHistory(ObClusterEntity cluster, OffsetDateTime startTime, OffsetDateTime endTime,
            boolean useCache) {
        return jdbcTemplate.query("SELECT outline_name, create_time FROM ob_outline WHERE cluster_id = ?"
                + " AND create_time >= ? AND create_time <= ? ORDER BY create_time",
                (rs, i) -> new Outline(rs.getString(1), rs.getTimestamp(2).toInstant().atOffset(ZoneOffset.UTC)),
                cluster.getId(), Timestamp.from(startTime.toInstant()), Timestamp.from(endTime.toInstant()));
    }
}
