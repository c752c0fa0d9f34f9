/*
 * Opens the attach area page for instance 1600 under a chain of process management, group list and
 * group 1500 pages, with config 720 and the group passed in. Adding opens the indicator dialog,
 * whose save extends both the area and object 5001's copy. Deleting a row asks for confirmation,
 * then removes it from the area, the copy and the indicator table. Other tests check the reference
 * lookup's org filter, and that a user without the group permission gets an error and no child
 * page.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The attach area (instance 1600) of indicator group 1500, opened from process management > groups > group. */
class AttachAreaInstanceEditTest {

    /** Group 1500 of activity 100 (org S01 under HQ); its area 1600 holds 1701, 1702; object 5001 of the group holds copies. */
    static final String SEED = """
        {"bos_formmeta": [{"id": 1, "number": "epa_actevalobj", "name": "评估对象"}],
         "perm_grant": [{"id": 1, "user": 5, "entity": "epa_actevalobj", "permitem": "5K5AG7US7/L0", "app": "24E05ECYZ6K0"},
                        {"id": 2, "user": 5, "entity": "epa_activity", "permitem": "37LTQSOQE94P", "app": "24E05ECYZ6K0"}],
         "epa_areareg": [{"id": 4, "name": "附加区"}],
         "epa_areafield": [{"id": 91, "number": "keyactname", "ismustinput": true}],
         "epa_attachconf": [{"id": 720, "areacustname": {"zh_CN": "关键举措"}, "description": "年度关键举措",
             "entryentity": [{"areafield": {"id": 91, "_entity": "epa_areafield"}, "seq": 1, "showarea": "1"}]}],
         "haos_adminorg": [{"id": 20, "structnumber": "S01", "structlongnumber": "HQ!S01"}],
         "epa_activity": [{"id": 100, "adminorg": {"id": 20, "_entity": "haos_adminorg"}}],
         "epa_indicatorgroup": [{"id": 1500, "activity": {"id": 100, "_entity": "epa_activity"},
             "indareaconfentry": [{"area": {"id": 4, "_entity": "epa_areareg"}, "areainstance": 1600, "areaconf": 720}]}],
         "epa_attachareains": [{"id": 1600, "areareg": {"id": 4, "_entity": "epa_areareg"}, "areaconf": 720, "entryentity": [
             {"id": 1701, "keyactname": "客户拜访", "entryseq": 1}, {"id": 1702, "keyactname": "新品推广", "entryseq": 2}]}],
         "epa_attachareaind": [{"id": 1701, "instanceid": 1600, "keyactname": "客户拜访"}, {"id": 1702, "instanceid": 1600, "keyactname": "新品推广"}],
         "epa_attachareains_assign": [{"id": 5101, "entryentity": [
             {"id": 5111, "keyactname": "客户拜访", "ispreinstall": true, "srcindicator": 1701, "seq": 1},
             {"id": 5112, "keyactname": "新品推广", "ispreinstall": true, "srcindicator": 1702, "seq": 2},
             {"id": 5113, "keyactname": "渠道拓展", "ispreinstall": false, "seq": 3}]}],
         "epa_actevalobj": [{"id": 5001, "indigroup": 1500, "assessstaus": "10",
             "areaentry": [{"areareg": {"id": 4, "_entity": "epa_areareg"}, "areaconf": 720, "areains": 5101}]}]}""";

    /**
     * Opened anew before each test, at the end of the parent chain.
     */
    private FormView area;

    @BeforeEach
    void open() {
        Host.seed(5L, SEED);
        FormView.defineControl("indctrtype", BasedataEdit.class);
        // Binding the plugin makes the dialog opened by addindicator run its real save logic.
        FormView.bindPlugins("epa_attachareaind", AttachAreaIndicatorEdit.class.getName());
        FormView manage = Host.open("epa_processmanage", null, null, Map.of());
        FormView groups = Host.open("epa_indicatorgrouplist", manage, null, Map.of());
        FormView group = Host.open("epa_indicatorgroup", groups, 1500L, Map.of());
        area = Host.open("epa_attachareains", group, 1600L, Map.of("confid", 720L, "indicatorgroup", 1500L), new AttachAreaInstanceEdit());
    }

    /**
     * Key action names of an entity row's entryentity, in stored order.
     */
    private static List<String> names(String entity, long id) {
        return Store.row(entity, id).getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("keyactname")).collect(Collectors.toList());
    }

    @Test
    void addingAndDeletingReachTheGroupsObjects() {
        area.invokeOperation("addindicator");
        FormView dialog = area.lastOpenChild();
        dialog.getModel().setValue("keyactname", "大客户签约");
        dialog.invokeOperation("save");
        dialog.closeByUser();
        // The new name is appended after the two existing rows.
        assertEquals(List.of("客户拜访", "新品推广", "大客户签约"), names("epa_attachareains", 1600L));

        ((EntryGrid) area.getControl("entryentity")).selectRows(1);
        // Index 1 selects 1702, 新品推广.
        area.invokeOperation("deleteindicator");
        area.answer(MessageBoxResult.Yes);

        // DELETEROW is the callback id that the Yes answer resumes.
        assertTrue(Host.has(area, "epa_attachareains: showConfirm 删除后，引用了该分组的制定对象对应的指标也将被删除，确定删除？ OKCancel callback=DELETEROW"));
        assertEquals(List.of("客户拜访", "大客户签约"), names("epa_attachareains", 1600L));
        // In the copy only the preset row from 1702 goes; the object's own 渠道拓展 stays and the
        // added name sits at the end.
        assertEquals(List.of("客户拜访", "渠道拓展", "大客户签约"), names("epa_attachareains_assign", 5101L));
        // The indicator record 1702 itself is deleted too.
        assertEquals(null, Store.row("epa_attachareaind", 1702L));
    }

    @Test
    void theReferenceLookupTakesTheLibrariesOfTheActivitysOrg() {
        area.invokeOperation("refindicator");

        // The tree filter matches the activity's org S01 or its parent HQ, both taken from
        // structlongnumber HQ!S01.
        assertTrue(area.getRecords().stream().anyMatch(r -> r.startsWith("epa_attachareains: showForm bos_treelistF7")
            && r.contains("tree=[(orgentryentity.orgbasedata.structnumber = S01) or (orgentryentity.orgbasedata.structnumber = HQ) and ")));
    }

    @Test
    void withoutTheGroupPermissionNothingOpens() {
        // User 6 has no grants, so adding is refused before any dialog opens.
        RequestContext.set(6L, 0L);
        area.invokeOperation("addindicator");

        assertTrue(Host.has(area, "epa_attachareains: showErrorNotification 无“评估对象”的“指标制定-分组及指标设置”权限，请联系管理员。"));
        assertTrue(area.getChildren().isEmpty());
    }
}
