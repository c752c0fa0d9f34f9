/*
 * Opens the group list as a picker for a calibration activity. A shared Opener is the
 * close-callback target and records what comes back. Each test reseeds the base and group data,
 * sets user 5 in org 10, then selects groups and confirms or double-clicks. A group handed to the
 * opener closes the list. Refused groups raise error notifications and leave opener.returned null.
 * Activity 602 cancels the operation, and a group locked by another user returns nothing.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The group picker: a group still open for changes goes back to the opener; others are refused. */
class AddCalibGroupListPluginTest {

    /**
     * JUnit creates a new instance for each test, so returned starts out null every time.
     */
    private final CalibSeed.Opener opener = new CalibSeed.Opener();

    private ListView open(long calibActivityId) {
        Store.reset();
        Store.seed(CalibSeed.BASE);
        Store.seed(CalibSeed.GROUPS);
        // Each test acts as user 5 in org 10.
        RequestContext.set(5L, 10L);
        ListView list = ListView.create("epa_calibgroup", CalibSeed.page("epa_calibactobj", opener), new AddCalibGroupListPlugin());
        // The activity id arrives as the calibact custom parameter.
        list.getFormShowParameter().setCustomParam("calibact", calibActivityId);
        list.getFormShowParameter().setCloseCallBack(new CloseCallBack(opener, "group"));
        list.open();
        return list;
    }

    @Test
    void confirmReturnsTheFreeGroupAndCloses() {
        ListView list = open(601L);
        list.select(801L);
        list.invokeOperation("confirm");

        assertEquals(801L, opener.returned);
        assertTrue(list.isClosed());
    }

    @Test
    void aGroupInCalibrationOrCompletedIsRefused() {
        ListView list = open(601L);
        list.select(802L);
        // A double-click on 802 is refused the same way a confirm is.
        list.fireListRowClick(true);
        list.select(803L);
        list.invokeOperation("confirm");

        assertTrue(list.getRecords().contains("epa_calibgroup: showErrorNotification 校准组状态为“校准中”，不支持调整校准对象。"));
        // Both refusals are recorded, one for each group.
        assertTrue(list.getRecords().contains("epa_calibgroup: showErrorNotification 校准组状态为“已完成”，不支持调整校准对象。"));
        assertFalse(list.isClosed());
        assertNull(opener.returned);
    }

    @Test
    void everyOperationOfACompletedActivityIsCancelled() {
        ListView list = open(602L);
        list.select(801L);

        // For activity 602 the confirm fails even though free group 801 is selected.
        assertFalse(list.invokeOperation("confirm").isSuccess());
        assertTrue(list.getRecords().contains("epa_calibgroup: showErrorNotification 校准活动“已结束”，不支持此操作。"));
    }

    @Test
    void aDoubleClickOnAGroupAnotherUserEditsReturnsNothing() {
        ListView list = open(601L);
        RequestContext.set(6L, 10L);
        // The lock is taken as user 6 on the member list entity for group 801. The context then
        // goes back to user 5, so the picker meets another user's lock.
        DataMutex.create().require(new MutexLockInfo("801", null, "process_netctrl", "epa_calibgrpmemlist", "modify", true, null));
        RequestContext.set(5L, 10L);
        list.select(801L);
        list.fireListRowClick(true);

        assertNull(opener.returned);
        assertFalse(list.isClosed());
    }
}
