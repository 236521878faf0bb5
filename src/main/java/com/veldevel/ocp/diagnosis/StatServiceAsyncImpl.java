/*
 * Builds per-cluster dashboard statistics for the clusters the current user may read: slow,
 * anomaly, high-risk and new SQL counts, plus transaction, session and outline counts. Each public
 * method takes the cluster list from a ten-second single-entry cache, filters it by "CLUSTER:READ"
 * access, fetches counters from the data-access or service beans, and maps each cluster to a stat
 * model by matching on obClusterId and name, or on cluster id for sessions. Session and outline
 * statistics fan out per cluster on a ForkJoinPool created in init and shut down in clear, and
 * each worker is first given the caller's user name and trace id. A failing SQL source is logged
 * and treated as an empty map, so the other sources still produce results.
 */
package com.veldevel.ocp.diagnosis;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.trace.TraceUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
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
import com.veldevel.ocp.diagnosis.model.ClusterStatClusterInfoStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatNewSqlStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatOutlineStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatSessionStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatSqlStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatTransactionStat;
import com.veldevel.ocp.diagnosis.model.TenantSessionStat;
import com.veldevel.ocp.diagnosis.monitordb.param.ClusterHighRiskSqlParam;
import com.veldevel.ocp.diagnosis.monitordb.param.ClusterNewSqlParam;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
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
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * The bean is created only when ocp.diag.stats.enabled resolves to true, ignoring case; the
 * placeholder is quoted so SpEL compares it as a string, and any other value leaves the service
 * out of the context.
 */
@ConditionalOnExpression(value = "'${ocp.diag.stats.enabled}'.equalsIgnoreCase('true')")
@Service
@Slf4j
public class StatServiceAsyncImpl implements StatServiceAsync {

    @Autowired
    private DiagnosisDataAccess sqlDiagnosisDao;
    @Autowired
    private SampleDataAccess sampleDao;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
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
    private ResourceFilterHelper resourceFilterHelper;
    @Autowired
    private ThreadPoolManager threadPoolManager;

    /**
     * Assigned in init and used only by the session and outline fan-out; it stays null until the
     * PostConstruct step has run.
     */
    private ForkJoinPool forkJoinPool;

    /**
     * Holds the unfiltered cluster list under the single key CACHE; access filtering happens after
     * each read, so one cached list serves every user.
     */
    Cache<String, List<ObClusterEntity>> allClusterStatCache;

    /**
     * The only key ever used with allClusterStatCache; get and put must use the same value for the
     * cache to hit.
     */
    private final String CACHE = "CACHE";

    @PostConstruct
    public void init() {
        // The pool name must match the one passed to shutdown in clear, or the pool is not
        // released when the bean is destroyed.
        forkJoinPool = threadPoolManager.newForkJoinPool("diag-stat-async-fork-join",
                diagProperties.getDiagStatsAsyncParallelism());
        // One entry is enough because only the CACHE key is stored; it expires ten seconds after
        // being written, so cluster changes appear within about ten seconds.
        allClusterStatCache = Caffeine.newBuilder()
            .expireAfterWrite(10, TimeUnit.SECONDS)
            .maximumSize(1)
            .build();
    }

    @PreDestroy
    public void clear() {
        threadPoolManager.shutdown("diag-stat-async-fork-join");
    }

    /**
     * Returns the cached cluster list, or loads it from the DAO and caches it on a miss; two
     * callers arriving together after expiry may both load, and the later put replaces the earlier
     * entry.
     */
    private List<ObClusterEntity> getAllClusterStatFromCache() {
        List<ObClusterEntity> obClusterList = allClusterStatCache.getIfPresent(CACHE);
        // An empty cached list is treated like a miss, so when there are no clusters the DAO is
        // queried on every call rather than once per ten seconds.
        if (CollectionUtils.isEmpty(obClusterList)) {
            obClusterList = getAllClusterStatWithoutFilterAuthorized();
            allClusterStatCache.put(CACHE, obClusterList);
        }
        return obClusterList;
    }

    /**
     * Turns a null or empty DAO result into a new empty list, so callers can stream over it
     * without a null check.
     */
    private List<ObClusterEntity> getAllClusterStatWithoutFilterAuthorized() {
        List<ObClusterEntity> clusters = clusterDaoManager.allCluster();
        if (CollectionUtils.isEmpty(clusters)) {
            return new ArrayList<>();
        }
        return clusters;
    }

    @Override
    public List<ClusterStatClusterInfoStat> getAllClusterStatClusterInfo(OffsetDateTime endTime) {
        List<ObClusterEntity> clusters = getAllClusterStatFromCache();
        // Filtering after the cache read keeps the shared entry complete while each caller sees
        // only the clusters it may read.
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);
        // The endTime argument is written into queryStartTime on every row, as it is in the other
        // endTime-based methods.
        return clusters.stream()
            .map(cluster -> ClusterStatClusterInfoStat.builder().clusterId(cluster.getId())
                .obClusterId(cluster.getObClusterId()).obVersion(cluster.getObVersion()).clusterName(cluster.getName())
                .queryStartTime(endTime).build())
            .collect(Collectors.toList());
    }

    @Override
    public List<ClusterStatSqlStat> getAllClusterStatSqlWithOutNew(OffsetDateTime endTime) {
        List<ObClusterEntity> clusters = getAllClusterStatFromCache();
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);
        log.info("begin to get Cluster Sql Stat");
        // The window ends at endTime and reaches back the configured number of hours; with endTime
        // 10:00 and an interval of 6, startTime is 04:00. All three SQL sources use this window,
        // converted to microseconds.
        OffsetDateTime startTime = endTime.minusHours(properties.getQueryIntervalForSqlInHours());
        Map<Pair<Long, String>, List<TenantSlowSqlStatEntity>> slowSqlCounterMap = new HashMap<>();
        try {
            log.info("begin to get cluster slow Sql Stat");
            // Slow SQL counts come from two sources, the statistics query and the sample query,
            // and are concatenated; the addAll needs the first returned list to be mutable.
            List<TenantSlowSqlStatEntity> tenantSlowSqlStatEntities =  sampleDao
                .countGroupByTenantFromStatistics(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime));
            tenantSlowSqlStatEntities.addAll(sampleDao
                    .countGroupByTenant(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime)));
            // Rows are grouped under a pair of obClusterId and cluster name, which is the key the
            // final mapping rebuilds from each cluster entity; rows for the same cluster from
            // either source land in one list.
            slowSqlCounterMap = tenantSlowSqlStatEntities.stream()
                .collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        } catch (Exception e) {
            // If either slow-SQL query throws, whatever was fetched is dropped and the map stays
            // empty, so every cluster reports slowSqlCount 0 instead of the whole call failing.
            log.warn("Fail to get slow sql counter", e);
        }

        Map<Pair<Long, String>, List<TenantAnomalySqlStatEntity>> anomalySqlCounterMap = new HashMap<>();
        try {
            log.info("begin to get cluster anomaly sql Stat");
            // Same grouping as the slow-SQL counts; a failure leaves the map empty and every
            // cluster's anomalySqlCount becomes 0.
            anomalySqlCounterMap  = sqlDiagnosisDao
                    .countGroupByTenant(TimeUtils.toUs(startTime), TimeUtils.toUs(endTime))
                    .stream().collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        } catch (Exception e) {
            log.warn("Fail to get anomaly sql counter", e);
        }

        Map<Pair<Long, String>, List<SqlEntity>> highRiskSqlCounterMap = new HashMap<>();
        try {
            log.info("begin to get Cluster high risk Sql Stat");
            // Passing null cluster id and name asks for high-risk SQL across all clusters in one
            // query, which is then grouped per cluster like the other sources.
            highRiskSqlCounterMap = queryHighRiskSql(null, null, TimeUtils.toUs(startTime), TimeUtils.toUs(endTime))
                .stream().collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        } catch (Exception e) {
            log.warn("Fail to get anomaly sql counter", e);
        }
        // Effectively final copies are needed because the lambdas below can only capture locals
        // that are never reassigned, and the originals are reassigned inside the try blocks.
        Map<Pair<Long, String>, List<TenantSlowSqlStatEntity>> finalSlowSqlCounterMap = slowSqlCounterMap;
        Map<Pair<Long, String>, List<TenantAnomalySqlStatEntity>> finalAnomalySqlCounterMap = anomalySqlCounterMap;
        Map<Pair<Long, String>, List<SqlEntity>> finalHighRiskSqlCounterMap = highRiskSqlCounterMap;
        log.info("finish fetching cluster sql stat");
        // A cluster with no rows in a source gets null from Map.get, which
        // mapToClusterStatWithOutNew turns into a count of 0.
        return clusters.stream()
            .map(c -> mapToClusterStatWithOutNew(c,
                finalSlowSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName())),
                finalAnomalySqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName())),
                finalHighRiskSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName()))))
            .peek(c -> c.setQueryStartTime(endTime))
            .collect(Collectors.toList());
    }

    /**
     * Combines the audit-based and text-based high-risk lists and removes entries that are equal
     * under SqlEntity.equals, so a statement returned by both queries is counted once. A failure
     * in either query propagates to the caller.
     */
    private List<SqlEntity> queryHighRiskSql(Long obClusterId, String clusterName, Long startTime, Long endTime) {
        List<SqlEntity> result = new ArrayList<>();
        // The configured query timeout must be non-null, because buildHighRiskSqlParam unboxes it
        // with longValue.
        ClusterHighRiskSqlParam param = buildHighRiskSqlParam(obClusterId, clusterName, startTime, endTime, properties.getQueryTimeout());
        log.info("begin to list high risk sql audit");
        result.addAll(highRiskSqlAccess.listHighRiskSqlAudit(param));
        log.info("begin to list high risk sql text");
        result.addAll(highRiskSqlAccess.listHighRiskSqlText(param));
        log.info("finish fetching high risk sql");
        return result.stream().distinct().collect(Collectors.toList());
    }

    private ClusterHighRiskSqlParam buildHighRiskSqlParam(Long obClusterId,
                                                          String clusterName, Long startTime, Long endTime, Integer timeout) {
        // Besides the exact microsecond bounds, the parameter carries collect-time bounds derived
        // by passing each bound through TimeUtils.atUtcStartOfDay and converting the result back
        // to microseconds.
        Long startCollectTime = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(startTime));
        Long endCollectTime = TimeUtils.toUs(TimeUtils.atUtcStartOfDay(endTime));
        return ClusterHighRiskSqlParam.builder()
            .obClusterId(obClusterId)
            .clusterName(clusterName)
            .startTime(startTime)
            .endTime(endTime)
            .startCollectTime(startCollectTime)
            .endCollectTime(endCollectTime)
            .timeout(timeout.longValue())
            .build();
    }

    /**
     * Builds one cluster's SQL row; each count defaults to 0 when its list is null or empty. Slow
     * and anomaly counts sum the per-tenant counters, so tenants with counts 3 and 5 give 8.
     */
    ClusterStatSqlStat mapToClusterStatWithOutNew(ObClusterEntity cluster,
                                                  List<TenantSlowSqlStatEntity> tenantStatsOfSlowSql,
                                                  List<TenantAnomalySqlStatEntity> tenantStatsOfAnomalySql,
                                                  List<SqlEntity> tenantStatsOfHighRiskSql) {

        ClusterStatSqlStat.ClusterStatSqlStatBuilder<?, ?> builder = ClusterStatSqlStat.builder()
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
        if (CollectionUtils.isNotEmpty(tenantStatsOfHighRiskSql)) {
            // High-risk SQL has no per-row counter, so the count is the number of entries left
            // after the de-duplication in queryHighRiskSql.
            long sum = tenantStatsOfHighRiskSql.size();
            builder.highRiskSqlCount(sum);
        } else {
            builder.highRiskSqlCount(0L);
        }
        return builder.build();

    }

    /**
     * Counts new SQL per cluster over the same hour window as the other SQL stats, comparing it
     * against an earlier range given in whole days.
     */
    @Override
    public List<ClusterStatNewSqlStat> getAllClusterStatSqlNewOnly(OffsetDateTime endTime) {
        List<ObClusterEntity> clusters = getAllClusterStatFromCache();
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);

        OffsetDateTime startTime = endTime.minusHours(properties.getQueryIntervalForSqlInHours());
        long newSqlCompareInterval = properties.getNewSqlMaxQueryRange().toDays();

        Map<Pair<Long, String>, List<TenantNewSqlStatEntity>> newSqlCounterMap = new HashMap<>();
        try {
            log.info("begin to get cluster new sql Stat");
            // The query covers all clusters, because cluster id and name are null, and the result
            // is grouped by obClusterId and name like the other SQL sources.
            newSqlCounterMap = newSqlAccess.countGroupByTenant(buildNewSqlParam(startTime, endTime, null, null,
                newSqlCompareInterval, properties.getQueryTimeout()))
                .stream().collect(Collectors.groupingBy(s -> Pair.of(s.getObClusterId(), s.getClusterName())));
        } catch (Exception e) {
            // A failure leaves the map empty, so every cluster then reports newSqlCount 0.
            log.warn("Fail to get anomaly sql counter", e);
        }
        Map<Pair<Long, String>, List<TenantNewSqlStatEntity>> finalNewSqlCounterMap = newSqlCounterMap;
        log.info("finish fetching cluster sql stat");
        return clusters.stream()
            .map(c -> mapToClusterStatNewOnly(c,
                finalNewSqlCounterMap.get(Pair.of(c.getObClusterId(), c.getName()))))
            .peek(c -> c.setQueryStartTime(endTime))
            .collect(Collectors.toList());


    }
    /**
     * The compare window starts newSqlCompareInterval days before startTime; with startTime 04:00
     * on day D and an interval of 7, compareStartTime is 04:00 on day D minus 7. Every bound is
     * sent in microseconds, with collect-time variants derived through TimeUtils.atUtcStartOfDay.
     */
    private ClusterNewSqlParam buildNewSqlParam(OffsetDateTime startTime, OffsetDateTime endTime,
                                                Long obClusterId, String clusterName, Long newSqlCompareInterval, Integer timeout) {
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
     * Sums the per-tenant new SQL counters of one cluster, for example 2 and 4 giving 6, and uses
     * 0 when the list is null or empty.
     */
    ClusterStatNewSqlStat mapToClusterStatNewOnly(ObClusterEntity cluster,
                                                  List<TenantNewSqlStatEntity> tenantStatsOfNewSql) {
        ClusterStatNewSqlStat.ClusterStatNewSqlStatBuilder<?, ?> builder = ClusterStatNewSqlStat.builder()
            .clusterId(cluster.getId())
            .obClusterId(cluster.getObClusterId())
            .obVersion(cluster.getObVersion())
            .clusterName(cluster.getName());

        if (CollectionUtils.isNotEmpty(tenantStatsOfNewSql)) {
            long sum = tenantStatsOfNewSql.stream().mapToLong(TenantStatCounter::getCount).sum();
            builder.newSqlCount(sum);
        } else {
            builder.newSqlCount(0L);
        }
        return builder.build();

    }


    @Override
    public List<ClusterStatTransactionStat> getAllClusterStatTransaction() {
        // Unlike the SQL methods, transaction rows carry no queryStartTime and take no time
        // window.
        List<ObClusterEntity> clusters = getAllClusterStatFromCache();
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);

        // Returning early avoids calling the transaction service with an empty cluster list.
        if (CollectionUtils.isEmpty(clusters)) {
            return Collections.emptyList();
        }
        List<ClusterTransStat> trans = transactionDiagService.getClusterTransStat(clusters);
        return convertTrans2Cluster(clusters, trans);
    }

    /**
     * Matches each transaction stat to its cluster by equal obClusterId and cluster name ignoring
     * case; findAny picks any one of several matches, and a cluster with no match keeps only its
     * identity fields.
     */
    private List<ClusterStatTransactionStat> convertTrans2Cluster(List<ObClusterEntity> entities,
                                                                  List<ClusterTransStat> transStats) {
        return entities.stream().map(
            entity -> {
                ClusterStatTransactionStat.ClusterStatTransactionStatBuilder<?, ?> statTransBuilder =
                    ClusterStatTransactionStat.builder().clusterId(entity.getId()).obClusterId(entity.getObClusterId())
                        .obVersion(entity.getObVersion()).clusterName(entity.getName());
                transStats.stream().filter(t ->
                        t.getObClusterId().equals(entity.getObClusterId())
                            && t.getClusterName().equalsIgnoreCase(entity.getName())).findAny()
                    .ifPresent(clusterTransStat -> statTransBuilder
                        .longTransactionCount(clusterTransStat.getLongTransactionCount())
                        .pendingTransactionCount(clusterTransStat.getPendingTransactionCount()));
                return statTransBuilder.build();
            }).collect(Collectors.toList());
    }

    @Override
    public List<ClusterStatSessionStat> getAllClusterStatSession() {
        List<ObClusterEntity> clusters = getAllClusterStatFromCache();
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);

        // The user name is read on the calling thread so the pool's workers can be given the same
        // user before they call the session service.
        String currentUserName = authenticationFacade.currentUserName();
        List<ClusterSessionStat> sessions = getClusterSessionStat(currentUserName,
            clusters);
        return convertSession2Cluster(clusters, sessions);
    }

    /**
     * Submitting to the dedicated pool makes the parallel stream run on that pool's workers, and
     * join blocks until every cluster is done. The list is synchronized because workers add to it
     * at once, and its order need not follow the input order.
     */
    List<ClusterSessionStat> getClusterSessionStat(String currentUserName, List<ObClusterEntity> clusterEntities) {
        log.info("begin to get cluster session stat");
        List<ClusterSessionStat> result = Collections.synchronizedList(new ArrayList<>());
        String traceId = TraceUtils.getTraceId();
        forkJoinPool.submit(() -> {
            clusterEntities.parallelStream().forEach(c -> {
                try {
                    // worker threads need the caller's user and trace id
                    AuthUtils.asUser(currentUserName);
                    TraceUtils.trace(traceId);
                    log.info("begin to get tenant session stat of {}", c.getName());
                    // A cluster whose call throws is logged and left out of the result, so
                    // convertSession2Cluster leaves its session counts unset.
                    List<TenantSessionStat> clusterSession = sessionStatService.getTenantSessionStat(c.getId());
                    log.info("finish  fetching tenant session stat of {}", c.getName());
                    // Sums each counter over the cluster's tenants; tenants with 2 and 3 active
                    // sessions give activeSessionCount 5.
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

    private List<ClusterStatSessionStat> convertSession2Cluster(List<ObClusterEntity> entities,
                                                                List<ClusterSessionStat> sessions) {
        return entities.stream().map(entity -> {
            ClusterStatSessionStat.ClusterStatSessionStatBuilder<?, ?> statSessionBuilder =
                ClusterStatSessionStat.builder().clusterId(entity.getId()).obClusterId(entity.getObClusterId())
                    .obVersion(entity.getObVersion()).clusterName(entity.getName());
            // Sessions are matched on the internal cluster id, unlike transactions and outlines,
            // which match on obClusterId and name.
            sessions.stream().filter(t -> t.getClusterId().equals(entity.getId())).findAny()
                .ifPresent(clusterSessionStat -> statSessionBuilder
                    .activeSessionCount(clusterSessionStat.getActiveSessionCount()).sessionCount(clusterSessionStat.getSessionCount())
                    .deadLockCount(clusterSessionStat.getDeadLockCount()));
            return statSessionBuilder.build();
        }).collect(Collectors.toList());
    }

    @Override
    public List<ClusterStatOutlineStat> getAllClusterStatOutLine(OffsetDateTime endTime) {
        List<ObClusterEntity> clusters = getAllClusterStatFromCache();
        clusters = resourceFilterHelper.getAccessibleResources("CLUSTER:READ", clusters, ObClusterEntity::getId);
        String currentUserName = authenticationFacade.currentUserName();
        // As with sessions, the user name is read here so the workers in getClusterOutlineHistory
        // can act as the same user.
        List<ClusterStatCounter> outlines = getClusterOutlineHistory(currentUserName, clusters, endTime);
        return convertOutline2Cluster(clusters, outlines, endTime);
    }

    List<ClusterStatCounter> getClusterOutlineHistory(String currentUserName,
                                                      List<ObClusterEntity> clusters, OffsetDateTime endTime) {
        log.info("begin to get outline history");
        // The outline window ends at endTime and reaches back the configured number of days.
        OffsetDateTime startTime = endTime.minusDays(properties.getQueryIntervalForOptimizedInDays());
        List<ClusterStatCounter> outlines = Collections.synchronizedList(new ArrayList<>());
        String traceId = TraceUtils.getTraceId();
        // This loop has no try block; it relies on the private overload catching every exception,
        // so each cluster adds exactly one counter.
        forkJoinPool.submit(() -> clusters.parallelStream().forEach(c -> {
            AuthUtils.asUser(currentUserName);
            TraceUtils.trace(traceId);
            outlines.add(getClusterOutlineHistory(c, startTime, endTime));
        })).join();
        log.info("finish fetching outline history");
        return outlines;
    }

    /**
     * Counts one cluster's outline history in the window; any exception yields a count of 0, so
     * failed clusters report 0 optimized outlines instead of an unset value.
     */
    private ClusterStatCounter getClusterOutlineHistory(ObClusterEntity cluster, OffsetDateTime startTime,
                                                        OffsetDateTime endTime) {
        try {
            List<Outline> outlines = outlineService.getOutlineHistory(cluster, startTime, endTime, false);
            return ClusterStatCounter.builder()
                .obClusterId(cluster.getObClusterId())
                .clusterName(cluster.getName())
                .count((long)outlines.size())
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
     * Matches each outline counter to its cluster by equal obClusterId and name ignoring case, and
     * sets queryStartTime to endTime; a cluster with no match keeps optimizedCount unset.
     */
    private List<ClusterStatOutlineStat> convertOutline2Cluster(List<ObClusterEntity> entities,
                                                                List<ClusterStatCounter> outlines,
                                                                OffsetDateTime endTime) {
        return entities.stream().map(entity -> {
            ClusterStatOutlineStat.ClusterStatOutlineStatBuilder<?, ?> statOutlineBuilder =
                ClusterStatOutlineStat.builder().clusterId(entity.getId()).obClusterId(entity.getObClusterId())
                    .obVersion(entity.getObVersion()).clusterName(entity.getName()).queryStartTime(endTime);
            outlines.stream().filter(t -> t.getObClusterId().equals(entity.getObClusterId()) && t.getClusterName().equalsIgnoreCase(entity.getName())).findAny()
                .ifPresent(outline -> statOutlineBuilder
                    .optimizedCount(outline.getCount()));
            return statOutlineBuilder.build();
        }).collect(Collectors.toList());
    }
}
