/*
 * Drives the InputEvalObjEdit dialog for activity 103 against seeded Store rows. Files are picked
 * through a list F7, a group can be set on the focused row, and joinin hands the rows to the
 * inputevalresult operation on epa_actevalobj, closing the dialog on success. Each test then
 * checks the view's recorded calls and the notes the Store keeps of operations.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Activity 103 has groups 21 and 22 (the default); file 914 already takes part in it, 913 is not in use. */
class InputEvalObjEditTest {

    private FormView view;

    @BeforeEach
    void open() {
        // Object 431 for file 914 is what later puts boid not in [914] into the file picker's
        // filter, and the two assgroupentry rows give the group picker its id in [21, 22].
        EvalSeed.reset("""
            {"epa_assessgroup": [{"id": 21, "name": "研发组", "isdefault": false}, {"id": 22, "name": "销售组", "isdefault": true}],
             "epa_activity": [{"id": 103, "assessform": {"id": 201, "_entity": "epa_assessform"},
               "assgroupentry": [{"assgroup": {"id": 21, "_entity": "epa_assessgroup"}}, {"assgroup": {"id": 22, "_entity": "epa_assessgroup"}}]}],
             "pmd_perffile": [{"id": 911, "boid": 911, "employee": {"id": 301, "_entity": "hrpi_employee"}},
               {"id": 912, "boid": 912, "employee": {"id": 302, "_entity": "hrpi_employee"}}, {"id": 914, "boid": 914}],
             "epa_actevalobj": [{"id": 431, "activity": 103, "perffile": {"id": 914, "_entity": "pmd_perffile"}, "assessstaus": "20"}]}
            """);
        EvalSeed.scoreGrid();
        FormView.defineControl("perffilef7", MulBasedataEdit.class);
        FormView.defineControl("groupf7", BasedataEdit.class);
        FormView.defineControl("group", BasedataEdit.class);
        view = EvalSeed.open("epa_inputevalobj", null, Map.of("activity", 103L), new InputEvalObjEdit());
    }

    /**
     * Adds rows for files 911 and 912 by returning their ids from the file picker, then types
     * 88.84 into row 0's score; the operation note later shows it as 88.8 with level 812.
     */
    private void addFiles() {
        view.invokeOperation("addassessobject");
        view.returnFromChild(List.of(911L, 912L));
        view.getModel().setValue("scorefield", new BigDecimal("88.84"), 0);
    }

    @Test
    void addsPickedFilesSetsAGroupAndSendsTheResultsToTheOperation() {
        addFiles();
        // Row 1 (file 912) is focused first because setgroup acts on the focused row, so row 0
        // keeps default group 22 and row 1 gets 21.
        view.fireRowClick("assessobjectentryentity", 1);
        view.invokeOperation("setgroup");
        view.returnFromChild(List.of(21L));
        view.invokeOperation("joinin");

        assertTrue(view.getRecords().containsAll(List.of(
            "epa_inputevalobj: showForm bos_listf7 Modal filter=[(boid not in [914]), (iscurrentversion = 1), (archivesstatus = 1)] {f7field=perffilef7}",
            "epa_inputevalobj: showForm bos_listf7 Modal filter=[(id in [21, 22])] {f7field=groupf7}",
            "epa_inputevalobj: returnDataToParent {success=true}", "epa_inputevalobj: close")));
        // One note must hold both rows and lack onlyvalidate, so the call is checked to go out
        // without that option.
        assertTrue(Store.notes().stream().anyMatch(n -> n.startsWith("operation inputevalresult epa_actevalobj")
            && n.contains("\"score\":88.8,\"level\":\"812\",\"groupId\":22,\"perffileId\":911")
            && n.contains("\"groupId\":21,\"perffileId\":912") && !n.contains("onlyvalidate")));
    }

    @Test
    void nothingToSaveNoRowForTheGroupOrARefusingCheckKeepTheDialogOpen() {
        // Joinin on an empty entry gives only the no-data tip; setgroup without a row click gives
        // the select-row tip, which is why row 1 still has group 22 at the end.
        view.invokeOperation("joinin");
        addFiles();
        view.invokeOperation("setgroup");
        // A seeded error for inputevalresult on epa_actevalobj makes the next joinin fail; its
        // message appears twice, joined by a newline, in one error notification.
        Store.seed("{\"standin_operror\": [{\"entity\": \"epa_actevalobj\", \"op\": \"inputevalresult\", \"message\": \"考核组未设置评估流程\"}]}");
        view.invokeOperation("joinin");

        assertTrue(view.getRecords().containsAll(List.of("epa_inputevalobj: showTipNotification 没有需要保存的数据，请添加数据。",
            "epa_inputevalobj: showTipNotification 请选择要执行的数据。", "epa_inputevalobj: showErrorNotification 考核组未设置评估流程\n考核组未设置评估流程")));
        assertFalse(view.isClosed());
        DynamicObjectCollection rows = view.getModel().getEntryEntity("assessobjectentryentity");
        assertEquals(22L, rows.get(1).getLong("group.id"));
    }
}
