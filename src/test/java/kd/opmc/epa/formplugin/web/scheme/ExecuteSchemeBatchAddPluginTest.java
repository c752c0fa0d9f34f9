/*
 * Exercises the batch form that creates execution plans for scheme 11. The form is opened from an
 * epa_scheme page whose plugin is an Opener, and it fills one grid row per time tag and scope that
 * has no plan yet. A batch save checks required forms, repeated names, the add right and a
 * scheme-wide lock. It stores only the rows that have a workflow, each with a preset dynamic
 * permission. It then returns the counts to the opener through the close callback.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** The batch of new plans: a row per time tag and scope without a plan; the kept rows are saved with their preset permissions. */
class ExecuteSchemeBatchAddPluginTest {

    /** The layout of the batch form: the scope picker and the grid's references. */
    static final String LAYOUT = """
        {"epa_executescheme_add": [{"id": 1, "objectscopecombo": [{"fbasedataid": {"id": 0, "_entity": "epa_objectscope"}}],
           "assess_form": {"id": 0, "_entity": "epa_assessform"}, "workflow_form": {"id": 0, "_entity": "epa_perfworkflow"},
           "schemeentry": [{"timetag": {"id": 0, "_entity": "hbss_timestamp"}, "objectscope": {"id": 0, "_entity": "epa_objectscope"},
             "assessform": {"id": 0, "_entity": "epa_assessform"}, "perfworkflow": {"id": 0, "_entity": "epa_perfworkflow"},
             "org": {"id": 0, "_entity": "bos_org"}, "adminorg": {"id": 0, "_entity": "bos_org"}}]}]}
        """;

    /**
     * Created anew for each case, so each case starts with no returned data.
     */
    private Opener opener;

    /** The page that opens the batch form; keeps what it sent back. */
    static final class Opener extends kd.bos.form.plugin.AbstractFormPlugin {
        /**
         * Stays null until the batch form closes through the callback; then it holds that form's
         * return data.
         */
        Object returned;

        @Override
        public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) {
            this.returned = e.getReturnData();
        }
    }

    @BeforeEach
    void seed() {
        // Org 10 is seeded so that the org and adminorg parameters passed below refer to an
        // existing row.
        SchemeSeed.reset(SchemeSeed.BASE, SchemeSeed.PLANS, LAYOUT, "{\"bos_org\": [{\"id\": 10, \"name\": \"集团\"}]}");
        SchemeSeed.controls(MulBasedataEdit.class, "objectscopecombo");
        SchemeSeed.controls(BasedataEdit.class, "assessform", "perfworkflow", "assess_form", "workflow_form");
        opener = new Opener();
    }

    private FormView open() {
        // The parent page carries the opener plugin. The error shown during a locked save is
        // recorded on this epa_scheme page, not on the batch form.
        FormView parent = SchemeSeed.page("epa_scheme", 11L, null, opener);
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("epa_executescheme_add");
        p.setCustomParam("schemeId", 11L);
        p.setCustomParam("org", 10L);
        p.setCustomParam("adminorg", 10L);
        // The callback targets the opener, so whatever the form returns on close ends up in
        // opener.returned.
        p.setCloseCallBack(new kd.bos.form.CloseCallBack(opener, "add"));
        FormView form = FormView.create(p, parent, new ExecuteSchemeBatchAddPlugin());
        form.open();
        return form;
    }

    @Test
    void savesTheRowsWithAWorkflowAndTheirPresetPermissions() {
        FormView form = open();
        DynamicObjectCollection rows = form.getModel().getEntryEntity("schemeentry");
        // scope 21 has Q1, Q2 and Y already: Q1..Q4, Y for scope 22 and Q3, Q4 for scope 21
        assertEquals(7, rows.size());
        // Row names are built as scheme name, tag and scope name: row 0 is Q1 of scope 22 (销售部),
        // and row 2 is Q3 of scope 21 (研发部).
        assertEquals("年度考核-Q1-销售部", rows.get(0).getString("name"));
        assertEquals("年度考核-Q3-研发部", rows.get(2).getString("name"));

        // The workflow picker acts on the focused row, so row 0 is clicked first and gets flow 51
        // from the returned pick.
        form.fireRowClick("schemeentry", 0);
        form.invokeOperation("donothing_setworkflow");
        form.returnFromChild(List.of(51L));
        form.getModel().setValue("perfworkflow", 51L, 1);
        form.getModel().setValue("assessform", 62L, 1);
        assertEquals("年度绩效流程", rows.get(0).getString("perfworkflow.name"));
        // row 0 shows target formulation, so its form is required
        form.invokeOperation("batchsave");
        // Rows are numbered from 1 in the message, so row 0's missing form is reported as 第1行.
        assertTrue(form.getRecords().contains("epa_executescheme_add: showErrorNotification 请正确填写第1行，“评估表单”"));

        form.getModel().setValue("assessform", 61L, 0);
        form.invokeOperation("batchsave");
        // All 7 rows were in the grid, but only rows 0 and 1 had a workflow, so 2 are saved.
        assertEquals(Map.of("all", 7, "success", 2, "batchsave", "batchsave"), opener.returned);
        DynamicObject[] plans = Store.load("epa_executescheme", new QFilter[] {new QFilter("assessscope", "=", 22L)}, null)
            .toArray(new DynamicObject[0]);
        assertEquals("年度考核-Q1-销售部", plans[0].getString("name"));
        DynamicObject permission = Store.load("epa_dynamicpermission",
            new QFilter[] {new QFilter("excutescheme", "=", plans[0].getPkValue())}, null).get(0);
        // The preset permission of the new plan is stored with its node map as the string
        // asserted.
        assertEquals("{1201:4,8:8,1101:1,1102:1}", permission.getString("flownodeassnode"));
    }

    @Test
    void theSaveIsRefusedForANameRepeatedInTheGridOrStoredOrWithoutTheAddRight() {
        FormView form = open();
        // Q4 of 研发部 is another row of the grid, so the name is refused as repeated inside the
        // grid.
        form.getModel().setValue("name", "年度考核-Q4-研发部", 0);
        assertFalse(form.invokeOperation("batchsave").isSuccess());
        assertTrue(form.getRecords().contains("epa_executescheme_add: showErrorNotification 考核执行计划名称：年度考核-Q4-研发部 存在重复"));
        // Q1 of 研发部 is an existing plan of scope 21, so the name is refused as already stored.
        form.getModel().setValue("name", "年度考核-Q1-研发部", 0);
        assertFalse(form.invokeOperation("batchsave").isSuccess());
        assertTrue(form.getRecords().contains("epa_executescheme_add: showErrorNotification 考核执行计划名称：年度考核-Q1-研发部 存在重复"));

        kd.bos.context.RequestContext.set(6L, 10L);
        assertFalse(form.invokeOperation("batchsave").isSuccess());
        assertTrue(form.getRecords().contains("epa_executescheme_add: showErrorNotification 无“考核计划执行方案”的“新增”权限，请联系管理员。"));
    }

    @Test
    void aSaveRefusedWhileAnotherSaveRunsLeavesItsLock() {
        FormView form = open();
        kd.bos.context.RequestContext.set(6L, 10L);
        // User 6 takes the lock keyed by scheme id 11 and BATCHSAVE on epa_scheme. Then user 5
        // tries to save.
        DataMutex.create().require(new MutexLockInfo("11BATCHSAVE", null, null, "epa_scheme", "modify", true, null));
        kd.bos.context.RequestContext.set(5L, 10L);
        form.invokeOperation("batchsave");

        assertTrue(form.getRecords().contains("epa_scheme: showErrorNotification 考核执行计划正在生成，请稍后重试。"));
        // The refused save does not release the lock: it still names user 6.
        assertEquals("6", DataMutex.create().getLockInfo("11BATCHSAVE", null, "epa_scheme").get("userid"));
    }
}
