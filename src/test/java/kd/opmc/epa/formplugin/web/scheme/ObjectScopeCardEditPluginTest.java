/*
 * Opens a scope card through ObjectScopeCardEditPlugin in VIEW status under an epa_objectscope_dyn
 * parent page, both carrying schemeId 11, and checks its group list, group deletion and scope
 * deletion against Store. The seed gives scope 21 groups 31, the default, and 32, and gives scope
 * 22 the single group 34.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** A scope card: its groups, deleting a group and deleting the scope with its groups. */
class ObjectScopeCardEditPluginTest {

    @BeforeEach
    void seed() {
        // Row 29 of epa_objectscope has one groupcard row pointing at group 0, which is not
        // stored; scopes 21 and 22 come from BASE.
        SchemeSeed.reset(SchemeSeed.BASE, """
            {"epa_objectscope": [{"id": 29, "groupcard": [{"assessgroup": {"id": 0, "_entity": "epa_assessgroup"}}]}],
             "epa_assessgroup": [{"id": 31, "name": "一组", "objectscope": 21, "isdefault": true, "createtime": "2024-01-01"},
               {"id": 32, "name": "二组", "objectscope": 21, "createtime": "2024-01-02"},
               {"id": 34, "name": "销售组", "objectscope": 22, "createtime": "2024-01-01"}]}
            """);
    }

    private static FormView card(long scopeId) {
        // With a null pk and no plug-in the parent opens in ADDNEW status, and schemeId is set on
        // its show parameter only after it opened.
        FormView parent = SchemeSeed.page("epa_objectscope_dyn", null, null);
        parent.getFormShowParameter().setCustomParam("schemeId", 11L);
        FormView card = FormView.create(cardParameter(scopeId), parent, new ObjectScopeCardEditPlugin());
        card.open();
        return card;
    }

    private static kd.bos.base.BaseShowParameter cardParameter(long scopeId) {
        kd.bos.base.BaseShowParameter p = new kd.bos.base.BaseShowParameter();
        p.setFormId("epa_objectscope");
        p.setPkId(scopeId);
        p.setStatus(kd.bos.bill.OperationStatus.VIEW);
        p.setCustomParam("schemeId", 11L);
        return p;
    }

    @Test
    void listsTheGroupsAndDeletesAScopeWithItsGroupsAfterTheConfirm() {
        FormView card = card(22L);
        // Scope 22 holds only group 34, so the first row shows 销售组.
        assertEquals("销售组", card.getModel().getEntryEntity("groupcard").get(0).getString("assessgroup.name"));

        // deletescope asks for confirmation; answering Yes removes scope 22 with group 34 and
        // closes the card.
        card.invokeOperation("deletescope");
        card.answer(MessageBoxResult.Yes);
        assertNull(Store.row("epa_objectscope", 22L));
        assertNull(Store.row("epa_assessgroup", 34L));
        assertTrue(card.isClosed());
    }

    @Test
    void theDefaultGroupTheLastGroupAndTheLastScopeStay() {
        FormView card = card(21L);
        // Row 0 is default group 31, whose delete fails; row 1 is group 32, which is removed from
        // Store.
        card.fireRowClick("groupcard", 0);
        assertFalse(card.invokeOperation("deleteentry").isSuccess());
        card.fireRowClick("groupcard", 1);
        assertTrue(card.invokeOperation("deleteentry").isSuccess());
        assertNull(Store.row("epa_assessgroup", 32L));
        // the scope holding the default group is kept
        card.invokeOperation("deletescope");
        assertTrue(card.getRecords().contains("epa_objectscope: showErrorNotification 请设置其他考核组为默认考核组，再执行删除。"));

        // Group 34 is scope 22's only group, so its delete is refused.
        FormView sales = card(22L);
        sales.fireRowClick("groupcard", 0);
        sales.invokeOperation("deleteentry");
        assertTrue(sales.getRecords().contains("epa_objectscope: showErrorNotification 删除失败，请至少保留一个“考核组”。"));
        // Removing scope 22 straight from Store leaves 21 as scheme 11's only scope, and
        // deletescope then shows the at-least-one-scope message.
        Store.delete("epa_objectscope", 22L);
        card.invokeOperation("deletescope");
        assertTrue(card.getRecords().contains("epa_objectscope: showErrorNotification 至少保留一个评估对象范围。"));
    }

    @Test
    void anEditedGroupIsShownAsSaved() {
        FormView card = card(21L);
        card.fireRowClick("groupcard", 1);
        card.invokeOperation("groupedit");
        DynamicObject group = Store.row("epa_assessgroup", 32L);
        group.set("name", "二组改");
        Store.save(group);
        // The rename is saved straight to Store instead of through the group form, and
        // returnFromChild(32L) plays that form closing with the group id; the card then shows the
        // stored name.
        card.returnFromChild(32L);

        assertEquals("二组改", card.getModel().getEntryEntity("groupcard").get(1).getString("assessgroup.name"));
    }
}
