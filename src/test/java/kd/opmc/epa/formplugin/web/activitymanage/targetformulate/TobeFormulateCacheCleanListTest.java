/*
 * Tests that the cache-cleaning list removes the selected object ids from the activity's startflow
 * set in the shared EPA cache, and then removes all of them. The set is filled by hand with 701,
 * 702 and 703 before the list opens at node index 1 for activity 100.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.mvc.list.ListView;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/** The start cache of the activity forgets the chosen objects, or all of them. */
class TobeFormulateCacheCleanListTest {

    @Test
    void forgetsTheChosenObjectsOrTheWholeActivity() {
        TfSeed.reset();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("startflow"));
        // The set is filled before the list opens and expires after one day, well beyond the
        // length of the test.
        cache.addToSet("startflow_1_100", new String[] {"701", "702", "703"}, 1, TimeUnit.DAYS);
        ListView list = TfSeed.list(100L, new TobeFormulateCacheCleanList());
        list.select(701L, 703L);
        // Removing the selected 701 and 703 leaves only 702.
        list.invokeOperation("cleanactevaobjcache");
        assertArrayEquals(new String[] {"702"}, cache.getSetValues("startflow_1_100"));
        // Clearing the whole activity leaves an empty array under the same key.
        list.invokeOperation("cleanactivitycache");
        assertArrayEquals(new String[0], cache.getSetValues("startflow_1_100"));
    }
}
