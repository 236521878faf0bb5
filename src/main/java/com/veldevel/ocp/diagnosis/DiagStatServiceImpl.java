/*
 * Gathers diagnosis statistics: per-cluster SQL, transaction, session and outline counts, and
 * per-tenant SQL counts for a single cluster. For clusters, getClusterStat starts four tasks on a
 * dedicated task executor. Each task re-applies the caller's user and trace id and resolves the
 * readable clusters again. The SQL task's list is the base, and the other three results are
 * matched onto it by cluster identity. Per-cluster session and outline fetches run as parallel
 * streams inside a dedicated fork-join pool. Both pools are created in init and shut down by name
 * in clear. SQL counts come from several data-access queries grouped by cluster key or tenant id,
 * and a failed query leaves an empty map, so its counts become zero.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.trace.TraceUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.info.OcpEdition;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.ForkJoinPoolConfig;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.diagnosis.access.DiagnosisDataAccess;
import com.veldevel.ocp.diagnosis.access.HighRiskSqlAccess;
import com.veldevel.ocp.diagnosis.access.NewSqlAccess;
import com.veldevel.ocp.diagnosis.access.SampleDataAccess;
import com.veldevel.ocp.diagnosis.entity.ClusterStatCounter;
import com.veldevel.ocp.diagnosis.entity.SqlEntity;
import com.veldevel.ocp.diagnosis.entity.TenantAnomalySqlStatEntity;
import com.veldevel.ocp.diagnosis.entity.TenantNewSqlStatEntity;
import com.veldevel.ocp.diagnosis.entity.TenantSlowSqlStatEntity;
import com.veldevel.ocp.diagnosis.entity.TenantStatCounter;
import com.veldevel.ocp.diagnosis.model.ClusterSessionStat;
import com.veldevel.ocp.diagnosis.model.ClusterStat;
import com.veldevel.ocp.diagnosis.model.TenantSessionStat;
import com.veldevel.ocp.diagnosis.model.TenantSqlStat;
import com.veldevel.ocp.diagnosis.monitordb.param.ClusterHighRiskSqlParam;
import com.veldevel.ocp.diagnosis.monitordb.param.ClusterNewSqlParam;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.diag.OutlineService;
import com.veldevel.ocp.perf.sql.diag.model.Outline;
import com.veldevel.ocp.perf.transaction.ObTransactionDiagService;
import com.veldevel.ocp.perf.transaction.model.ClusterTransStat;
import com.veldevel.ocp.service.util.AuthUtils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * The bean exists only when the ocp.diag.stats.enabled property equals "true", ignoring case, so
 * callers must cope with DiagStatService having no implementation when it is off.
 */
@Slf4j
@Service
@ConditionalOnExpression("'${ocp.diag.stats.enabled}'.equalsIgnoreCase('true')")
public class DiagStatServiceImpl implements DiagStatService {
    @Autowired
    private DiagnosisDataAccess sqlDiagnosisDao;

    @Autowired
    private SampleDataAccess sampleDao;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private SqlStatProperties properties;

    @Autowired
    private ObTransactionDiagService transactionDiagService;

    @Autowired
    private OutlineService outlineService;

    @Autowired
    private DiagProperties diagProperties;

    @Autowired
    private NewSqlAccess newSqlAccess;

    @Autowired
    private HighRiskSqlAccess highRiskSqlAccess;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private SessionStatService sessionStatService;

    @Autowired
    private OcpBuildInfo ocpBuildInfo;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    @Autowired
    private ThreadPoolManager threadPoolManager;

    /**
     * Created in init and used by getClusterOutlineHistory and getClusterSessionStat: their
     * parallel streams are submitted as tasks to this pool, so the per-cluster work runs on its
     * workers rather than the common pool.
     */
    private ForkJoinPool forkJoinPool;

    /**
     * Runs the four concurrent tasks of getClusterStat; it is null until init has run.
     */
    ThreadPoolTaskExecutor taskExecutor;


    /**
     * Both pools are sized from DiagProperties, and their names are the keys clear later passes to
     * ThreadPoolManager.shutdown, so the names here and there must stay identical.
     */
    @PostConstruct
    public void init() {
        ForkJoinPoolConfig forkJoinPoolConfig = ForkJoinPoolConfig.builder()
                .name("diag-stats-fork-join")
                .parallelism(diagProperties.getDiagStatsParallelism())
                .build();

        this.forkJoinPool = threadPoolManager.newForkJoinPool(forkJoinPoolConfig);

        TaskExecutorConfig taskExecutorConfig = TaskExecutorConfig.builder()
                .name("diag-stats-executor")
                .corePoolSize(diagProperties.getDiagStatsCorePoolSize())
                .maxPoolSize(diagProperties.getDiagStatsMaxPoolSize())
                .build();
        this.taskExecutor = threadPoolManager.newTaskExecutor(taskExecutorConfig);
    }

    /**
     * Shuts down the two pools registered in init; any stat call that arrives after this has no
     * live executor to run on.
     */
    @PreDestroy
    public void clear() {
        threadPoolManager.shutdown("diag-stats-fork-join");
        threadPoolManager.shutdown("diag-stats-executor");
    }

    /**
     * The SQL task decides the result: if it fails, the outer catch returns the still empty list
     * and the other three futures are never read. If only a transaction, session or outline task
     * fails, the stats are returned with those fields left as the builder set them.
     */
    @Override
    public List<ClusterStat> getClusterStat(List<Long> clusterIds, OffsetDateTime endTime) {
        List<ClusterStat> clusterStats = Collections.synchronizedList(new ArrayList<>());
        try {
            // The user name and trace id are read here on the calling thread because the tasks
            // below run on taskExecutor threads. Each task applies both again before resolving
            // its clusters, and the user is passed on to the steps that call AuthUtils.asUser.
            String currentUserName = authenticationFacade.currentUserName();

            String traceId = TraceUtils.getTraceId();

            // Each of the four tasks calls getClusters on its own, so the cluster lookup and the
            // CLUSTER:READ filter run four times, each under the user applied on that worker
            // thread.
            CompletableFuture<List<ClusterStat>> getSqlStat = CompletableFuture.supplyAsync(() -> {
                AuthUtils.asUser(currentUserName);
                TraceUtils.trace(traceId);
                List<ObClusterEntity> clusters = getClusters(clusterIds);
                return getClusterSqlStat(clusters, endTime);
            }, taskExecutor);

            CompletableFuture<List<ClusterTransStat>> getTransStat = CompletableFuture.supplyAsync(() -> {
                AuthUtils.asUser(currentUserName);
                TraceUtils.trace(traceId);
                List<ObClusterEntity> clusters = getClusters(clusterIds);
                return transactionDiagService.getClusterTransStat(clusters);
            }, taskExecutor);

            CompletableFuture<List<ClusterSessionStat>> getSessionStat = CompletableFuture.supplyAsync(() -> {
                AuthUtils.asUser(currentUserName);
                TraceUtils.trace(traceId);
                List<ObClusterEntity> clusters = getClusters(clusterIds);
                return getClusterSessionStat(currentUserName, clusters);
            }, taskExecutor);

            CompletableFuture<List<ClusterStatCounter>> getOutlineStat = CompletableFuture.supplyAsync(() -> {
                AuthUtils.asUser(currentUserName);
                TraceUtils.trace(traceId);
                List<ObClusterEntity> clusters = getClusters(clusterIds);
                return getClusterOutlineHistory(currentUserName, clusters, endTime);
            }, taskExecutor);

            // Blocks until SQL statistics are ready. An ExecutionException here skips every later
            // step, including attachTime, and goes to the outer catch.
            clusterStats.addAll(getSqlStat.get());

            // Each merge has its own try, so one failed source only loses its own fields. The log
            // call resolves the clusters again on the calling thread.
            try {
                List<ClusterTransStat> trans = getTransStat.get();
                attachTransStat(clusterStats, trans);
            } catch (Exception e) {
                log.warn("Failed to get cluster trans statistics, cluster list:{}", getClusters(clusterIds), e);
            }

            try {
                List<ClusterSessionStat> sessions = getSessionStat.get();
                attachSessionStat(clusterStats, sessions);
            } catch (Exception e) {
                log.warn("Failed to get cluster session statistics, cluster list:{}", getClusters(clusterIds), e);
            }

            try {
                List<ClusterStatCounter> outlines = getOutlineStat.get();
                attachOutlines(clusterStats, outlines);
            } catch (Exception e) {
                log.warn("Failed to get cluster outline statistics, cluster list:{}", getClusters(clusterIds), e);
            }

            // Each stat's queryStartTime is set to the endTime argument; this runs only when the
            // SQL task succeeded.
            attachTime(clusterStats, endTime);
        } catch (ExecutionException | InterruptedException e) {
            log.warn("fail to execute, cluster list:{}", getClusters(clusterIds), e);
        }
        return clusterStats;
    }

    /**
     * A null or empty id list means every cluster. Otherwise the clusters whose metadb id is in
     * the list are kept, and unknown ids are ignored. For example, ids [3, 7] against clusters 1,
     * 3 and 5 keep only cluster 3. The result is then narrowed to clusters the current user may
     * read under CLUSTER:READ, so it can be empty even for valid ids.
     */
    private List<ObClusterEntity> getClusters(List<Long> clusterIds) {
        List<ObClusterEntity> clusters;
        if (CollectionUtils.isEmpty(clusterIds)) {
            clusters = clusterDaoManager.allCluster();
        } else {
            clusters = clusterDaoManager.allCluster().stream()
                    .filter(c -> clusterIds.contains(c.getId()))
                    .collect(Collectors.toList());
        }
        clusters = resourceFilterHelper.getAccessibleResources(
                "CLUSTER:READ", clusters, ObClusterEntity::getId);
        return clusters;
    }

    private void attachTime(List<ClusterStat> clusterStats, OffsetDateTime time) {
        clusterStats.forEach(c -> {
            c.setQueryStartTime(time);
        });
    }

    /**
     * The window starts queryIntervalForOptimizedInDays days before endTime; with 7 and an endTime
     * of 10:00, it starts at 10:00 seven days earlier. The result holds one counter per cluster in
     * completion order, not input order, which is why the list is synchronized for the concurrent
     * adds.
     */
    List<ClusterStatCounter> getClusterOutlineHistory(String currentUserName, List<ObClusterEntity> clusters,
            OffsetDateTime endTime) {

        if (CollectionUtils.isEmpty(clusters)) {
            return Collections.emptyList();
        }

        log.info("begin to get outline history");

        OffsetDateTime startTime = endTime
                .minusDays(properties.getQueryIntervalForOptimizedInDays());

        List<ClusterStatCounter> outlines = Collections.synchronizedList(new ArrayList<>());

        // The trace id is read on the calling task thread and re-applied, with the user, inside
        // each parallel-stream worker, because those workers are fork-join threads that do not
        // carry the caller's context.
        String traceId = TraceUtils.getTraceId();
        // join blocks until every cluster is done. An exception escaping a worker would surface
        // here, but the overload below catches everything itself.
        forkJoinPool.submit(() -> {
            clusters.parallelStream().forEach(c -> {
                AuthUtils.asUser(currentUserName);
                TraceUtils.trace(traceId);
                outlines.add(getClusterOutlineHistory(c, startTime, endTime));
            });
        }).join();

        log.info("finish fetching outline history");

        return outlines;
    }

    /**
     * Any failure from OutlineService turns into a counter with count 0, so one unreachable
     * cluster does not fail the whole batch. Such a zero cannot be told apart from a cluster that
     * really has no outlines.
     */
    private ClusterStatCounter getClusterOutlineHistory(ObClusterEntity cluster, OffsetDateTime startTime,
            OffsetDateTime endTime) {
        try {
            List<Outline> outlines = outlineService.getOutlineHistory(cluster, startTime, endTime, false);
            return ClusterStatCounter.builder()
                    .obClusterId(cluster.getObClusterId())
                    .clusterName(cluster.getName())
                    .count((long) outlines.size())
                    .build();

        } catch (Exception e) {
            return ClusterStatCounter.builder()
                    .obClusterId(cluster.getObClusterId())
                    .clusterName(cluster.getName())
                    .count(0L)
                    .build();
        }
    }

    /**
     * Each cluster's tenant session stats are summed into one entry; for example, tenants with 2
     * and 3 active sessions give activeSessionCount 5. Unlike the outline path, a cluster whose
     * fetch throws is logged and left out of the result, not reported as zero.
     */
    List<ClusterSessionStat> getClusterSessionStat(String currentUserName, List<ObClusterEntity> clusterEntities) {

        if (CollectionUtils.isEmpty(clusterEntities)) {
            return Collections.emptyList();
        }

        log.info("begin to get cluster session stat");
        List<ClusterSessionStat> result = Collections.synchronizedList(new ArrayList<>());
        String traceId = TraceUtils.getTraceId();
        forkJoinPool.submit(() -> {
            // User and trace id are applied inside each worker for the same reason as in the
            // outline path; the try is per cluster so one failure does not stop the stream.
            clusterEntities.parallelStream().forEach(c -> {
                try {
                    AuthUtils.asUser(currentUserName);
                    TraceUtils.trace(traceId);
                    log.info("begin to get tenant session stat of {}", c.getName());
                    List<TenantSessionStat> clusterSession = sessionStatService.getTenantSessionStat(c);
                    log.info("finish  fetching tenant session stat of {}", c.getName());
                    ClusterSessionStat stat = ClusterSessionStat.builder()
                            .clusterId(c.getId())
                            .activeSessionCount(clusterSession.stream().mapToLong(TenantSessionStat::getActiveSessionCount).sum())
                            .sessionCount(clusterSession.stream().mapToLong(TenantSessionStat::getSessionCount).sum())
                            .deadLockCount(clusterSession.stream().mapToLong(TenantSessionStat::getDeadLockCount).sum())
                            .build();
                    result.add(stat);
                } catch (Exception e) {
                    log.warn("Failed to get session info of :{}", c.getName(), e);
                }
            });
        }).join();

        log.info("finish fetching session stat");
        return result;

    }

    /**
     * Matches on equal obClusterId and a case-insensitive cluster name. findAny takes one entry if
     * several match, and a stat with no match keeps its transaction fields as built.
     */
    private void attachTransStat(List<ClusterStat> clusterStats,
            List<ClusterTransStat> transStats) {
        clusterStats.forEach(s -> {
            ClusterTransStat clusterTransStat = transStats.stream()
                    .filter(t -> t.getObClusterId().equals(s.getObClusterId())
                            && t.getClusterName().equalsIgnoreCase(s.getClusterName()))
                    .findAny()
                    .orElse(null);
            if (null != clusterTransStat) {
                s.setLongTransactionCount(clusterTransStat.getLongTransactionCount());
                s.setPendingTransactionCount(clusterTransStat.getPendingTransactionCount());
            }
        });

    }

    /**
     * Matches on the metadb clusterId, because getClusterSessionStat builds each
     * ClusterSessionStat from c.getId() rather than from the obClusterId and name pair.
     */
    private void attachSessionStat(List<ClusterStat> clusterStats, List<ClusterSessionStat> sessions) {
        clusterStats.forEach(s -> {
            ClusterSessionStat session = sessions.stream()
                    .filter(t -> t.getClusterId().equals(s.getClusterId())
                    )
                    .findAny()
                    .orElse(null);
            if (null != session) {
                s.setDeadLockCount(session.getDeadLockCount());
                s.setActiveSessionCount(session.getActiveSessionCount());
                s.setSessionCount(session.getSessionCount());
            }
        });

    }

    /**
     * Uses the same obClusterId and case-insensitive name match as attachTransStat. A stat with no
     * counter keeps its optimized count untouched.
     */
    private void attachOutlines(List<ClusterStat> clusterStats, List<ClusterStatCounter> outlines) {

        clusterStats.forEach(s -> {
            outlines.stream()
                    .filter(t -> t.getObClusterId().equals(s.getObClusterId())
                            && t.getClusterName().equalsIgnoreCase(s.getClusterName()))
                    .findAny().ifPresent(outline -> s.setOptimizedCount(outline.count));
        });

    }

    /**
     * The query window is endTime minus queryIntervalForSqlInHours hours; with 24, it is the day
     * before endTime. Each source is fetched once for all clusters and grouped by the
     * (obClusterId, clusterName) pair. Each cluster then looks up its own pair with an exact,
     * case-sensitive name, so a missing key yields null and a count of 0.
     */
    List<ClusterStat> getClusterSqlStat(List<ObClusterEntity> clusters, OffsetDateTime endTime) {
        if (CollectionUtils.isEmpty(clusters)) {
            return Collections.emptyList();
        }
        log.info("begin to get Cluster Sql Stat");
        OffsetDateTime startTime = endTime
                .minusHours(properties.getQueryIntervalForSqlInHours());

        // Starts as an empty map so a failed query leaves every cluster with zero slow SQL instead
        // of aborting the method.
        Map<Pair<Long, String>, List<TenantSlowSqlStatEntity>> slowSqlCounterMap = new HashMap<>();
        try {
            log.info("begin to get cluster slow Sql Stat");
            // merge slow sql counters from the statistics table and the sample table
            List<TenantSlowSqlStatEntity> tenantSlowSqlStatEntities = sampleDao.countGroupByTenantFromStatistics(
                    TimeUtils.toUs(startTime), TimeUtils.toUs(endTime));
            // Rows from both queries are concatenated, so one tenant can appear twice in a group;
            // mapToClusterStat sums them. This relies on the first call returning a list that
            // accepts addAll.
            tenantSlowSqlStatEntities.addAll(
                    sampleDao.countGroupByTenant(
                            TimeUtils.toUs(startTime), TimeUtils.toUs(endTime)));
            slowSqlCounterMap = tenantSlowSqlStatEntities
                    .stream().collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        } catch (Exception e) {
            log.warn("Fail to get slow sql counter", e);
        }

        Map<Pair<Long, String>, List<TenantAnomalySqlStatEntity>> anomalySqlCounterMap = new HashMap<>();
        try {
            log.info("begin to get cluster anomaly sql Stat");

            anomalySqlCounterMap = sqlDiagnosisDao
                    .countGroupByTenant(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime))
                    .stream().collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        } catch (Exception e) {
            log.warn("Fail to get anomaly sql counter", e);
        }

        Map<Pair<Long, String>, List<SqlEntity>> highRiskSqlCounterMap = new HashMap<>();
        Map<Pair<Long, String>, List<TenantNewSqlStatEntity>> newSqlCounterMap = new HashMap<>();
        // Outside the enterprise edition, the high risk and new SQL maps stay empty, so those
        // counts come out as 0 for every cluster.
        OcpEdition ocpEdition = ocpBuildInfo.getEdition();
        if (OcpEdition.ENTERPRISE.equals(ocpEdition)) {
            try {
                log.info("begin to get Cluster high risk Sql Stat");

                // A null cluster id and name make the query cover all clusters; the grouping
                // afterwards splits the rows per cluster.
                highRiskSqlCounterMap = queryHighRiskSql(null, null,
                        TimeUtils.toUs(startTime), TimeUtils.toUs(endTime))
                        .stream().collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
            } catch (Exception e) {
                log.warn("Fail to get anomaly sql counter", e);
            }

            // toDays truncates, so a 36-hour maximum range gives a compare interval of 1 day.
            long newSqlCompareInterval = properties.getNewSqlMaxQueryRange().toDays();
            try {
                log.info("begin to get cluster new sql Stat");
                newSqlCounterMap = newSqlAccess
                        .countGroupByTenant(buildNewSqlParam(startTime, endTime, null, null, newSqlCompareInterval,
                                properties.getQueryTimeout()))
                        .stream().collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
            } catch (Exception e) {
                log.warn("Fail to get anomaly sql counter", e);
            }

        }

        // Copied into locals that are never reassigned so the lambda below can capture them; the
        // try blocks above reassign the originals.
        Map<Pair<Long, String>, List<TenantSlowSqlStatEntity>> finalSlowSqlCounterMap = slowSqlCounterMap;
        Map<Pair<Long, String>, List<TenantAnomalySqlStatEntity>> finalAnomalySqlCounterMap = anomalySqlCounterMap;
        Map<Pair<Long, String>, List<TenantNewSqlStatEntity>> finalNewSqlCounterMap = newSqlCounterMap;
        Map<Pair<Long, String>, List<SqlEntity>> finalHighRiskSqlCounterMap = highRiskSqlCounterMap;

        log.info("finish fetching cluster sql stat");
        return clusters.stream()
                .map(c -> mapToClusterStat(
                        c,
                        finalSlowSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName())),
                        finalAnomalySqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName())),
                        finalNewSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName())),
                        finalHighRiskSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName())))
                ).collect(Collectors.toList());

    }

    /**
     * Audit and text results are concatenated, then distinct drops entries equal under
     * SqlEntity.equals, so a SQL found by both lists counts once. The caller's high risk count is
     * the size of this list.
     */
    private List<SqlEntity> queryHighRiskSql(Long obClusterId, String clusterName, Long startTime, Long endTime) {
        List<SqlEntity> result = new ArrayList<>();
        ClusterHighRiskSqlParam param =
                buildHighRiskSqlParam(obClusterId, clusterName, startTime, endTime, properties.getQueryTimeout());
        log.info("begin to list high risk sql audit");
        result.addAll(highRiskSqlAccess.listHighRiskSqlAudit(param));
        log.info("begin to list high risk sql text");
        result.addAll(highRiskSqlAccess.listHighRiskSqlText(param));
        log.info("finish fetching hish risk sql");
        return result.stream()
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * startTime and endTime are already microseconds and pass through unchanged. The collect times
     * are those values put through TimeUtils.atUtcStartOfDay and converted back with toUs. The
     * cast unboxes timeout, so a null query timeout would throw NullPointerException.
     */
    private ClusterHighRiskSqlParam buildHighRiskSqlParam(Long obClusterId,
            String clusterName, Long startTime,
            Long endTime, Integer timeout) {
        Long startCollectTime = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(startTime));
        Long endCollectTime = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(endTime));
        return ClusterHighRiskSqlParam.builder()
                .obClusterId(obClusterId)
                .clusterName(clusterName)
                .startTime(startTime)
                .endTime(endTime)
                .startCollectTime(startCollectTime)
                .endCollectTime(endCollectTime)
                .timeout((long) timeout)
                .build();
    }

    /**
     * The comparison window starts newSqlCompareInterval days before startTime. For example, a
     * startTime at 12:00 with an interval of 7 gives a compareStartTime at 12:00 seven days
     * earlier. Every time sent is in microseconds, and a null cluster id and name mean all
     * clusters.
     */
    private ClusterNewSqlParam buildNewSqlParam(OffsetDateTime startTime, OffsetDateTime endTime,
            Long obClusterId, String clusterName,
            Long newSqlCompareInterval, Integer timeout) {
        OffsetDateTime compareStartTimeOffsetTime = startTime.minusDays(newSqlCompareInterval);

        Long startCollectTime = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(startTime));
        Long endCollectTime = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(endTime));

        Long compareStartCollectTime = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(compareStartTimeOffsetTime));

        Long compareStartTime = TimeUtils.toUs(compareStartTimeOffsetTime);
        return ClusterNewSqlParam.builder()
                .startTime(TimeUtils.toUs(startTime))
                .endTime(TimeUtils.toUs(endTime))
                .endCollectTime(endCollectTime)
                .startCollectTime(startCollectTime)
                .compareStartTime(compareStartTime)
                .compareStartCollectTime(compareStartCollectTime)
                .clusterName(clusterName)
                .obClusterId(obClusterId)
                .timeout(timeout)
                .build();
    }

    /**
     * A null or empty list gives 0 for its field. Anomaly, slow and new counts are sums of the
     * per-tenant counters, while high risk is a row count because each SqlEntity is one SQL. For
     * example, slow rows with counts 4 and 6 give slowSqlCount 10.
     */
    ClusterStat mapToClusterStat(ObClusterEntity cluster,
            List<TenantSlowSqlStatEntity> tenantStatsOfSlowSql,
            List<TenantAnomalySqlStatEntity> tenantStatsOfAnomalySql,
            List<TenantNewSqlStatEntity> tenantStatsOfNewSql,
            List<SqlEntity> tenantStatsOfHighRiskSql) {
        ClusterStat.ClusterStatBuilder builder = ClusterStat.builder()
                .clusterId(cluster.getId())
                .obClusterId(cluster.getObClusterId())
                .obVersion(cluster.getObVersion())
                .clusterName(cluster.getName());

        if (CollectionUtils.isNotEmpty(tenantStatsOfAnomalySql)) {
            long sum = tenantStatsOfAnomalySql.stream().mapToLong(TenantStatCounter::getCount).sum();
            builder.anomalySqlCount(sum);
        } else {
            builder.anomalySqlCount(0L);
        }

        if (CollectionUtils.isNotEmpty(tenantStatsOfSlowSql)) {
            long sum = tenantStatsOfSlowSql.stream().mapToLong(TenantStatCounter::getCount).sum();
            builder.slowSqlCount(sum);
        } else {
            builder.slowSqlCount(0L);
        }

        if (CollectionUtils.isNotEmpty(tenantStatsOfNewSql)) {
            long sum = tenantStatsOfNewSql.stream().mapToLong(TenantStatCounter::getCount).sum();
            builder.newSqlCount(sum);
        } else {
            builder.newSqlCount(0L);
        }
        if (CollectionUtils.isNotEmpty(tenantStatsOfHighRiskSql)) {
            long sum = tenantStatsOfHighRiskSql.size();
            builder.highRiskSqlCount(sum);
        } else {
            builder.highRiskSqlCount(0L);
        }

        return builder.build();
    }

    /**
     * nullSafeGetCluster is checked by require, which raises OB_CLUSTER_ID_NOT_FOUND with the
     * given id when no cluster is found.
     */
    @Override
    public List<TenantSqlStat> getTenantSqlStat(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        ExceptionUtils.require(cluster != null, ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, clusterId);

        return getTenantSqlStat(cluster, startTime, endTime);
    }

    /**
     * All four queries are limited to this cluster's obClusterId and name and grouped by
     * obTenantId. Unlike the cluster-level path, new and high risk SQL are queried whatever the
     * edition. Each query sits in its own try, so a failed one only zeroes its own counts.
     */
    List<TenantSqlStat> getTenantSqlStat(ObClusterEntity cluster, OffsetDateTime startTime, OffsetDateTime endTime) {

        ExceptionUtils.require(cluster != null, ErrorCodes.OB_CLUSTER_ID_NOT_FOUND, cluster.getId());

        Long obClusterId = cluster.getObClusterId();
        String name = cluster.getName();

        Map<Long, List<TenantSlowSqlStatEntity>> slowSqlCounterMap = new HashMap<>();
        try {
            // merge slow sql counters from the statistics table and the sample table
            List<TenantSlowSqlStatEntity> tenantSlowSqlStatEntities = sampleDao.
                    countGroupByTenantFromStatistics(
                            TimeUtils.toUs(startTime),
                            TimeUtils.toUs(endTime),
                            obClusterId,
                            name
                    );
            // As at cluster level, the statistics and sample rows are concatenated before
            // grouping, so one tenant's counts from both are summed later.
            tenantSlowSqlStatEntities.addAll(
                    sampleDao.countGroupByTenant(
                            TimeUtils.toUs(startTime), TimeUtils.toUs(endTime), obClusterId, name));
            slowSqlCounterMap =
                    tenantSlowSqlStatEntities.stream()
                            .collect(Collectors.groupingBy(TenantStatCounter::getObTenantId));
        } catch (Exception e) {
            log.warn("Failed to count group by tenant", e);
        }

        Map<Long, List<TenantAnomalySqlStatEntity>> anomalySqlCounterMap = new HashMap<>();
        try {
            anomalySqlCounterMap = sqlDiagnosisDao
                    .countGroupByTenant(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime), obClusterId, name)
                    .stream()
                    .collect(Collectors.groupingBy(TenantStatCounter::getObTenantId));
        } catch (Exception e) {
            log.warn("Failed to count group by tenant", e);
        }

        // Derived the same way as in getClusterSqlStat, with days truncated from the configured
        // duration.
        long newSqlCompareInterval = properties.getNewSqlMaxQueryRange().toDays();
        Map<Long, List<TenantNewSqlStatEntity>> newSqlCounterMap = new HashMap<>();
        try {
            newSqlCounterMap = newSqlAccess.countGroupByTenant(
                    buildNewSqlParam(startTime, endTime, cluster.getObClusterId(), cluster.getName(),
                            newSqlCompareInterval, properties.getQueryTimeout())
            ).stream()
                    .collect(Collectors.groupingBy(TenantStatCounter::getObTenantId));
        } catch (Exception e) {
            log.warn("Failed to count group by tenant", e);
        }

        Map<Long, List<SqlEntity>> highRiskSqlCounterMap = new HashMap<>();
        try {
            highRiskSqlCounterMap = queryHighRiskSql(
                    obClusterId,
                    cluster.getName(),
                    TimeUtils.toUs(startTime),
                    TimeUtils.toUs(endTime))
                    .stream()
                    .collect(Collectors.groupingBy(SqlEntity::getObTenantId));
        } catch (Exception e) {
            log.warn("Failed to count group by tenant", e);
        }

        Map<Long, List<TenantSlowSqlStatEntity>> finalSlowSqlCounterMap = slowSqlCounterMap;
        Map<Long, List<TenantAnomalySqlStatEntity>> finalAnomalySqlCounterMap = anomalySqlCounterMap;
        Map<Long, List<TenantNewSqlStatEntity>> finalNewSqlCounterMap = newSqlCounterMap;
        Map<Long, List<SqlEntity>> finalHighRiskSqlCounterMap = highRiskSqlCounterMap;

        // Only tenants of this cluster that the user may read under TENANT:READ are returned, in
        // the order the filter gives. Readable tenants with no rows still appear with zero counts,
        // and counts for other tenants are dropped.
        List<ObTenantEntity> tenantEntities = resourceFilterHelper.getAccessibleResources(
                "TENANT:READ", cluster.getTenants(), ObTenantEntity::getId);

        return tenantEntities
                .stream()
                .map(t -> mapToTenantStat(
                        t,
                        finalSlowSqlCounterMap.get(t.getObTenantId()),
                        finalAnomalySqlCounterMap.get(t.getObTenantId()),
                        finalNewSqlCounterMap.get(t.getObTenantId()),
                        finalHighRiskSqlCounterMap.get(t.getObTenantId()))
                ).collect(Collectors.toList());
    }

    /**
     * Mirrors mapToClusterStat for one tenant: null or empty lists give 0, counters are summed,
     * and high risk is the number of SQL entries. For example, anomaly rows of 1 and 2 give
     * anomalySqlCount 3.
     */
    private TenantSqlStat mapToTenantStat(ObTenantEntity tenant,
            List<TenantSlowSqlStatEntity> tenantStatsOfSlowSql,
            List<TenantAnomalySqlStatEntity> tenantStatsOfAnomalySql,
            List<TenantNewSqlStatEntity> tenantStatsOfNewSql,
            List<SqlEntity> tenantStatsOfHighRiskSql) {
        TenantSqlStat.TenantSqlStatBuilder builder = TenantSqlStat.builder()
                .tenantId(tenant.getId())
                .tenantName(tenant.getName());
        if (CollectionUtils.isNotEmpty(tenantStatsOfAnomalySql)) {
            builder.anomalySqlCount(tenantStatsOfAnomalySql.stream().mapToLong(TenantStatCounter::getCount).sum());
        } else {
            builder.anomalySqlCount(0L);
        }
        if (CollectionUtils.isNotEmpty(tenantStatsOfSlowSql)) {
            builder.slowSqlCount(tenantStatsOfSlowSql.stream().mapToLong(TenantStatCounter::getCount).sum());
        } else {
            builder.slowSqlCount(0L);
        }
        if (CollectionUtils.isNotEmpty(tenantStatsOfNewSql)) {
            builder.newSqlCount(tenantStatsOfNewSql.stream().mapToLong(TenantStatCounter::getCount).sum());
        } else {
            builder.newSqlCount(0L);
        }
        if (CollectionUtils.isNotEmpty(tenantStatsOfHighRiskSql)) {
            builder.highRiskSqlCount((long) tenantStatsOfHighRiskSql.size());
        } else {
            builder.highRiskSqlCount(0L);
        }

        return builder.build();
    }

}
