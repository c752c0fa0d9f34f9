/*
 * Exercises the activity edit page under the activity list. A new page gets its name, period,
 * form, workflow, permission setting and summary flags from execute scheme 204 and scheme 400,
 * plus one blank policy guide per language. The policy tab switches the one rich-text editor
 * between the guides of each language: unsaved edits are kept, the data is marked changed, and
 * refreshing shows the current tab's guide. Activity 102, which has no scheme, refuses summary
 * rule setup and loses isneedmpgenway on save.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The activity edit page: defaults from the execute scheme, the summary panel, the policy guide per language tab. */
class EvaluationActivityEditTest {

    /**
     * Activity 101 belongs to scheme 400 and has a Chinese and an English guide; activity 102 has
     * no scheme and a single guide.
     */
    private static final String SEED = """
        {"pbs_perfparamconfig": [{"id": 1, "number": "EPA_ISOPENPERFSUM", "value": "1"}],
         "perm_grant": [{"id": 1, "user": 5, "entity": "epa_activity", "permitem": "1//K7E3YE3D6"},
                        {"id": 2, "user": 5, "entity": "epa_activity", "permitem": "37LTQSOQE94P"}],
         "inte_language": [{"id": 1, "number": "zh_CN", "name": "中文"}, {"id": 2, "number": "en_US", "name": "English"}],
         "hbss_cycletype": [{"id": 1363180109330260992, "name": "季度"}],
         "hbss_timestamp": [{"id": 1104, "name": "Q4", "number": "103040_S", "cycletype": {"id": 1363180109330260992, "_entity": "hbss_cycletype"}}],
         "epa_objectscope": [{"id": 21, "name": "销售部"}], "epa_assessform": [{"id": 31}], "epa_perfworkflow": [{"id": 300}],
         "epa_scheme": [{"id": 400, "org": {"id": 10}, "cycletype": {"id": 1363180109330260992, "_entity": "hbss_cycletype"},
                         "isneedmpgenway": true, "mpgenway": "1", "isgenextmpsop": true, "mpsopcategory": "Y"}],
         "epa_executescheme": [{"id": 204, "scheme": {"id": 400, "_entity": "epa_scheme"}, "timetag": {"id": 1104, "_entity": "hbss_timestamp"},
             "assessscope": {"id": 21, "_entity": "epa_objectscope"}, "assessform": {"id": 31, "_entity": "epa_assessform"},
             "perfworkflow": {"id": 300, "_entity": "epa_perfworkflow"}}],
         "epa_processpermsetting": [{"id": 601, "excutescheme": 204, "iscurrentversion": "0"}],
         "epa_activity": [{"id": 101, "name": "2024Q4考核", "activitystatus": "10", "year": "2024-01-01", "period": "2024Q4",
             "scheme": {"id": 400, "_entity": "epa_scheme"}, "executescheme": {"id": 204, "_entity": "epa_executescheme"},
             "assessform": {"id": 31, "_entity": "epa_assessform"}, "perfworkflow": {"id": 300, "_entity": "epa_perfworkflow"},
             "processpermsetting": {"id": 601, "_entity": "epa_processpermsetting"}, "mpgenway": "2", "isneedmpgenway": true,
             "perfpolicyentry": [{"locale": {"id": 1, "_entity": "inte_language"}, "policyguide": "冲刺全年目标"},
                                 {"locale": {"id": 2, "_entity": "inte_language"}, "policyguide": "close the year"}]},
           {"id": 102, "name": "独立活动", "activitystatus": "30", "year": "2024-01-01", "isneedmpgenway": true, "mpgenway": "1",
             "perfpolicyentry": [{"locale": {"id": 1, "_entity": "inte_language"}, "policyguide": "独立"}]}]}""";

    private ListView list;

    @BeforeEach
    void seed() {
        // The combo rows declare the values allowed for mpgenway and for the startup dialog's
        // radio group before SEED is loaded.
        Host.seed(5L, """
            {"standin_combo": [{"id": 1, "entity": "epa_activity", "field": "mpgenway", "value": "1"},
                               {"id": 2, "entity": "epa_activity", "field": "mpgenway", "value": "2"},
                               {"id": 3, "entity": "epa_activitystartup", "field": "radiogroupfield", "value": "2"}]}""", SEED);
        list = ListView.create("epa_activity", null);
        list.open();
    }

    @Test
    void aNewActivityTakesItsDefaultsFromTheExecuteScheme() {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epa_activity");
        // No pk is given, so the page is new; executescheme and year are the only inputs it
        // receives.
        p.setCustomParams(new HashMap<>(Map.of("executescheme", 204L, "year", Store.parseDate("2024-01-01"))));
        FormView page = FormView.create(p, list, new EvaluationActivityEdit());
        page.open();
        page.invokeOperation("save");

        // The saved row is looked up by the page's own pk, since the number is assigned on save.
        DynamicObject saved = Store.row("epa_activity", page.getModel().getDataEntity().getPkValue());
        // Name and period come from year 2024, Q4 and scope 销售部; assessform 31, perfworkflow 300
        // and processpermsetting 601 come from execute scheme 204.
        assertEquals("2024Q4销售部考核活动 2024Q4 2024年4季度 epa_activity-000001 31 300 601", saved.getString("name") + " " + saved.getString("period")
            + " " + saved.getString("periodname") + " " + saved.getString("number") + " " + saved.getLong("assessform.id")
            + " " + saved.getLong("perfworkflow.id") + " " + saved.getLong("processpermsetting.id"));
        // Both flags are true on scheme 400 and are copied into the activity.
        assertTrue(saved.getBoolean("isneedmpgenway") && saved.getBoolean("isgenextmpsop"));
        assertTrue(Host.has(page, "epa_activity: setVisible true flexpanelap4"));
        // Two languages are seeded, so the new activity gets two policy rows, each with a
        // single-space guide.
        assertEquals(List.of(" ", " "), saved.getDynamicObjectCollection("perfpolicyentry").stream().map(r -> r.getString("policyguide")).collect(Collectors.toList()));
    }

    @Test
    void theGuideFollowsTheLanguageTabAndSaveAndStartLeadsToProcessManagement() {
        FormView.defineControl("result", Label.class);
        // The startup and result forms need these plugins so that their clicks below do something.
        FormView.bindPlugins("epa_activitystartup", ActivityStartUpPlugin.class.getName());
        FormView.bindPlugins("epa_activitysaveandstart", ActivitySaveAndStartResultFormPlugin.class.getName());
        FormView page = Host.open("epa_activity", list, 101L, Map.of(), new EvaluationActivityEdit());
        RichTextEditor editor = page.getControl("policyeditorap");
        // Tab "2" is the second language; the editor's text is stored into that language's row
        // when the tab changes.
        page.fireTabSelected("policytabap", "2");
        editor.setText("close the year strong");
        page.fireTabSelected("policytabap", "1");
        // Switching back shows the first language's stored guide, not the text just typed.
        assertEquals("冲刺全年目标", editor.getText());

        page.invokeOperation("savestart");
        FormView startup = page.lastOpenChild();
        // Clicks flexpanelap31 on the startup dialog before confirming with btnok.
        startup.fireClick("flexpanelap31");
        startup.fireClick("btnok");
        page.lastOpenChild().fireClick("btntoproc");

        // Row index 1 is the English row; savestart has saved the text typed on tab "2".
        assertEquals("close the year strong", Store.row("epa_activity", 101L).getDynamicObjectCollection("perfpolicyentry").get(1).getString("policyguide"));
        assertTrue(Host.has(page, "epa_activity: invokeOperation startupactivity"));
        assertTrue(Host.has(page, "epa_activity: showForm epa_processmanage MainNewTabPage VIEW \"执行过程管理-2024Q4考核\" pk=101"));
        assertTrue(page.isClosed());
    }

    @Test
    void theGuideTypedInTheFirstShownTabIsKeptOnTheFirstSwitch() {
        FormView page = Host.open("epa_activity", list, 101L, Map.of(), new EvaluationActivityEdit());
        RichTextEditor editor = page.getControl("policyeditorap");
        // The text is typed before any tab switch; the first switch must store it into the first
        // tab's row.
        editor.setText("冲刺全年目标，稳中求进");
        page.fireTabSelected("policytabap", "2");
        page.fireTabSelected("policytabap", "1");
        assertEquals("冲刺全年目标，稳中求进", editor.getText());
    }

    @Test
    void switchingTheLanguageTabKeepsAnEditedGuideUnsaved() {
        FormView page = Host.open("epa_activity", list, 101L, Map.of(), new EvaluationActivityEdit());
        RichTextEditor editor = page.getControl("policyeditorap");
        page.fireTabSelected("policytabap", "2");
        // A tab switch that changes no text leaves the model unmarked.
        assertFalse(page.getModel().getDataChanged());
        editor.setText("close the year strong");
        page.fireTabSelected("policytabap", "1");
        // Storing an edited guide marks the model changed, though nothing is saved.
        assertTrue(page.getModel().getDataChanged());
    }

    @Test
    void aRefreshOnAnotherLanguageTabShowsThatTabsGuide() {
        FormView page = Host.open("epa_activity", list, 101L, Map.of(), new EvaluationActivityEdit());
        page.fireTabSelected("policytabap", "2");
        // After the refresh the editor shows the guide of tab "2", the tab still selected.
        page.invokeOperation("refresh");
        assertEquals("close the year", ((RichTextEditor) page.getControl("policyeditorap")).getText());
    }

    @Test
    void anActivityWithoutSchemeTakesNoSummaryRule() {
        FormView page = Host.open("epa_activity", list, 102L, Map.of(), new EvaluationActivityEdit());
        // Activity 102 has no scheme, so mpruleset fails with a tip.
        assertFalse(page.invokeOperation("mpruleset").isSuccess());
        page.invokeOperation("save");

        assertTrue(Host.has(page, "epa_activity: showTipNotification 独立创建的活动不支持汇总规则设置。"));
        // The seeded true isneedmpgenway is false after the save.
        assertFalse(Store.row("epa_activity", 102L).getBoolean("isneedmpgenway"));
    }
}
