/*
 * Tests the dialog that edits a calibration group's flow. Each test resets the store, seeds BASE
 * plus a workflow whose two nodes are stored out of entryseq order, and opens the dialog for the
 * group id passed as the calibGroupId custom parameter. The tests check the node rows, a handler
 * picked through the employee lookup, and what confirm writes back to each pbs_flowdefnode row's
 * users JSON. They also cover the cases where confirm is refused and the dialog stays open.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** Editing group 801's calibration flow: its nodes in order, an employee picked as handler, and the save. */
class CalibGroupProcPluginTest {

    private FormView form;

    @BeforeEach
    void open() {
        // Reset before any seed so rows from another test never leak in; each later seed adds to
        // or overrides what BASE provides.
        Store.reset();
        Store.seed(CalibSeed.BASE);
        // Node 1412 is seeded before 1411 but has entryseq 2, so the row order the test checks
        // comes from entryseq and not from seed order; group 802 has no workflow.
        Store.seed("""
            {"bos_formmeta": [{"id": 2, "number": "epa_calibgrpmemlist", "name": "校准组成员清单"}],
             "perm_grant": [{"id": 3, "user": 5, "entity": "epa_calibgrpmemlist", "permitem": "4715a0df000000ac"}],
             "pbs_workflow": [{"id": 1401, "number": "G801", "entryentity": [{"flowdefproc": 1402}]}],
             "pbs_flowdefnode": [
               {"id": 1412, "defproc": 1402, "name": {"zh_CN": "HR审核"}, "nodetype": 4020, "entryseq": 2, "users": "[{\\"userId\\": 7}]"},
               {"id": 1411, "defproc": 1402, "name": {"zh_CN": "部门校准"}, "nodetype": 4010, "entryseq": 1, "users": "[{\\"userId\\": 6}]"}],
             "epa_calibgroup": [{"id": 801, "name": "研发组", "number": "G801", "datastatus": "10", "workflow": 1401},
               {"id": 802, "name": "产品组", "number": "G802", "datastatus": "20"}]}
            """);
        // User 5 in org 10 is the user the perm_grant rows of BASE and of this seed are given to.
        RequestContext.set(5L, 10L);
        // Both handler fields are declared as base-data edits so fireF7 and returnFromChild can
        // drive them.
        FormView.defineControl("dealuser", BasedataEdit.class);
        FormView.defineControl("dealemployee", BasedataEdit.class);
        // Every test except the last works on this dialog for group 801.
        form = dialog("801");
    }

    private static FormView dialog(String groupId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epa_calibgroupproc");
        p.setCustomParam("calibGroupId", groupId);
        // The parent is an epa_calibgroup page carrying the opener plug-in, as when the dialog is
        // opened from a group.
        FormView dialog = FormView.create(p, CalibSeed.page("epa_calibgroup", new CalibSeed.Opener()), new CalibGroupProcPlugin());
        dialog.open();
        return dialog;
    }

    @Test
    void showsTheNodesAndSavesTheHandlerPickedAsAnEmployee() {
        List<DynamicObject> rows = form.getModel().getEntryEntity("procentry");
        assertEquals(List.of("1", "2"), rows.stream().map(r -> r.getString("calibtype")).collect(Collectors.toList()));
        // Row 1 is node 1412, whose users JSON names user 7, and BASE links employee 302 to user
        // 7, so the handler shows as employee 302.
        assertEquals(302L, rows.get(1).getLong("dealemployee"));

        form.fireRowClick("procentry", 1);
        form.fireF7("dealuser", 1);
        form.returnFromChild(301L);
        // Returning employee 301 from the lookup on row 1 sets dealuser to 6, the user BASE links
        // to employee 301.
        assertEquals(6L, rows.get(1).getLong("dealuser.id"));

        form.invokeOperation("confirm");
        assertTrue(form.isClosed());
        List<String> users = Store.load("pbs_flowdefnode", new QFilter[] {new QFilter("defproc", "=", 1402L)}, "entryseq")
            .stream().map(n -> n.getString("users")).collect(Collectors.toList());
        // Loaded by entryseq, node 1411 keeps user 6 and node 1412 now has user 6 too; the JSON is
        // written without the spaces of the seeded text.
        assertEquals(List.of("[{\"userId\":6}]", "[{\"userId\":6}]"), users);
    }

    @Test
    void aNodeWithoutHandlerIsSavedWithoutOne() {
        // Overrides node 1411 with an empty users list; the assertion reads only the first node by
        // entryseq, so node 1412 does not matter here.
        Store.seed("""
            {"pbs_flowdefnode": [{"id": 1411, "defproc": 1402, "name": {"zh_CN": "部门校准"}, "nodetype": 4010, "entryseq": 1, "users": "[]"}]}""");
        FormView dialog = dialog("801");
        dialog.invokeOperation("confirm");
        assertEquals("[]", Store.load("pbs_flowdefnode", new QFilter[] {new QFilter("defproc", "=", 1402L)}, "entryseq").get(0).getString("users"));
    }

    @Test
    void aNodeWithoutNameOrACalibratingGroupIsNotSaved() {
        // A name of only a space counts as missing: confirm shows a tip and the dialog stays open.
        form.getModel().setValue("customname", " ", 0);
        form.invokeOperation("confirm");
        assertTrue(form.getRecords().contains("epa_calibgroupproc: showTipNotification 请填写“自定义名称”。"));

        // Group 802 is seeded with datastatus "20", so confirm is refused with an error, and
        // neither dialog closes.
        FormView calibrating = dialog("802");
        calibrating.invokeOperation("confirm");
        assertTrue(calibrating.getRecords().contains("epa_calibgroupproc: showErrorNotification 校准组“校准中”，不支持此操作。"));
        assertFalse(form.isClosed() || calibrating.isClosed());
    }
}
