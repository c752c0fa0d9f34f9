/*
 * Edits key action 1702 of attach area 1600, reusing AttachAreaInstanceEditTest.SEED, with the
 * area page as parent and config 720 and group 1500 passed in. One test tries three saves: a name
 * already in the area, a new padded name, and a further name after a second object of the group
 * moves to status 20. The other saves a blank name.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Editing key action 1702 of group area 1600: names stay unique, the objects' copies follow, a group in hand locks it. */
class AttachAreaIndicatorEditTest {

    private static FormView openKeyActionOfGroupArea() {
        Host.seed(5L, AttachAreaInstanceEditTest.SEED);
        FormView.defineControl("indctrtype", BasedataEdit.class);
        FormView area = Host.open("epa_attachareains", null, 1600L, Map.of());
        // The custom parameters give the plugin the area config and the group whose objects hold
        // copies.
        return Host.open("epa_attachareaind", area, 1702L, Map.of("confid", 720L, "indicatorgroup", 1500L), new AttachAreaIndicatorEdit());
    }

    @Test
    void aRenameReachesTheCopiesUnlessTheNameIsTakenOrTheGroupInHand() {
        FormView dialog = openKeyActionOfGroupArea();

        // 客户拜访 is already held by 1701 in the same area, so the save fails.
        dialog.getModel().setValue("keyactname", "客户拜访");
        assertFalse(dialog.invokeOperation("save").isSuccess());
        // Surrounding spaces are trimmed before saving, as the stored values show.
        dialog.getModel().setValue("keyactname", " 新品推广会 ");
        assertTrue(dialog.invokeOperation("save").isSuccess());
        // Object 5002 of group 1500 at status 20 has started indicator formulation, which locks
        // editing.
        Store.seed("{\"epa_actevalobj\": [{\"id\": 5002, \"indigroup\": 1500, \"assessstaus\": \"20\"}]}");
        dialog.getModel().setValue("keyactname", "新品发布会");
        assertFalse(dialog.invokeOperation("save").isSuccess());

        assertTrue(Host.has(dialog, "epa_attachareaind: titlelabel.setText(编辑关键举措指标)"));
        assertTrue(Host.has(dialog, "epa_attachareaind: showErrorNotification 区域已有相同的关键举措名称“客户拜访”，不支持添加/编辑。"));
        assertTrue(Host.has(dialog, "epa_attachareaind: showErrorNotification 存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持编辑指标。"));
        assertEquals("keyactname", dialog.getPageCache().get("mustinput"));
        // Index 1 of object 5001's copy is the row whose srcindicator is 1702.
        assertEquals("新品推广会", Store.row("epa_attachareains_assign", 5101L).getDynamicObjectCollection("entryentity").get(1).getString("keyactname"));
        assertEquals("新品推广会", Store.row("epa_attachareaind", 1702L).getString("keyactname"));
    }

    @Test
    void aBlankNameIsRefused() {
        FormView dialog = openKeyActionOfGroupArea();

        // Spaces only count as blank.
        dialog.getModel().setValue("keyactname", "  ");
        assertFalse(dialog.invokeOperation("save").isSuccess());
        assertTrue(Host.has(dialog, "epa_attachareaind: showErrorNotification 请填写“关键举措名称”。"));
    }
}
