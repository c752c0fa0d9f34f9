// Stand-in for the performance base services' batch start of workflow processes and its start cache.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.standin.Store;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * Starting flows in batches remembers, per workflow type and activity, the evaluation objects
 * whose start is under way (a set under "startflow_TYPE_ACTIVITY" in the "startflow" region), so
 * a second start skips them. Clearing it lets them be started again.
 */
public class FlowRuProcBatchDomainService {
    /** Forgets the objects (or, without ids, every object) of the activity for that workflow type. */
    public void cleanStartFlowCache(String workflowType, String activityId, List<String> evalObjIds) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("startflow"));
        String key = "startflow_" + workflowType + "_" + activityId;
        String[] started = cache.getSetValues(key);
        cache.remove(key);
        if (evalObjIds != null && started != null) {
            String[] kept = Arrays.stream(started).filter(id -> !evalObjIds.contains(id)).toArray(String[]::new);
            if (kept.length > 0) {
                cache.addToSet(key, kept, 1, TimeUnit.DAYS);
            }
        }
        Store.note("workflow start cache cleared " + key + (evalObjIds == null ? "" : " " + evalObjIds));
    }
}
