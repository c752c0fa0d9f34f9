/*
 * Tests the attachment area of a confirm card. It loads custom column metadata for the entry, sets
 * the area name and a tooltip built from the seeded description, and hides the columns that
 * permMap lists for its confid.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmSeed;

class ConfirmAttachAreaEditTest {

    @Test
    void drawsTheAttachmentColumnsAndHidesTheOnesTheViewerMayNotSee() {
        ConfirmSeed.reset(ConfirmSeed.BASE, ConfirmSeed.DETAIL, ConfirmSeed.CONFIRMING);
        // notShowFields is keyed by confid as a string, "506", matching the confid parameter; the
        // list names the columns to hide.
        FormView area = ConfirmSeed.form("epa_attacharea_confirm", 604L, null, Map.of("confid", 506L,
            "permMap", Map.of("notShowFields", Map.of("506", List.of("attachment")))), new ConfirmAttachAreaEdit());
        // containsAll ignores record order and any other records.
        assertTrue(area.getRecords().containsAll(List.of("epa_attacharea_confirm: loadCustomControlMetas entryentity",
            "epa_attacharea_confirm: lblareaname.setText(述职材料)",
            "epa_attacharea_confirm: updateControlMetadata lblareaname {tips=text: 述职材料: 描述：上传年度述职报告}",
            "epa_attacharea_confirm: setVisible false attachment")));
    }
}
