/*
 * Sets up area instance 900 with area score 100 and existing requirements of 30 (type 61) and 40,
 * then opens the requirement dialog under that area page, whose cache holds a scoring maximum of
 * 90. save() picks a type and score and runs save. The dialog refuses a type already used, a total
 * above the area score, and a total above the scoring maximum.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** An indicator-type requirement of area instance 900: area score 100, scoring max 90, other rows 30 + 40. */
class GenAreaIndReqEditTest {

    private FormView dialog;

    @BeforeEach
    void open() {
        Host.seed(5L, """
            {"pbs_indicatortype": [{"id": 61, "name": "业绩指标"}, {"id": 63, "name": "态度指标"}],
             "hrcs_tips": [{"id": 1, "formid": "epa_genareaindreq", "key": "scoretype", "content": "按类型分配分值"}],
             "epa_genareainstance": [{"id": 900, "areascore": 100.0, "indreqentity": [{"id": 901, "score": 30.0}, {"id": 902, "score": 40.0}]}],
             "epa_genareaindreq": [{"id": 901, "instanceid": 900, "indicatortype": {"id": 61, "_entity": "pbs_indicatortype"}, "score": 30.0}]}""");
        FormView area = Host.open("epa_genareainstance", null, 900L, Map.of());
        // The dialog takes the scoring maximum from its parent's page cache, which is why the
        // limit in the error reads 90.
        area.getPageCache().put("maxScoreOfSystem", "90");
        // indReqSize 3 becomes the new requirement's entryseq.
        dialog = Host.open("epa_genareaindreq", area, null, Map.of("instanceid", 900L, "indReqSize", 3, "isAllowEval", true), new GenAreaIndReqEdit());
    }

    /**
     * Returns whether save succeeded, so one dialog can be tried with several type and score
     * pairs.
     */
    private boolean save(long type, String score) {
        dialog.getModel().setValue("indicatortype", Store.row("pbs_indicatortype", type));
        dialog.getModel().setValue("score", new BigDecimal(score));
        return dialog.invokeOperation("save").isSuccess();
    }

    @Test
    void aFittingScoreSavesTheRequirement() {
        // Type 63 with 15 gives 30 + 40 + 15 = 85, within both 100 and 90.
        assertTrue(save(63L, "15"));
        // The tip text for scoretype is loaded from hrcs_tips into the control's metadata.
        assertTrue(Host.has(dialog, "epa_genareaindreq: updateControlMetadata scoretype {tips=text: 按类型分配分值}"));
        assertEquals(3, Store.row("epa_genareaindreq", dialog.getModel().getDataEntity().getPkValue()).getInt("entryseq"));
    }

    @Test
    void aRepeatedTypeOrTooHighTotalIsRefused() {
        // Type 61 is already used by requirement 901.
        assertFalse(save(61L, "10"));
        // 30 + 40 + 35 = 105 exceeds the area score of 100.
        assertFalse(save(63L, "35"));
        // 30 + 40 + 25 = 95 stays within 100 but exceeds the maximum of 90.
        assertFalse(save(63L, "25"));
        assertTrue(Host.has(dialog, "epa_genareaindreq: showErrorNotification 指标类型“业绩指标”已存在，请重新选择。"));
        assertTrue(Host.has(dialog, "epa_genareaindreq: showErrorNotification 设置的指标类型分值不能超过区域分值"));
        assertTrue(Host.has(dialog, "epa_genareaindreq: showErrorNotification 设置的指标类型分值不能超过分制最高基准分90"));
    }
}
