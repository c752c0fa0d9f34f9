/*
 * Opens the result home view and fires its perffile lookup before each test. A picked file embeds
 * the result list, stores the list's page id and the file id in the page cache, and makes the list
 * run new. An empty pick changes nothing.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** The home view embeds the result list; a file picked in its lookup is cached and the list starts a new result. */
class PefResultHomeFormPluginTest {

    private FormView home;

    @BeforeEach
    void open() {
        ResultSeeds.reset("{\"epa_perfresulthome\": [{\"id\": 1, \"perffile\": {\"id\": 202, \"_entity\": \"pmd_perffile\"}}]}");
        home = ResultSeeds.open("epa_perfresulthome", null, null, Map.of(), new PefResultHomeFormPlugin());
        home.fireF7("perffile", -1);
    }

    @Test
    void aPickedFileIsCachedAndTheEmbeddedListRunsNew() {
        // Returning file 201 caches it as the text "201" and stores the embedded list's page id
        // under perfListPageId.
        home.returnFromChild(List.of(201L));

        FormView list = home.getChildren().get(0);
        assertEquals("epa_perfresultreelist", list.getFormShowParameter().getFormId());
        assertEquals(list.getPageId(), home.getPageCache().get("perfListPageId"));
        assertEquals("201", home.getPageCache().get("perfId"));
        // The list runs new and the home sends a form action addressed to that list's page.
        assertTrue(home.getRecords().containsAll(List.of("epa_perfresultreelist: invokeOperation new",
            "epa_perfresulthome: sendFormAction " + list.getPageId())));
        assertEquals("个人绩效结果明细列表", home.getFormShowParameter().getCaption());
    }

    @Test
    void aLookupClosedWithoutAFileChangesNothing() {
        // An empty pick leaves perfId unset, and the list never runs new.
        home.returnFromChild(List.of());

        assertNull(home.getPageCache().get("perfId"));
        assertFalse(home.getRecords().contains("epa_perfresultreelist: invokeOperation new"));
    }
}
