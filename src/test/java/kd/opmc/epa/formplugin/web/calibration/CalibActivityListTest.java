/*
 * Opens the calibration activity list as user 5 with an objcount column defined, and checks its
 * rows, hyperlinks and operation guards. The lock helper takes a modify lock as a given user and
 * then switches back to user 5, so the list meets a lock held by someone else or by the same user.
 * A lock on the process page blocks the name link and start. A lock on the activity itself blocks
 * finish even when user 5 holds it.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The calibration activity list: object counts, links to the process page, and record locks. */
class CalibActivityListTest {

    private ListView list;

    @BeforeEach
    void open() {
        Store.reset();
        Store.seed(CalibSeed.BASE);
        RequestContext.set(5L, 10L);
        // The column is defined before the list is created, so the rows carry objcount.
        ListView.defineColumn("objcount", false);
        list = ListView.create("epa_calibactivity", null, new CalibActivityList());
        list.open();
    }

    /**
     * Switches back to user 5 after locking, because every test acts as that user.
     */
    private static void lock(long userId, String entity, String id) {
        RequestContext.set(userId, 10L);
        DataMutex.create().require(new MutexLockInfo(id, null, "process_netctrl", entity, "modify", true, null));
        RequestContext.set(5L, 10L);
    }

    @Test
    void countsTheObjectsAndOpensTheProcessPageOnTheChosenTab() {
        assertTrue(list.getRecords().contains("epa_calibactivity: row 601: name=年度校准, datastatus=20, objcount=2"));
        assertTrue(list.getRecords().contains("epa_calibactivity: row 602: name=往年校准, datastatus=30, objcount=0"));

        // Row 0 is activity 601, and its objcount link opens the process page on the calibobj tab.
        list.fireHyperLink("objcount", 0);
        // Only the last record is checked, so the form has to be the latest thing the link did.
        assertTrue(list.getRecords().get(list.getRecords().size() - 1).startsWith(
            "epa_calibactivity: showForm epa_calibactivityprocess MainNewTabPage VIEW \"校准活动-年度校准\" {calibactivityid=601, defaultTab=calibobj}"));
    }

    @Test
    void aProcessPageOpenForAnotherUserBlocksTheLinkAndTheOperations() {
        lock(6L, "epa_calibactivityprocess", "601");
        list.fireHyperLink("name", 0);
        assertFalse(list.invokeOperation("start").isSuccess());

        assertTrue(list.getRecords().contains("epa_calibactivity: showErrorNotification “李四”正在PC端编辑该记录，请稍后再试或联系系统管理员。"));
        // No showForm record at all means the name link opened nothing.
        assertFalse(list.getRecords().stream().anyMatch(r -> r.contains("showForm")));
    }

    @Test
    void finishIsBlockedEvenByTheUsersOwnLockOnTheActivityWhileStartIsNot() {
        lock(5L, "epa_calibactivity", "601");
        list.select(601L);

        // Start passes despite user 5's own lock on the activity, while finish is refused and
        // names the lock holder.
        assertTrue(list.invokeOperation("start").isSuccess());
        assertFalse(list.invokeOperation("finish").isSuccess());
        assertTrue(list.getRecords().contains("epa_calibactivity: showErrorNotification “张三”正在PC端编辑该记录，请稍后再试或联系系统管理员。"));
    }
}
