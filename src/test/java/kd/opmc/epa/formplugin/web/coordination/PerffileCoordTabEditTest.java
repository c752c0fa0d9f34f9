/*
 * Opens the perffile tab page as a given user and checks that tab visibility and embedded lists
 * follow the seeded permission grants. User 5 holds grants on both entities and gets two children.
 * User 7 holds a grant only on pmd_perffile and gets one. Returning from any embedded child closes
 * the page.
 */
package kd.opmc.epa.formplugin.web.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The perffile tab page: each tab shows and holds its list only for a user allowed on its entity. */
class PerffileCoordTabEditTest {

    @BeforeEach
    void seed() {
        // Reset first so rows from other tests do not carry over. Users 5 and 7 are then granted
        // the same permission item on the entities listed.
        Store.reset();
        Store.seed("{\"perm_grant\": ["
            + "{\"id\": 1, \"user\": 5, \"entity\": \"pmd_perffile\", \"permitem\": \"47150e89000000ac\"},"
            + "{\"id\": 2, \"user\": 5, \"entity\": \"epa_empcoordverifbill\", \"permitem\": \"47150e89000000ac\"},"
            + "{\"id\": 3, \"user\": 7, \"entity\": \"pmd_perffile\", \"permitem\": \"47150e89000000ac\"}]}");
    }

    private FormView open(long userId) {
        // The user set here is the one the grants are checked against, so it is set before the
        // page opens.
        RequestContext.set(userId, 0L);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("epa_perffilecoordtab");
        FormView view = FormView.create(parameter, null, new PerffileCoordTabEdit());
        view.open();
        return view;
    }

    private static String listOf(FormView child) {
        return ((ListShowParameter) child.getFormShowParameter()).getBillFormId();
    }

    @Test
    void bothTabsShowTheirListsAndClosingAListClosesThePage() {
        FormView view = open(5L);

        assertTrue(view.getRecords().containsAll(List.of("epa_perffilecoordtab: setVisible true perffiletab",
            "epa_perffilecoordtab: setVisible true coordtab")));
        assertEquals(2, view.getChildren().size());
        assertEquals("pmd_perffile", listOf(view.getChildren().get(0)));
        // The second child is identified by the tab it sits in rather than by a bill form id.
        assertEquals("coordtab", view.getChildren().get(1).getFormShowParameter().getOpenStyle().getTargetKey());
        view.returnFromChild(null);
        assertTrue(view.isClosed());
    }

    @Test
    void aTabWithoutThePermissionIsHiddenAndGetsNoList() {
        FormView view = open(7L);

        // Without a grant on epa_empcoordverifbill the coordtab tab is hidden and gets no child,
        // which leaves only the perffile list.
        assertTrue(view.getRecords().contains("epa_perffilecoordtab: setVisible false coordtab"));
        assertEquals(1, view.getChildren().size());
        assertEquals("pmd_perffile", listOf(view.getChildren().get(0)));
    }
}
