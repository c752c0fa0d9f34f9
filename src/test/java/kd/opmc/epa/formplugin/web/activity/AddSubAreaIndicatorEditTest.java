/*
 * Runs the dialog that adds a plus/minus indicator to area instance 1650 of indicator group 1500,
 * opened as a child of that area's page with config 730 and the group passed in. Setup fixes the
 * add ceiling at 10 and the subtract floor at -5, and a helper sets the name and saves. The first
 * test picks an allowed option scheme and saves a new name, then checks the title, the option
 * lookup, the cached must-input field, the new row's sequence and its copy in object 5001's
 * assigned area. The second collects the error notifications, in order, as saves are refused.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** A plus/minus indicator of group 1500's area 1650, scored by options (±5 preset; the system allows -10..100). */
class AddSubAreaIndicatorEditTest {

    private FormView dialog;

    @BeforeEach
    void open() {
        Host.seed(5L, """
            {"bos_formmeta": [{"id": 1, "number": "epa_actevalobj", "name": "评估对象"}],
             "perm_grant": [{"id": 1, "user": 5, "entity": "epa_actevalobj", "permitem": "5K5AG7US7/L0", "app": "24E05ECYZ6K0"}],
             "epa_areareg": [{"id": 3}],
             "epa_areafield": [{"id": 94, "number": "indctrname", "ismustinput": true}, {"id": 98, "number": "soe", "ismustinput": true}],
             "hbss_scoreinterval": [{"id": 2001, "maxvalue": 5.0, "minvalue": -5.0}, {"id": 2002, "maxvalue": 20.0, "minvalue": 0.0},
                                    {"id": 2003, "maxvalue": 200.0, "minvalue": 0.0}],
             "hbss_scoresystem": [{"id": 51, "maxscore": 100.0, "minscore": -10.0}],
             "epa_plusminusconf": [{"id": 730, "areacustname": {"zh_CN": "加减分项"}, "evalmode": "20", "evaloption": {"id": 2001, "_entity": "hbss_scoreinterval"},
                 "entryentity": [{"areafield": {"id": 94, "_entity": "epa_areafield"}, "seq": 1, "showarea": "1"},
                                 {"areafield": {"id": 98, "_entity": "epa_areafield"}, "seq": 2, "showarea": "1"}]}],
             "epa_assessform": [{"id": 31, "scoresystem": {"id": 51, "_entity": "hbss_scoresystem"}}],
             "epa_activity": [{"id": 100, "assessform": {"id": 31, "_entity": "epa_assessform"}}],
             "epa_indicatorgroup": [{"id": 1500, "activity": {"id": 100, "_entity": "epa_activity"},
                 "indareaconfentry": [{"area": {"id": 3, "_entity": "epa_areareg"}, "areainstance": 1650, "areaconf": 730}]}],
             "epa_addsubareains": [{"id": 1650, "entryentity": [{"id": 1751, "indctrname": "安全事故", "entryseq": 1}]}],
             "epa_addsubareains_assign": [{"id": 5151, "entryentity": [
                 {"id": 5161, "indctrname": "安全事故", "ispreinstall": true, "srcindicator": 1751},
                 {"id": 5162, "indctrname": "客户投诉", "ispreinstall": false}]}],
             "epa_actevalobj": [{"id": 5001, "indigroup": 1500, "assessstaus": "10",
                 "areaentry": [{"areareg": {"id": 3, "_entity": "epa_areareg"}, "areaconf": 730, "areains": 5151}]}]}""");
        // Defined so that F7 lookups and label text on these keys are recorded.
        FormView.defineControl("indctrtype", BasedataEdit.class);
        FormView.defineControl("intervalscore", BasedataEdit.class);
        FormView.defineControl("titlelabel", Label.class);
        // The area page opens first and is the dialog's parent.
        FormView area = Host.open("epa_addsubareains", null, 1650L, Map.of());
        dialog = Host.open("epa_addsubareaind", area, null,
            Map.of("confid", 730L, "instanceid", 1650L, "indReqSize", 1, "indicatorgroup", 1500L), new AddSubAreaIndicatorEdit());
        // Option schemes are judged against these limits: 2001 spans -5..5 and is kept, 2002
        // reaches 20 and is refused.
        dialog.getModel().setValue("addscoremax", new BigDecimal("10"));
        dialog.getModel().setValue("subscoremin", new BigDecimal("-5"));
    }

    /**
     * Returns whether the save succeeded, so refused saves can be asserted false.
     */
    private boolean save(String name) {
        dialog.getModel().setValue("indctrname", name);
        return dialog.invokeOperation("save").isSuccess();
    }

    @Test
    void aSavedIndicatorJoinsTheAreaAndTheObjectsOfTheGroup() {
        dialog.fireF7("intervalscore", -1);
        // Hands option 2001 back as if chosen in the lookup.
        dialog.returnFromChild(List.of(2001L));
        assertTrue(save("服务好评"));

        assertTrue(Host.has(dialog, "epa_addsubareaind: titlelabel.setText(添加加减分项指标)"));
        // Option 2003 reaches 200, beyond the score system's top of 100, and is the one of the
        // three not offered.
        assertTrue(Host.has(dialog, "epa_addsubareaind: showForm bos_listf7 Modal filter=[(id in [2001, 2002])] {f7field=intervalscore}"));
        // Of the two mandatory area fields, only indctrname is cached here.
        assertEquals("indctrname", dialog.getPageCache().get("mustinput"));
        // Area 1650 already had one row at entryseq 1, so the new indicator gets 2.
        assertEquals(2, Store.row("epa_addsubareaind", dialog.getModel().getDataEntity().getPkValue()).getInt("entryseq"));
        // The new name is appended after the two rows already in the assigned area 5151 of object
        // 5001.
        assertEquals(List.of("安全事故", "客户投诉", "服务好评"), Store.row("epa_addsubareains_assign", 5151L)
            .getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("indctrname")).collect(Collectors.toList()));
    }

    @Test
    void optionsOutsideTheLimitsAndTakenOrEmptyNamesAreRefused() {
        dialog.fireF7("intervalscore", -1);
        dialog.returnFromChild(List.of(2002L));
        // Option 2002 exceeds the add ceiling of 10, so the choice is cleared; the save then fails
        // for the empty required field.
        assertNull(dialog.getModel().getValue("intervalscore"));
        assertFalse(save("服务好评"));
        dialog.getModel().setValue("intervalscore", 2001L);
        // 安全事故 already exists in area 1650.
        assertFalse(save("安全事故"));
        // 客户投诉 exists only among object 5001's own indicators, which gives a different message
        // from the area clash.
        assertFalse(save("客户投诉"));
        // A name of only a space counts as empty.
        assertFalse(save(" "));
        // With evaltype 20, qualitytarget must be numeric, so the text value is refused; the
        // expected list ends with that message twice.
        dialog.getModel().setValue("evaltype", "20");
        dialog.getModel().setValue("qualitytarget", "十件");
        assertFalse(save("服务好评"));

        // Keeps each record's text after "Notification " (13 characters), in the order the saves
        // were tried.
        assertEquals(List.of("评分选项方案不符合指标评分范围，请重新选择。", "请填写必填项。", "与区域中已有指标“安全事故”重名，不支持“添加”或“编辑”。",
            "该“指标”在当前分组的制定对象的指标中已存在，不支持添加/编辑。", "请填写“名称”。", "字段“qualitytarget”：须输入数字。", "字段“qualitytarget”：须输入数字。"),
            dialog.getRecords().stream().filter(r -> r.contains("showErrorNotification"))
                .map(r -> r.substring(r.indexOf("Notification ") + 13)).collect(Collectors.toList()));
    }
}
