/*
 * Seeds group 801 with running process 1301, whose two nodes are stored out of index order and
 * have one task each, plus a grant for user 5. The form opens in view mode with the group id as a
 * parameter and fills the procentry rows from the process. One test reads the rows, changes the
 * second row's handler and saves, which closes the form. The other opens as user 6 and expects the
 * save to be refused.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Changing the handlers of group 801's running flow: nodes in order, only with the change-handler grant. */
class CalibGroupChangeHandlerPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed(CalibSeed.BASE);
        // Node 1312 is listed before 1311, so the row order must come from index. Each node's type
        // name comes through its flownodedef and then pbs_nodetype.
        Store.seed("""
            {"bos_formmeta": [{"id": 1, "number": "epa_calibgroup", "name": "校准组"}],
             "perm_grant": [{"id": 2, "user": 5, "entity": "epa_calibgroup", "permitem": "38B7ERJG=OP1"}],
             "pbs_nodetype": [{"id": 4010, "name": "校准"}, {"id": 4020, "name": "审核"}],
             "pbs_flowdefnode": [{"id": 1201, "nodetype": {"id": 4010, "_entity": "pbs_nodetype"}}, {"id": 1202, "nodetype": {"id": 4020, "_entity": "pbs_nodetype"}}],
             "pbs_flowrunode": [{"id": 1312, "flowruproc": 1301, "flownodedef": 1202, "name": "HR审核", "index": 2, "nodestatus": "10"},
               {"id": 1311, "flowruproc": 1301, "flownodedef": 1201, "name": "部门校准", "index": 1, "nodestatus": "20"}],
             "pbs_flowrutask": [{"id": 1321, "flowrunode": 1311, "handler": 6, "taskstatus": "20"}, {"id": 1322, "flowrunode": 1312, "handler": 7, "taskstatus": "10"}],
             "epa_calibgroup": [{"id": 801, "name": "研发组", "datastatus": "20", "ruproc": 1301}]}
            """);
    }

    private static FormView open(long userId) {
        RequestContext.set(userId, 10L);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epa_calibgroupchghandler");
        p.setStatus(OperationStatus.VIEW);
        // The group id goes in as a string, not a number.
        p.setCustomParam("calibgroupid", "801");
        FormView form = FormView.create(p, null, new CalibGroupChangeHandlerPlugin());
        form.open();
        return form;
    }

    @Test
    void listsTheNodesInOrderAndSavesAChangedHandler() {
        FormView form = open(5L);
        DynamicObjectCollection nodes = form.getModel().getEntryEntity("procentry");
        // Node 1311 has index 1, so it fills row 0 even though it is seeded second.
        assertEquals("部门校准", nodes.get(0).getString("nodename"));
        assertEquals("审核", nodes.get(1).getString("nodetypename"));
        // Row 1's handler 7 comes from task 1322 on node 1312.
        assertEquals(7L, nodes.get(1).getLong("dealuser"));

        // Setting dealuser on row 1 to user 5 flags that row as changed.
        form.getModel().setValue("dealuser", 5L, 1);
        assertTrue(nodes.get(1).getBoolean("ischange"));
        assertTrue(form.invokeOperation("save").isSuccess());
        assertTrue(form.isClosed());
    }

    @Test
    void theSaveIsRefusedWithoutTheGrant() {
        FormView form = open(6L);

        // User 6 has no perm_grant row here, so the save fails.
        assertFalse(form.invokeOperation("save").isSuccess());
        assertTrue(form.getRecords().contains("epa_calibgroupchghandler: showErrorNotification 无校准组的“变更处理人”权限，请联系管理员。"));
    }
}
