/*
 * Opens group editors for activity 100 as user 5, under an F7 page that itself sits under a
 * process execution page. Label controls are defined for the five keys that the plug-in sets text
 * on or clicks. One test drives the import, export and guide clicks on group 900. The other shows
 * import refused for a group in use, both links hidden for a custom-only group, and export
 * cancelled for a user without the grant.
 */
package kd.opmc.epa.formplugin.web.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The group editor inside an activity: its area pages, import, template export and indicator guide. */
class IndicatorGroupEditPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed(IndicatorSeed.GROUPS);
        RequestContext.set(5L, 0L);
        // Each of these keys is defined as a label before any page opens, so the plug-in can set
        // text on it and a click can be fired.
        for (String key : new String[] {"scoresystem", "scorecalcway", "guideap", "imptlap1", "exportlap"}) {
            FormView.defineControl(key, Label.class);
        }
    }

    private static FormView open(long groupId) {
        FormView execute = IndicatorSeed.page("epa_processexecute", null);
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epa_indicatorgroup");
        p.setPkId(groupId);
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("activityid", "100");
        // Both parent pages carry no plug-ins and only give the editor its place in the page tree.
        FormView view = FormView.create(p, IndicatorSeed.page("epa_indicatorgroupf7", execute), new IndicatorGroupEditPlugin());
        view.open();
        return view;
    }

    @Test
    void drivesAreasImportExportAndGuide() {
        FormView view = open(900L);
        // Group 900 gets one child page for each area instance, in entry order: 910, then 920.
        assertEquals(List.of(910L, 920L), view.getChildren().stream().map(c -> ((BaseShowParameter) c.getFormShowParameter()).getPkId()).toList());

        view.fireClick("imptlap1");
        view.fireClick("exportlap");
        view.fireClick("guideap");
        // The guide child returns texts keyed by locale, and the text for locale 1 replaces the
        // stored guide of group 900.
        view.returnFromChild("{\"1\":\"Targets and weights\",\"2\":\"Targets\"}");

        // The import dialog gets score system 400's bounds and form 300's accuracy and calculation
        // way; the guide dialog gets the stored guide text under locale 1.
        assertTrue(view.getRecords().containsAll(List.of("epa_indicatorgroup: scorecalcway.setText(加权计算)",
            "epa_indicatorgroup: showForm epa_indicatorimportstart Modal {scoresystemid=400, indicatorgroupid=900, numaccuracy=2, "
                + "scorecalcway=1, maxscore=100, minscore=0, isgroup=true}",
            "epa_indicatorgroup: showForm epa_indicatorguide Modal {indguide={\"1\":\"Fill in targets\"}} callback=epa_indicatorguide")));
        assertTrue(view.getRecords().stream().anyMatch(r -> r.startsWith("epa_indicatorgroup: download file:")));
        assertEquals("Targets and weights", Store.row("epa_indicatorgroup", 900L)
            .getDynamicObjectCollection("indicatorguide").get(0).getString("indguide"));
    }

    @Test
    void aGroupInUseOrOfCustomAreasOnlyOrWithoutPermissionRefusesImport() {
        // Object 700 refers to group 900 with assessstaus 20, which makes the group count as in
        // use. The import link is hidden, and a click on it still ends in an error.
        Store.seed("{\"epa_actevalobj\": [{\"id\": 700, \"indigroup\": {\"id\": 900}, \"assessstaus\": \"20\"}]}");
        FormView inUse = open(900L);
        inUse.fireClick("imptlap1");
        assertTrue(inUse.getRecords().containsAll(List.of("epa_indicatorgroup: guideap.setText(查看指标填写指引)",
            "epa_indicatorgroup: setVisible false imptlap1",
            "epa_indicatorgroup: showErrorNotification 存在制定对象引用了该“epa_indicatorgroup_base”并已启动或完成了指标制定，不支持导入指标。")));

        // Group 901 has only custom area 6, so both the import and the export link are hidden.
        assertTrue(open(901L).getRecords().contains("epa_indicatorgroup: setVisible false imptlap1,exportlap"));

        // User 6 holds no grant, so the export click is cancelled and no download is recorded.
        RequestContext.set(6L, 0L);
        FormView noRight = open(901L);
        noRight.fireClick("exportlap");
        assertTrue(noRight.getRecords().contains("epa_indicatorgroup: exportlap.click cancelled"));
    }
}
