/*
 * Exercises the tree of time tags and plans for scope 21 of scheme 11. The view is opened from an
 * epa_scheme page, which receives its pending-plan text. It lists each tag with its plan or an
 * empty plan, and refuses to delete a plan an activity uses. Editing a plan creates its dynamic
 * permission and opens the permission page when the page cache asks for it. Add is refused once
 * every tag has a plan, and rows without a plan or permission open nothing.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** The plan tree of a scope: its time tags with their plans, deleting and editing a plan, the add when all plans exist. */
class ExecuterSchemeViewPluginTest {

    @BeforeEach
    void seed() {
        // Besides the tree layout, user 5 is given a grant on epa_excutescheme_entry.
        SchemeSeed.reset(SchemeSeed.BASE, SchemeSeed.PLANS, """
            {"epa_executeschemeview": [{"id": 1, "treeentryentity": [{"executescheme": {"id": 0, "_entity": "epa_executescheme"}}]}],
             "perm_grant": [{"id": 3, "user": 5, "entity": "epa_excutescheme_entry", "permitem": "4715e1f1000000ac"}]}
            """);
        // The tree grid and the content label are registered so that the plugin can fill them; the
        // label set here is on the parent scheme page.
        SchemeSeed.controls(TreeEntryGrid.class, "treeentryentity");
        SchemeSeed.controls(Label.class, "content");
    }

    private static FormView open() {
        FormView scheme = SchemeSeed.page("epa_scheme", 11L, null);
        return SchemeSeed.open("epa_executeschemeview", scheme, new ExecuterSchemeViewPlugin(),
            "schemeId", 11L, "objectscope", 21L, "name", "研发部", "org", 10L, "adminorg", 10L);
    }

    @Test
    void showsTheTagsDeletesAFreePlanAndPresetsTheEditedPlansPermission() {
        FormView view = open();
        DynamicObjectCollection rows = view.getModel().getEntryEntity("treeentryentity");
        // Each tree row pairs a tag number with its plan: row 1 is Q2 with plan 年度考核-Q2-研发部, and
        // row 2 (Q3) has none.
        assertEquals("Q2 年度考核-Q2-研发部", rows.get(1).getString("number") + " " + rows.get(1).getString("executescheme.name"));
        assertNull(rows.get(2).getDynamicObject("executescheme"));
        assertTrue(view.getRecords().contains("epa_scheme: content.setText(明细计划待新增：（3/10）。)"));

        // the year plan is used by activity 101
        view.fireRowClick("treeentryentity", 4);
        // Row 4 is the year plan, which activity 101 uses, so the delete is refused with the
        // plan's name.
        view.invokeOperation("donothing_delete");
        assertTrue(view.getRecords().contains("epa_executeschemeview: showErrorNotification “考核执行计划”（名称：年度考核-Y-研发部）已被“考核活动”引用，不支持删除操作。"));
        view.fireRowClick("treeentryentity", 0);
        view.invokeOperation("donothing_delete");
        // Row 0's plan 301 is not referenced, so the delete goes ahead after Yes and the row is
        // removed.
        view.answer(MessageBoxResult.Yes);
        assertNull(Store.row("epa_executescheme", 301L));

        // These page cache flags are set before the edit: with isSameSettings "0" and
        // isToPermission "1", closing the edit creates plan 303's permission and opens the
        // permission page for it.
        view.getPageCache().put("isSameSettings", "0");
        view.getPageCache().put("isToPermission", "1");
        view.fireRowClick("treeentryentity", 1);
        view.invokeOperation("donothing_modify");
        view.returnFromChild(303L);
        assertNotNull(Store.load("epa_dynamicpermission", new QFilter[] {new QFilter("excutescheme", "=", 303L)}, null).get(0));
        assertTrue(view.getRecords().stream().anyMatch(r -> r.startsWith("epa_executeschemeview: showForm epa_permissionsetting MainNewTabPage {executeschemeId=303")));
    }

    @Test
    void theAddIsRefusedWhenTheScopeHasAllItsPlans() {
        // Plans 304 and 305 fill Q3 and Q4 of scope 21, so every tag has a plan and the add is
        // refused.
        Store.seed("""
            {"epa_executescheme": [{"id": 304, "name": "Q3", "scheme": 11, "assessscope": 21}, {"id": 305, "name": "Q4", "scheme": 11, "assessscope": 21}]}
            """);
        FormView view = open();
        view.invokeOperation("donothing_add");
        assertTrue(view.getRecords().contains("epa_executeschemeview: showErrorNotification 评估对象范围的考核执行计划已全部生成，无需再次新增"));
    }

    @Test
    void aTagWithoutPlanOrAPlanWithoutPermissionOpensNothing() {
        FormView view = open();
        // Row 2 has no plan, so modify opens nothing. Row 1's plan 303 has no permission row here,
        // so permissionset opens nothing either.
        view.fireRowClick("treeentryentity", 2);
        view.invokeOperation("donothing_modify");
        view.fireRowClick("treeentryentity", 1);
        view.invokeOperation("permissionset");

        assertTrue(view.getRecords().stream().noneMatch(r -> r.startsWith("epa_executeschemeview: showForm")));
    }
}
