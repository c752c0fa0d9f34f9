/*
 * Opens the formulation edit form twice, once under a list page and once alone, and checks where
 * its parent page cache comes from.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** A formulation form shares its opener's page cache; with the opener gone it asks to reopen instead. */
class FormulateBaseEditTest {

    @Test
    void sharesTheOpenersCacheOrAsksToReopen() {
        TfSeed.reset();
        FormView list = TfSeed.page("epa_tobetargetformulate", null, null);
        FormulateBaseEdit edit = new FormulateBaseEdit();
        TfSeed.open("epa_indicator_single", list, Map.of(), edit);
        // Under the list, the edit returns that list page's own cache object.
        assertSame(list.getPageCache(), edit.getParentViewPageCache());

        FormulateBaseEdit alone = new FormulateBaseEdit();
        FormView view = TfSeed.open("epa_indicator_single", null, Map.of(), alone);
        // On its own, the form has no parent cache; it sets isShowProcessTip to "true" in its own
        // cache, and its last record is a confirm with callback closeView.
        assertNull(alone.getParentViewPageCache());
        assertEquals("true", view.getPageCache().get("isShowProcessTip"));
        assertEquals("epa_indicator_single: showConfirm “考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。 OKCancel callback=closeView",
            view.getRecords().get(view.getRecords().size() - 1));
    }
}
