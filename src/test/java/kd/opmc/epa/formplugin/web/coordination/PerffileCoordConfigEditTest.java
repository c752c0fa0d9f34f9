/*
 * Opens the coordination configuration page with its plug-in and checks what it embeds and when it
 * closes. It embeds four children in fixed tab order; the rule page is told which business object
 * it coordinates, and the strategy page is a list of one bill form.
 */
package kd.opmc.epa.formplugin.web.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The configuration page embeds its four pages and closes once one of them closes. */
class PerffileCoordConfigEditTest {

    @Test
    void embedsFourPagesAndClosesWithAnyOfThem() {
        Store.reset();
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epa_perffilecoordconfig");
        PerffileCoordConfigEdit plugin = new PerffileCoordConfigEdit();
        FormView view = FormView.create(p, null, plugin);
        view.open();

        // The target keys give the tab each child is placed in, in the order the children were
        // created.
        assertEquals("fieldtab,ruletab,strategytab,applytab", view.getChildren().stream()
            .map(c -> c.getFormShowParameter().getOpenStyle().getTargetKey()).collect(Collectors.joining(",")));
        assertEquals("pmd_perffile", view.getChildren().get(1).getFormShowParameter().getCustomParam("coordbizobject"));
        assertEquals("hrcs_coordstrategy61", ((ListShowParameter) view.getChildren().get(2).getFormShowParameter()).getBillFormId());

        // A closed callback with an unrelated action id leaves the page open; a child actually
        // returning, here with null data, closes it.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "other", null));
        assertFalse(view.isClosed());
        view.returnFromChild(null);
        assertTrue(view.isClosed());
    }
}
