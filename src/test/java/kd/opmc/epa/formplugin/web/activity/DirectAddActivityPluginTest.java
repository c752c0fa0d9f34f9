/*
 * Creates an activity directly from the activity list, with org 11 passed as filterOrgId. Saving
 * is refused while the org is not one the user is granted for activity creation. Once org 10 is
 * set, save-and-start fills the number and period, runs the start-up operation, shows the result
 * form, and from its button opens process management and closes the form. Two more tests cover the
 * period lookup without a cycle type and the admin-org lookup of a user without grants.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** Creating an activity directly: org permission on save, number and period filled, save-and-start leads on to process management. */
class DirectAddActivityPluginTest {

    private ListView list;
    private FormView form;

    @BeforeEach
    void open() {
        // User 5 holds an activity grant restricted to org 10 and another without an org.
        Host.seed(5L, """
            {"bos_org": [{"id": 10, "name": "销售公司"}, {"id": 11, "name": "研发公司"}],
             "perm_grant": [{"id": 1, "user": 5, "entity": "epa_activity", "permitem": "47150e89000000ac", "org": 10},
                            {"id": 2, "user": 5, "entity": "epa_activity", "permitem": "37LTQSOQE94P"}],
             "hbss_cycletype": [{"id": 1030, "name": "季度"}],
             "hbss_timestamp": [{"id": 1102, "name": "Q2", "number": "103020_S", "cycletype": {"id": 1030, "_entity": "hbss_cycletype"}}],
             "pbs_assessnode": [{"id": 4, "name": "考核评估"}],
             "epa_perfworkflow": [{"id": 300, "entryentity": [{"node": {"id": 4, "_entity": "pbs_assessnode"}, "isshow": true}]}]}""");
        // These header fields must be basedata edits for setValue of rows and for the F7 lookups
        // fired below.
        for (String key : new String[] {"org", "adminorg", "cycletype", "timetag", "perfworkflow", "assessform"}) {
            FormView.defineControl(key, BasedataEdit.class);
        }
        FormView.defineControl("result", Label.class);
        // Attaches the result plugin to the save-and-start result form, so clicking btntoproc on
        // it has an effect.
        FormView.bindPlugins("epa_activitysaveandstart", ActivitySaveAndStartResultFormPlugin.class.getName());
        list = ListView.create("epa_activity", null);
        list.open();
        // Opened as a new record, since no pk is given, under the open list.
        form = Host.open("epa_activity", list, null, Map.of("filterOrgId", "11"), new DirectAddActivityPlugin());
        form.getModel().setValue("name", "2024Q2销售考核");
        form.getModel().setValue("year", Store.parseDate("2024-01-01"));
        form.getModel().setValue("cycletype", Store.row("hbss_cycletype", 1030L));
        form.getModel().setValue("timetag", Store.row("hbss_timestamp", 1102L));
        form.getModel().setValue("perfworkflow", Store.row("epa_perfworkflow", 300L));
    }

    @Test
    void saveAndStartShowsTheResultThenProcessManagement() {
        // No org with a creation grant is set yet, so the save fails with the org permission
        // error.
        assertFalse(form.invokeOperation("save").isSuccess());
        assertTrue(Host.has(form, "epa_activity: showErrorNotification 无当前组织的考核活动新增权限，请联系管理员。"));
        form.getModel().setValue("org", Store.row("bos_org", 10L));
        form.invokeOperation("savestart");
        // lastOpenChild is the result form opened by savestart; its btntoproc button leads on to
        // process management.
        form.lastOpenChild().fireClick("btntoproc");

        DynamicObject saved = Store.load("epa_activity", null, null).get(0);
        // Period 2024Q2 combines the year with Q2, the quarter gives 2024年2季度, and the number is
        // the first of the epa_activity sequence.
        assertEquals("2024Q2 2024年2季度 epa_activity-000001", saved.getString("period") + " " + saved.getString("periodname") + " " + saved.getString("number"));
        assertTrue(Host.has(form, "epa_activity: assessform.setMustInput(true)"));
        // The start-up operation runs on the saved pk with the right check and data-permission
        // skip options shown.
        assertTrue(Store.notes().contains("operation startupactivity epa_activity [" + saved.getPkValue() + "] {ishasright=true, skipCheckDataPermission=true}"));
        assertTrue(Host.has(form, "epa_activity: showForm epa_processmanage MainNewTabPage VIEW \"执行过程管理-2024Q2销售考核\" pk=" + saved.getPkValue()));
        assertTrue(form.isClosed());
    }

    @Test
    void thePeriodLookupNeedsACycleType() {
        // Without a cycle type the timetag lookup shows a tip and is disabled.
        form.getModel().setValue("cycletype", null);
        form.fireF7("timetag", -1);

        assertTrue(Host.has(form, "epa_activity: showTipNotification 请先选择周期类型。"));
        assertTrue(Host.has(form, "epa_activity: setEnable false timetag"));
    }

    @Test
    void theAdminOrgTreeOfAUserWithoutAdminOrgsIsEmpty() {
        // User 6 has no grants, so the admin-org tree filter becomes "id in []" and shows nothing.
        RequestContext.set(6L, 0L);
        form.fireF7("adminorg", -1);

        assertTrue(Host.has(form, "epa_activity: showForm bos_listf7 Modal filter=[] tree=[(id in [])] {f7field=adminorg}"));
    }
}
