/*
 * Opens epa_objectscope_dyn through ObjectScopeDynamicPlugin with a schemeId custom parameter and
 * reads from its records which scope cards it embeds. Scheme 12 is seeded with schstatus "20"
 * against "10" for scheme 11, and only scheme 12 refuses addscope.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** The scope cards of a scheme: one card per scope, a new scope adds its card, a disabled scheme refuses the add. */
class ObjectScopeDynamicPluginTest {

    @BeforeEach
    void seed() {
        SchemeSeed.reset(SchemeSeed.BASE, "{\"epa_scheme\": [{\"id\": 12, \"schstatus\": \"20\"}]}");
    }

    @Test
    void showsACardPerScopeAndAddsTheNewScopesCard() {
        FormView page = SchemeSeed.open("epa_objectscope_dyn", null, new ObjectScopeDynamicPlugin(), "schemeId", 11L);
        // Each scope gets its own container named cardap plus its id, here cardap22 for scope 22.
        assertTrue(page.getRecords().contains(
            "epa_objectscope_dyn: showForm epa_objectscope_card InContainer in cardap22 VIEW pk=22 {schemeId=11} callback=epa_objectscope"));

        page.invokeOperation("addscope");
        // returnFromChild(23L) plays the add form closing with new scope 23, whose card goes into
        // cardap23.
        page.returnFromChild(23L);
        assertTrue(page.getRecords().contains(
            "epa_objectscope_dyn: showForm epa_objectscope_card InContainer in cardap23 VIEW pk=23 {schemeId=11} callback=epa_objectscope"));
    }

    @Test
    void aDisabledSchemeRefusesTheAdd() {
        FormView page = SchemeSeed.open("epa_objectscope_dyn", null, new ObjectScopeDynamicPlugin(), "schemeId", 12L);

        assertFalse(page.invokeOperation("addscope").isSuccess());
        assertTrue(page.getRecords().contains("epa_objectscope_dyn: showTipNotification 考核计划“已禁用”，不支持此操作。"));
    }
}
