/*
 * Drives the save-and-start result dialog through Host and checks the recorded calls, the data
 * handed back to the opener and whether the dialog closed. In the first test the passed title
 * becomes the result label's text, and clicking btntoproc returns activityId and activityName and
 * closes the page. In the second, with source epa_processmanage and user 6, the label shows the
 * fixed text 启动成功, the button is hidden, and the click only records a permission error.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

/** The result page after save-and-start: its title, and the link to process management behind a permission. */
class ActivitySaveAndStartResultFormPluginTest {

    /**
     * Receives the dialog's return data, so a null value means nothing came back.
     */
    private final Host.Opener opener = new Host.Opener();

    @BeforeEach
    void seed() {
        // Only user 5 holds this grant, so switching the context to user 6 is what gets the click
        // refused in the second test.
        Host.seed(5L, """
            {"perm_grant": [{"id": 1, "user": 5, "entity": "epa_activity", "permitem": "37LTQSOQE94P"}]}""");
        // Registering result as a Label lets the plugin's setText on it be recorded under the
        // dialog's form id.
        FormView.defineControl("result", Label.class);
    }

    @Test
    void theLinkReturnsTheActivityToAPermittedUser() {
        FormView page = Host.dialog(opener, "epa_activitysaveandstart",
            Map.of("activityId", 100L, "activityName", "2024年度考核", "title", "添加成功数量：3。"), new ActivitySaveAndStartResultFormPlugin());
        page.fireClick("btntoproc");

        assertTrue(Host.has(page, "epa_activitysaveandstart: result.setText(添加成功数量：3。)"));
        // Only these two keys come back; the title parameter is not returned.
        assertEquals(Map.of("activityId", 100L, "activityName", "2024年度考核"), opener.returned);
        assertTrue(page.isClosed());
    }

    @Test
    void fromProcessManagementTheLinkIsHiddenAndWithoutPermissionRefused() {
        RequestContext.set(6L, 0L);
        FormView page = Host.dialog(opener, "epa_activitysaveandstart",
            Map.of("activityId", 100L, "source", "epa_processmanage"), new ActivitySaveAndStartResultFormPlugin());
        page.fireClick("btntoproc");

        assertTrue(Host.has(page, "epa_activitysaveandstart: result.setText(启动成功)"));
        assertTrue(Host.has(page, "epa_activitysaveandstart: setVisible false btntoproc"));
        assertTrue(Host.has(page, "epa_activitysaveandstart: showErrorNotification 无“考核活动”的“执行过程管理”权限，请联系管理员。"));
        // A refused click leaves the dialog open and sends nothing to the opener.
        assertFalse(page.isClosed());
        assertNull(opener.returned);
    }
}
