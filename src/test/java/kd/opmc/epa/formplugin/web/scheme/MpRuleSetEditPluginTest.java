/*
 * Drives the focus rule dialog through MpRuleSetEditPlugin, reading its records, its model and the
 * rule set it caches as JSON under "mprule". open passes the scheme id as a custom parameter and a
 * close callback aimed at the Scheme plug-in, so a closing dialog hands its rule set to
 * Scheme.returned. MpRuleCustomTagPluginTest reuses LAYOUT, open and cached.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;

/** The focus rule dialog of scheme 11: the tags of its quarter and year periods, weights that must make 100. */
class MpRuleSetEditPluginTest {

    /** The dialog's combos, check boxes and weight fields of the tags used here, and its custom-tag panel. */
    static final String LAYOUT = """
        {"standin_combo": [{"entity": "epa_mpruleset", "field": "weightset", "value": "1"}, {"entity": "epa_mpruleset", "field": "weightset", "value": "2"},
           {"entity": "epa_mpruleset", "field": "erdealrule", "value": "1"}],
         "epa_mpruleset": [{"id": 1, "weightset": "1", "erdealrule": "1", "mpformula": "", "q1": false, "q2": false, "q3": false, "q4": false, "y": false,
           "q1weight": 0.0, "q2weight": 0.0, "q3weight": 0.0, "q4weight": 0.0, "yweight": 0.0}],
         "epa_mpruleentry": [{"id": 1, "custom": false, "customweight": 0.0, "customname": ""}],
         "standin_default": [{"id": 1, "entity": "epa_mpruleentry", "field": "custom", "value": true}]}
        """;

    /** The scheme page that opens the dialog; keeps the rule set it returns. */
    static final class Scheme extends AbstractFormPlugin {
        /**
         * Stays null until the dialog closes through the callback; the weight test casts it to
         * MpRuleSetVO.
         */
        Object returned;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            this.returned = e.getReturnData();
        }
    }

    /**
     * JUnit makes a new test instance per test method by default, so returned does not carry over
     * between tests.
     */
    private final Scheme scheme = new Scheme();

    @BeforeEach
    void seed() {
        SchemeSeed.reset(SchemeSeed.BASE, LAYOUT);
    }

    /** The dialog, opened from scheme 11's page. */
    FormView open() {
        return open(11L);
    }

    /** The dialog, opened from this scheme's page. */
    FormView open(long schemeId) {
        // A non-null pk opens the scheme page in EDIT status on the stored row, with the Scheme
        // plug-in attached as the callback's receiver.
        FormView page = SchemeSeed.page("epa_scheme", schemeId, null, scheme);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epa_mpruleset");
        p.setCustomParam("scheme", schemeId);
        p.setCloseCallBack(new CloseCallBack(scheme, "mprule"));
        FormView dialog = FormView.create(p, page, new MpRuleSetEditPlugin());
        dialog.open();
        return dialog;
    }

    /**
     * Parses the page cache's "mprule" JSON into a new MpRuleSetVO on each call, so changing the
     * result does not touch the dialog.
     */
    static MpRuleSetVO cached(FormView dialog) {
        return JSON.parseObject(dialog.getPageCache().get("mprule"), MpRuleSetVO.class);
    }

    @Test
    void weightsOfTheSchemesTagsAreReturnedWhenTheyMakeAHundred() {
        FormView dialog = open();
        // With the weightset "1" that LAYOUT seeds, the saved formula averages the five tags as
        // (Q1+Q2+Q3+Q4+Y)/5.
        assertTrue(dialog.getRecords().contains("epa_mpruleset: setVisible false m1flexpanelap"));
        assertEquals("(Q1+Q2+Q3+Q4+Y)/5", cached(dialog).getMpformulaForSave());

        dialog.getModel().setValue("weightset", "2");
        // With weightset "2" the formula turns into a weighted sum, each tag at the 0.0 weight
        // LAYOUT gives it.
        assertEquals("Q1*0%+Q2*0%+Q3*0%+Q4*0%+Y*0%", dialog.getModel().getValue("mpformula"));
        // Four tags at 20 make 80, short of 100, so OK is refused and the dialog stays open.
        for (String tag : new String[] {"q1", "q2", "q3", "q4"}) {
            dialog.getModel().setValue(tag + "weight", new BigDecimal("20"));
        }
        dialog.fireClick("btnok");
        assertTrue(dialog.getRecords().contains("epa_mpruleset: showErrorNotification 权重之和须=100"));
        assertFalse(dialog.isClosed());

        // Y at 20.00 brings the sum to exactly 100; the saved formula still prints it as 20%.
        dialog.getModel().setValue("yweight", new BigDecimal("20.00"));
        dialog.fireClick("btnok");
        assertEquals("Q1*20%+Q2*20%+Q3*20%+Q4*20%+Y*20%", ((MpRuleSetVO) scheme.returned).getMpformulaForSave());
        assertTrue(dialog.isClosed());
    }

    @Test
    void aSchemeWithoutCycleTypeOpensWithoutTags() {
        // a new scheme, its cycle type not chosen yet
        Store.seed("{\"epa_scheme\": [{\"id\": 12, \"name\": \"新方案\"}]}");
        FormView dialog = open(12L);

        // Scheme 12 has neither cycletype nor period entries, and the q1 panel is hidden.
        assertTrue(dialog.getRecords().contains("epa_mpruleset: setVisible false q1flexpanelap"));
    }
}
