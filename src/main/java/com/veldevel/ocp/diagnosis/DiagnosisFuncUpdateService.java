/*
 * Runs every Operator's update against each cluster, taking either the list given or all clusters
 * in the repository. Failures are caught and logged per cluster and operator pair, so one failing
 * operator doesn't stop the others.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.diagnosis.operator.Operator;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DiagnosisFuncUpdateService {

    @Autowired
    private Set<Operator> operators;

    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;

    /**
     * Updates all clusters; the schedule's task calls this form.
     */
    public void update() {
        update(obClusterOverviewRepository.findAll());
    }

    public void update(List<ObClusterOverviewEntity> clusters) {
        // The order among operators follows the injected Set's iteration order.
        for (ObClusterOverviewEntity cluster : clusters) {
            operators.forEach(o -> {
                String clusterName = cluster.getName();
                // getTargetClass yields the bean's own class rather than a Spring proxy class, so
                // the logs show the operator's real name.
                String operatorClassName = AopUtils.getTargetClass(o).getSimpleName();
                log.info("update diag func for cluster:{}, operator:{}", clusterName, operatorClassName);
                try {
                    o.update(cluster);
                } catch (Exception e) {
                    log.warn("update diag func failed, cluster:{}, operator:{}", clusterName, operatorClassName, e);
                }
            });
        }

    }
}
