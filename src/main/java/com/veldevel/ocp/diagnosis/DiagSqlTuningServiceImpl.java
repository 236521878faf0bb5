/*
 * Collects index-creation advice for the heaviest SQL, either for one tenant or across a cluster's
 * non-sys tenants. Top SQL summaries come from the audit stat service, and each tenant gets a stat
 * context. The index advisor then runs on each candidate inside this service's own fork-join pool,
 * with the caller's locale and trace id copied onto the worker threads. init must run before
 * either entry point, because both submit work to the pool it creates.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.common.trace.TraceUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.diagnosis.model.SqlTuningAdvice;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.SqlStatContextService;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.diag.internal.advisor.IndexCreationAdvisor;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;
import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;
import com.veldevel.ocp.perf.sql.tuning.model.IndexCreationAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class DiagSqlTuningServiceImpl implements DiagSqlTuningService {

    @Autowired
    private SqlAuditRawStatService statService;

    @Autowired
    private IndexCreationAdvisor indexCreationAdvisor;

    @Autowired
    private SqlStatContextService contextService;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private ThreadPoolManager threadPoolManager;

    /**
     * Created in init and shut down in clean under the same name. Parallel streams started inside
     * a task submitted to this pool run on it rather than on the common pool.
     */
    private ForkJoinPool forkJoinPool;

    @PostConstruct
    public void init() {
        forkJoinPool = threadPoolManager.newForkJoinPool("diag-sql-tuning-fork-join", 8);
    }

    @PreDestroy
    public void clean() {
        threadPoolManager.shutdown("diag-sql-tuning-fork-join");
    }

    @Override
    public List<SqlTuningAdvice> getSqlTuningAdvicesForCluster(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, Integer limit) {
        List<ObTenantEntity> allTenants =
                clusterDaoManager.nullSafeGetCluster(clusterId).getTenants().stream().filter(t -> !"sys".equals(t.getName()))
                        .collect(Collectors.toList());
        log.info("begin to get top SQL of all tenants of cluster:{}", clusterId);
        List<SqlAuditStatSummary> topSql = Collections.synchronizedList(new ArrayList<>());
        // With more than two tenants, the per-tenant topSql queries run in parallel on the pool;
        // otherwise they run one after another on the calling thread. topSql is synchronized
        // because parallel tasks call addAll on it at the same time.
        if (allTenants.size() > 2) {
            forkJoinPool.submit(() ->
                    allTenants.parallelStream().filter(t -> !"sys".equalsIgnoreCase(t.getName()))
                            .forEach(t -> topSql.addAll(statService.topSql(buildQueryTopSqlParam(clusterId, startTime, endTime, limit, t)))))
                    .join();
        } else {
            allTenants.stream().filter(t -> !"sys".equalsIgnoreCase(t.getName())).forEach(t -> topSql.addAll(
                    statService.topSql(buildQueryTopSqlParam(clusterId, startTime, endTime, limit, t))));
        }
        // Keeps only the ten summaries with the largest sum elapsed time across all tenants,
        // whatever limit was, then groups them by tenant. For example, limit 10 with three tenants
        // ranks up to 30 summaries and keeps 10.
        Map<Long, List<SqlAuditStatSummary>> map = topSql.stream()
                .sorted((o1, o2) -> Double.compare(o2.getSumElapsedTime(), o1.getSumElapsedTime())).limit(10)
                .collect(Collectors.groupingBy(SqlAuditStatSummary::getTenantId));
        // One context is fetched for each tenant that still has SQL in the top ten. Grouping by
        // tenant id lets the advice step look up that tenant's single context with get(0).
        Map<Long, List<SqlStatDataContext>> contextMap =
                map.keySet().stream().map(tenantId -> contextService.getContext(clusterId, tenantId, null))
                        .collect(Collectors.groupingBy(SqlStatDataContext::getTenantId));

        // Flattening the grouped map drops the elapsed-time ranking.
        List<SqlAuditStatSummary> top10Sql = map.values().stream().flatMap(List::stream).collect(Collectors.toList());
        List<SqlTuningAdvice> res = Collections.synchronizedList(new ArrayList<>());
        log.info("Begin to get SQL advices of top sql:{}", top10Sql);
        // Locale and trace id are captured from the request thread and set again on each worker.
        // The i18n lookups in mapToSqlTuningAdvice run on those workers.
        Locale locale = LocaleContextHolder.getLocale();
        String traceId = TraceUtils.getTraceId();
        forkJoinPool.submit(() -> {
            top10Sql.parallelStream().forEach(sql -> {
                LocaleContextHolder.setLocale(locale);
                TraceUtils.trace(traceId);
                // needTuning screens each summary, and advise runs only for those that pass. join
                // blocks until every candidate is finished and rethrows an exception raised in any
                // task. Because tasks finish in any order, the order of res isn't fixed.
                if (indexCreationAdvisor.needTuning(sql, sql.getSqlInfo())) {
                    res.add(mapToSqlTuningAdvice(contextMap.get(sql.getTenantId()).get(0), sql.getSqlInfo(),
                            indexCreationAdvisor.advise(contextMap.get(sql.getTenantId()).get(0), sql.getSqlInfo())));
                }
            });
        }).join();

        // Drops entries for which the advisor found no index to create.
        return res.stream().filter(a -> CollectionUtils.isNotEmpty(a.getIndexCreationAdvices()))
                .collect(Collectors.toList());
    }

    /**
     * A null limit becomes 10 per tenant, and inner is false on every query.
     */
    private QueryTopSqlParam buildQueryTopSqlParam(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
            Integer limit, ObTenantEntity tenantEntity) {
        return QueryTopSqlParam.builder().clusterId(clusterId).startTime(startTime).endTime(endTime)
                .limit(limit == null ? 10L : limit.longValue()).inner(false).tenantId(tenantEntity.getId()).build();
    }

    @Override
    public List<SqlTuningAdvice> getSqlTuningAdvicesForTenant(Long clusterId, Long tenantId,
            OffsetDateTime startTime, OffsetDateTime endTime, Integer limit) {
        QueryTopSqlParam param = QueryTopSqlParam.builder().clusterId(clusterId).tenantId(tenantId)
                .startTime(startTime).endTime(endTime).limit(limit == null ? 10L : limit.longValue()).inner(false).build();
        log.info("begin to get SQL advices of cluster:{}, tenant:{}", clusterId, tenantId);
        // Unlike the cluster path, every summary returned for the given limit (10 when null) is
        // checked, with no further ranking or cut to ten.
        List<SqlAuditStatSummary> top10Sql = statService.topSql(param);
        // A single context serves every candidate because they all belong to one tenant.
        SqlStatDataContext context = contextService.getContext(param.clusterId, param.tenantId, null);
        List<SqlTuningAdvice> res = Collections.synchronizedList(new ArrayList<>());
        log.info("begin to get SQL advices of top 10 sql:{}", top10Sql);
        Locale locale = LocaleContextHolder.getLocale();
        String traceId = TraceUtils.getTraceId();
        forkJoinPool.submit(() ->
                top10Sql.parallelStream().forEach(sql -> {
                    LocaleContextHolder.setLocale(locale);
                    TraceUtils.trace(traceId);
                    if (indexCreationAdvisor.needTuning(sql, sql.getSqlInfo())) {
                        res.add(mapToSqlTuningAdvice(context, sql.getSqlInfo(),
                                indexCreationAdvisor.advise(context, sql.getSqlInfo())));
                    }
                })).join();
        return res.stream().filter(a -> CollectionUtils.isNotEmpty(a.getIndexCreationAdvices()))
                .collect(Collectors.toList());
    }

    /**
     * Tenant fields come from the context, and database, SQL id and statement come from sqlInfo.
     * Title, diagnosis and suggestion text are resolved through i18n in the current thread's
     * locale.
     */
    private SqlTuningAdvice mapToSqlTuningAdvice(SqlStatDataContext context, SqlInfo sqlInfo,
            List<SqlAdvice> sqlAdvices) {
        SqlTuningAdvice res = new SqlTuningAdvice();
        res.setType(AdviceType.INDEX_CREATION);

        res.setTenantId(context.getTenantId());
        res.setTenantName(context.getTenantName());

        res.setDbName(sqlInfo.dbName);
        res.setSqlId(sqlInfo.sqlId);
        res.setTitle(i18nService.i18n(AdviceType.INDEX_CREATION.getTitle()));
        // Each SqlAdvice is cast to IndexCreationAdvice, so any other subtype throws
        // ClassCastException here.
        res.setIndexCreationAdvices(sqlAdvices.stream().map(s -> (IndexCreationAdvice) s).collect(Collectors.toList()));
        res.setDiagnosis(i18nService.i18n(AdviceType.INDEX_CREATION.getDiagnosisKey()));

        // Each index yields one suggestion filled with its table name, lower-cased locality name
        // and column names. The suggestions are joined with "; ", so two indexes give "s1; s2".
        List<String> descriptions = res.getIndexCreationAdvices().stream()
                .map(idx -> i18nService.i18n(AdviceType.INDEX_CREATION.getSuggestionKey(),
                        idx.getTableName(), idx.getLocalityType().name().toLowerCase(), idx.getColumnNames()))
                .collect(Collectors.toList());
        res.setSuggest(StringUtils.join(descriptions, "; "));
        res.setSqlText(sqlInfo.getStatement());
        return res;
    }

}
