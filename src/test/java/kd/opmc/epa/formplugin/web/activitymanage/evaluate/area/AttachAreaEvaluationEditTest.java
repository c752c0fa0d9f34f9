/*
 * Opens AttachAreaEvaluationEdit on the key-action area with record 1800 of task 801 already
 * seeded. It checks the description tip, the carried text and task of each row, and that a saved
 * edit lands in a record for task 802. It also checks that opening record 1800 in view locks the
 * row marked uneditable there.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** 陈总监 (task 802, second role) evaluates the attach area of 王芳: the first role's descriptions are carried over. */
class AttachAreaEvaluationEditTest {

    @Test
    void theFirstRolesDescriptionsAreCarriedAndSaved() {
        // The entry default makes iscanedit true for new rows, while record 1800 sets it row by
        // row.
        EvalHost.seed(22L, EvalHost.FLOW, """
            {"epa_areafield": [{"id": 92, "number": "customfield", "name": "完成说明", "category": "2"}],
             "epa_attachconf": [{"id": 720, "areacustname": "关键举措", "description": "本年度关键举措",
               "entryentity": [{"areafield": {"id": 92, "_entity": "epa_areafield"}, "showarea": "1"}]}],
             "epa_attachareains_assign": [{"id": 1700, "entryentity": [{"id": 1701, "keyactname": "大客户签约"}, {"id": 1702, "keyactname": "新品推广"}]}],
             "epa_attach_areains": [{"id": 1800, "flowrutask": {"id": 801, "_entity": "pbs_flowrutask"}, "area": 1700,
               "entryentity": [{"indicator": 1701, "customfield": "已签约", "iscanedit": true}, {"indicator": 1702, "customfield": "推进中", "iscanedit": false}]}],
             "standin_default": [{"entity": "epa_attach_areains", "field": "entryentity.iscanedit", "value": true}]}""");
        FormView.defineControl("areatitle", Label.class);
        FormView area = EvalHost.area("epa_attach_areains",
            EvalHost.areaParams(4L, "epa_attachconf", 720L, "epa_attachareains_assign", 1700L), new AttachAreaEvaluationEdit());
        // The tip text is the conf's description with a 描述： prefix.
        assertTrue(EvalHost.has(area, "epa_attach_areains: areatitle.addTips(text: 描述：本年度关键举措)"));
        // Row 1 shows record 1800's text for indicator 1702, while its row task is already the
        // current task 802.
        assertEquals("推进中", area.getModel().getValue("customfield", 1));
        assertEquals(802L, area.getModel().getEntryEntity("entryentity").get(1).getLong("indflowrutask.id"));
        area.getModel().setValue("customfield", "三季度上市", 1);
        // The saved row is looked up by task 802, so the edit is stored under the current task.
        area.invokeOperation("save");
        assertEquals("三季度上市", Store.load("epa_attach_areains", new QFilter[] {new QFilter("flowrutask", "=", 802L)}, null)
            .get(0).getDynamicObjectCollection("entryentity").get(1).getString("customfield"));
        // the first role's record in view: its locked row stays locked
        FormView record = EvalHost.open("epa_attach_areains", null, 1800L, kd.bos.bill.OperationStatus.VIEW,
            Map.of("areareg", 4L, "conf", EvalHost.row64("epa_attachconf", 720L), "task", EvalHost.row64("pbs_flowrutask", 801L),
                "areains", EvalHost.row64("epa_attachareains_assign", 1700L), "iscrossevaluate", false), new AttachAreaEvaluationEdit());
        // Row index 1 is indicator 1702, whose iscanedit is false in record 1800; row 0 has true
        // and is absent from the lock list.
        assertTrue(EvalHost.has(record, "epa_attach_areains: entryentity.setRowLock(true, [1])"));
    }
}
