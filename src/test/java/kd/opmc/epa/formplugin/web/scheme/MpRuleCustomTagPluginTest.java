package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** A custom tag's panel in the focus rule dialog: renaming it, its weight, a refused name and its removal. */
class MpRuleCustomTagPluginTest {

    @Test
    void theTagIsRenamedWeightedAndRemovedInTheDialogsRuleSet() {
        SchemeSeed.reset(SchemeSeed.BASE, MpRuleSetEditPluginTest.LAYOUT);
        FormView.bindPlugins("epa_mpruleentry", MpRuleCustomTagPlugin.class.getName());
        FormView dialog = new MpRuleSetEditPluginTest().open();
        dialog.getModel().setValue("weightset", "2");
        dialog.fireClick("addtag");
        FormView tag = dialog.lastOpenChild();
        assertEquals("自定义标签1", tag.getModel().getValue("customname"));

        tag.getModel().setValue("customname", "年终述职");
        tag.getModel().setValue("customweight", new BigDecimal("10"));
        assertEquals("Q1*0%+Q2*0%+Q3*0%+Q4*0%+Y*0%+年终述职*10%", dialog.getModel().getValue("mpformula"));
        // a built-in tag's name is refused and the old name comes back
        tag.getModel().setValue("customname", "y");
        assertTrue(tag.getRecords().contains("epa_mpruleentry: showErrorNotification 自定义标签名称重复，请重新输入。"));
        assertEquals("年终述职", tag.getModel().getValue("customname"));

        tag.invokeOperation("delete");
        assertEquals(5, MpRuleSetEditPluginTest.cached(dialog).getEntryentities().size());
        assertTrue(tag.getRecords().contains("epa_mpruleset: flexpanelap5.deleteControls([custom20])"));
    }
}
