/*
 * Tests the add-area dialog opened from assessment form 201: the area picker's filter, adding a
 * chosen area as a new row of the form with its own config, and refusing a name the form already
 * uses. The setup seeds the assessment rule rows and binds the plug-in to epa_addareadlg. It then
 * opens the form in EDIT status and clicks addarea, keeping both the form and the dialog.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

/** The add-area dialog of the assessment form: the area picker, the name check and the new area row. */
class AddAreaDynamicPluginTest {

    private FormView form;
    private FormView dialog;

    @BeforeEach
    void openTheDialogFromTheForm() {
        AssessRuleSeeds.seed(AssessRuleSeeds.COMBOS, AssessRuleSeeds.FORM);
        FormView.defineControl("areareg", BasedataEdit.class);
        // The plug-in is bound by form id because the dialog is created by the form's click, not
        // by the test.
        FormView.bindPlugins("epa_addareadlg", AddAreaDynamicPlugin.class.getName());
        form = AssessRuleSeeds.open("epa_assessform", 201L, OperationStatus.EDIT, null, Map.of(), new AssessFormEdit());
        form.fireClick("addarea");
        // The dialog is the child the addarea click just opened.
        dialog = form.lastOpenChild();
    }

    private void choose(long areaRegId) {
        // Sets the area straight from the stored epa_areareg row, without going through the
        // picker.
        dialog.getModel().setValue("areareg", BusinessDataServiceHelper.loadSingle(areaRegId, "epa_areareg"));
    }

    @Test
    void theChosenAreaIsAddedToTheFormWithItsOwnConfig() {
        choose(4L);
        // The expected filter excludes ids 3, 1, 7, 8 and 9 and requires businesspurpose and
        // businesstype 1; the chosen area 4 is not excluded.
        dialog.fireF7("areareg", -1);
        assertTrue(dialog.getRecords().stream().anyMatch(r -> r.contains("list of epa_areareg filter=[(id not in [3, 1, 7, 8, 9]),"
            + " (businesspurpose = 1), (businesstype = 1)]")));
        // The picker is closed without a selection, so area 4 set above is the one confirmed.
        dialog.lastOpenChild().close();
        dialog.invokeOperation("ok");
        dialog.closeByUser();

        // The form's rows are checked only after ok and the user close.
        DynamicObjectCollection rows = form.getModel().getEntryEntity("areaconfentry");
        // The form already had three area rows, so the new one is at index 3.
        DynamicObject added = rows.get(3);
        assertEquals(4L, added.getLong("areareg.id"));
        // areaconfnew points to a new epa_attachconf row that carries the area's name.
        assertEquals("附件区", Store.row("epa_attachconf", added.getLong("areaconfnew")).getString("areacustname"));
        assertTrue(form.getPageCache().get("nameSet").contains("附件区"));
    }

    @Test
    void aNameTheFormAlreadyUsesIsRefused() {
        // Area 2 fills areacustname with its default name; renaming it to 业绩指标, a name the form
        // already uses, makes ok fail and keeps the dialog open.
        choose(2L);
        assertEquals("常规指标区", dialog.getModel().getValue("areacustname"));
        dialog.getModel().setValue("areacustname", "业绩指标");
        dialog.invokeOperation("ok");

        assertTrue(dialog.getRecords().contains("epa_addareadlg: showErrorNotification 评估表单中区域的“名称”不支持重复。"));
        assertTrue(dialog.getRecords().contains("epa_addareadlg: ok cancelled"));
        assertFalse(dialog.isClosed());
    }
}
