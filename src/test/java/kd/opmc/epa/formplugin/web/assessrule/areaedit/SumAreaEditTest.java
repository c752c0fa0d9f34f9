/*
 * Tests the summary area card by opening it under an assessment form page whose plugin keeps
 * whatever the card returns on close. The seed gives area fields 51 and 52 as preset and 53 as not
 * preset. Config 301 names the area and relabels fields 51 and 53. Each test opens the card with a
 * status and a conftype, checks the recorded control changes, then opens the config form and
 * returns from it. In confedit the config's own id is edited and handed back. Otherwise a copy is
 * opened for viewing, and a null return leaves the card open.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The summary area card: labels from its config, and the config form it opens for editing. */
class SumAreaEditTest {

    /** The assessment form that drew the card; keeps what came back. */
    static final class Form extends AbstractFormPlugin {
        /**
         * Holds the return data of the last close callback; it stays null until the card closes.
         */
        Object returned;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            this.returned = e.getReturnData();
        }
    }

    private final Form form = new Form();

    @BeforeEach
    void seed() {
        // Clearing first keeps rows from earlier tests out of this seed.
        Store.reset();
        // Single quotes are turned into double quotes so the text parses as JSON.
        Store.seed(("{'epa_areafield': [{'id': 51, 'number': 'ose', 'areareg': {'id': 5}, 'issyspreset': true},"
            + "{'id': 52, 'number': 'ole', 'areareg': {'id': 5}, 'issyspreset': true},"
            + "{'id': 53, 'number': 'evalcomment', 'areareg': {'id': 5}, 'issyspreset': false}],"
            + "'epa_sumconf': [{'id': 301, 'areacustname': '综合评价', 'entryentity': ["
            + "{'areafield': {'id': 51, '_entity': 'epa_areafield'}, 'fieldcustname': '综合得分'},"
            + "{'areafield': {'id': 53, '_entity': 'epa_areafield'}, 'fieldcustname': '上级评语'}]}]}").replace('\'', '"'));
    }

    private FormView open(OperationStatus status, String confType) {
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId("epa_assessform");
        // The parent page carries the Form plugin, so the close callback set on the card reaches
        // it.
        FormView parent = FormView.create(formParameter, null, form);
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epa_sumarea");
        p.setStatus(status);
        p.setCustomParam("confid", 301L);
        p.setCustomParam("conftype", confType);
        // Form ignores the callback key and keeps only the returned data.
        p.setCloseCallBack(new CloseCallBack(form, "epa_sumarea"));
        FormView view = FormView.create(p, parent, new SumAreaEdit());
        view.open();
        return view;
    }

    @Test
    void labelsComeFromTheConfigAndItsEditedIdGoesBackToTheForm() {
        FormView view = open(OperationStatus.EDIT, "confedit");
        // containsAll does not check order, so this only proves that ose was both hidden and shown
        // at some point.
        assertTrue(view.getRecords().containsAll(List.of("epa_sumarea: setVisible false ose",
            "epa_sumarea: updateControlMetadata lblareaname {caption=综合评价}",
            "epa_sumarea: setVisible true ose", "epa_sumarea: updateControlMetadata evalcomment {caption=上级评语}")));

        view.invokeOperation("editarea");
        assertEquals(301L, ((BaseShowParameter) view.lastOpenChild().getFormShowParameter()).getPkId());
        // Returning an id from the config form closes the card and passes the same id on to Form.
        view.returnFromChild(301L);
        assertTrue(view.isClosed());
        assertEquals(301L, form.returned);
    }

    @Test
    void outsideConfEditTheConfigIsCopiedAndAClosedConfigFormChangesNothing() {
        FormView view = open(OperationStatus.VIEW, "confadd");
        assertTrue(view.getRecords().contains("epa_sumarea: setVisible true areaviewap"));

        view.invokeOperation("view");
        BaseShowParameter conf = (BaseShowParameter) view.lastOpenChild().getFormShowParameter();
        assertEquals(OperationStatus.VIEW, conf.getStatus());
        // A new id shows that the config was copied rather than opened in place.
        assertNotEquals(301L, conf.getPkId());
        // The copy keeps the area name of config 301.
        assertEquals("综合评价", Store.row("epa_sumconf", conf.getPkId()).getString("areacustname"));
        // A null return, as from a closed config form, leaves the card open.
        view.returnFromChild(null);
        assertFalse(view.isClosed());
    }
}
