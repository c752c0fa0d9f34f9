/*
 * Opens the start dialog as a child of an epa_activity page, with a close callback aimed at a
 * local opener plugin, then clicks a start-mode panel and btnok. For user 5, who holds the seeded
 * grant, the opener receives the activity id with the chosen mode and the dialog closes. For user
 * 6, who holds none, an error naming the form from the bos_formmeta row is recorded, the dialog
 * stays open and the opener gets nothing.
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/**
 * The start dialog: the OK button returns the activity and the chosen start mode only to a user
 * holding the start permission on epa_activity.
 */
class ActivityStartUpPluginTest {

    /** The page that opened the dialog; keeps what came back. */
    static final class Opener extends AbstractFormPlugin {
        /**
         * Stays null unless the dialog closes through the callback, which is what the refused case
         * asserts.
         */
        Object returned;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            this.returned = e.getReturnData();
        }
    }

    private final Opener opener = new Opener();

    @BeforeEach
    void seed() {
        // Clearing first means each test starts from only the two seeded tables.
        Store.reset();
        // The bos_formmeta row supplies the name 考核活动 that the refusal message quotes.
        Store.seed("{\"bos_formmeta\": [{\"id\": 1, \"number\": \"epa_activity\", \"name\": \"考核活动\"}],"
            + " \"perm_grant\": [{\"id\": 1, \"user\": 5, \"entity\": \"epa_activity\", \"permitem\": \"1//K7E3YE3D6\"}]}");
    }

    private FormView openDialog(long userId) {
        // The user is set before either page is created, so every check made by the plugin sees
        // this user.
        RequestContext.set(userId, 0L);
        FormShowParameter parentParameter = new FormShowParameter();
        parentParameter.setFormId("epa_activity");
        FormView parent = FormView.create(parentParameter, null, opener);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_activitystartup");
        parameter.setCustomParam("activity_id", 100L);
        // This callback routes the dialog's return data into Opener.closedCallBack, keyed
        // "startup".
        parameter.setCloseCallBack(new CloseCallBack(opener, "startup"));
        FormView dialog = FormView.create(parameter, parent, new ActivityStartUpPlugin());
        dialog.open();
        return dialog;
    }

    @Test
    void okReturnsTheActivityAndTheChosenModeToTheOpener() {
        FormView dialog = openDialog(5L);
        // Panel flexpanelap31 picks mode 2, which comes back as data; the refused test clicks
        // flexpanelap3 instead.
        dialog.fireClick("flexpanelap31");
        dialog.fireClick("btnok");

        // The activity id comes from the custom parameter activity_id set in openDialog.
        assertEquals(Map.of("activityId", 100L, "data", 2), opener.returned);
        assertTrue(dialog.isClosed());
    }

    @Test
    void okWithoutTheStartPermissionIsRefusedAndTheDialogStays() {
        FormView dialog = openDialog(6L);
        dialog.fireClick("flexpanelap3");
        dialog.fireClick("btnok");

        assertTrue(dialog.getRecords().contains("epa_activitystartup: showErrorNotification 无“考核活动”的“启动”权限，请联系管理员。"));
        assertFalse(dialog.isClosed());
        assertNull(opener.returned);
    }
}
