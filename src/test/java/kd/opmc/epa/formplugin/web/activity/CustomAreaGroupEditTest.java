/*
 * Opens custom area group 800 with config 700, which defines customfield1 as text and customfield4
 * as attachments. It checks three things: a field change by a user without the group permission
 * only raises an error; a permitted change saves the row at once; and an attachment field saves
 * only when its attachment count changes, after client callbacks run.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** A group's custom area: fields drawn from config 700; changes save at once, attachments when their count changes. */
class CustomAreaGroupEditTest {

    @Test
    void changedFieldsSaveThemselvesOnlyWithTheGroupPermission() {
        // The current user is 6, while the grant belongs to user 5, so the first change is
        // refused.
        Host.seed(6L, """
            {"bos_formmeta": [{"id": 1, "number": "epa_actevalobj", "name": "评估对象"}],
             "perm_grant": [{"id": 1, "user": 5, "entity": "epa_actevalobj", "permitem": "5K5AG7US7/L0", "app": "24E05ECYZ6K0"}],
             "epa_areafield": [{"id": 41, "number": "customfield1"}, {"id": 42, "number": "customfield4"}],
             "epa_customareaconf": [{"id": 700, "entryentity": [
               {"areafield": {"id": 41, "_entity": "epa_areafield"}, "fieldcustname": "本期计划", "seq": 1, "showarea": "1"},
               {"areafield": {"id": 42, "_entity": "epa_areafield"}, "seq": 2, "showarea": "0"}]}],
             "bd_attachment": [{"id": 1, "name": "a.docx"}, {"id": 2, "name": "b.xlsx"}],
             "epa_customareag": [{"id": 800, "customfield1": "原计划", "customfield4": [{"fbasedataid": {"id": 1, "_entity": "bd_attachment"}}]}]}""");
        FormView page = Host.open("epa_customareag", null, 800L, Map.of("confid", 700L), new CustomAreaGroupEdit());
        page.getModel().setValue("customfield1", "新计划");
        assertTrue(Host.has(page, "epa_customareag: showErrorNotification 无“评估对象”的“指标制定-分组及指标设置”权限，请联系管理员。"));

        // Switches to user 5, who holds the grant, without reopening the page.
        RequestContext.set(5L, 0L);
        page.getModel().setValue("customfield1", "新计划二");
        // Going from attachment 1 to attachment 2 keeps the count at 1, so this change is not
        // saved.
        page.getModel().setValue("customfield4", Arrays.asList(2L));
        // Taken before the count changes: only the permitted text change of customfield1 has been
        // saved by this point.
        int saves = Store.changes().size();
        // Going from 1 to 2 attachments changes the count and triggers a save and a control reload
        // for customfield4.
        page.getModel().setValue("customfield4", Arrays.asList(1L, 2L));
        // Client callbacks run here, which lets the count-driven save and the reload finish.
        page.fireClientCallBacks();

        assertTrue(Host.has(page, "epa_customareag: loadCustomControlMetas customfield4"));
        assertEquals(1, saves);
        assertEquals("新计划二", Store.row("epa_customareag", 800L).getString("customfield1"));
        // Both attachments are stored after the count-driven save.
        assertEquals(2, Store.row("epa_customareag", 800L).getDynamicObjectCollection("customfield4").size());
    }
}
