/*
 * Holds JSON seed rows shared by the scheme and permission tests, and helpers that reset the Store
 * and open forms on it. reset clears the Store, seeds each string in order and sets the request
 * context; tests call it first and may add rows afterwards with Store.seed. PLANS refers to scheme
 * 11, scope 21, workflow 51, forms 61 and 62 and time tags from BASE, so it is seeded after BASE.
 * PERMISSION_LAYOUT contains %1$s placeholders and has to go through String.format with the form
 * id before it is seeded. page and open build a show parameter, create the view with the given
 * plug-ins and open it before returning.
 */
package kd.opmc.epa.formplugin.web.scheme;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Seed rows shared by the scheme and permission tests, and the pages that open their forms. */
public final class SchemeSeed {

    /**
     * Scheme 11 (quarter and year periods) with scopes 21, 22 and the system time tags; assess forms 61
     * (weighted) and 62 (average weight, the weight field hidden) with an employee, an indicator and a
     * summary area; perf workflow 51 (target 1 on flow 91: nodes 1101 formulate, 1102 audit; evaluation 4
     * on flow 92: node 1201 score; result confirm 8); score contents 1401 (shown by areas 1411, 1412 on
     * node 4) and 1402 (1413); user 5 may add plans and edit the scheme.
     */
    public static final String BASE = """
        {"epa_scheme": [{"id": 11, "name": "年度考核", "number": "S01", "schstatus": "10", "cycletype": {"id": 1010, "number": "1010_S", "_entity": "hbss_cyclescheme"},
           "periodconfentity": [{"pcycletype": {"id": 1030, "number": "1030_S", "_entity": "hbss_cyclescheme"}}, {"pcycletype": {"id": 1010, "number": "1010_S", "_entity": "hbss_cyclescheme"}}]}],
         "epa_objectscope": [{"id": 21, "name": "研发部", "scheme": 11}, {"id": 22, "name": "销售部", "scheme": 11}],
         "hbss_timestamp": [{"id": 200, "name": "Q1", "issyspreset": "1"}, {"id": 201, "name": "Q2", "issyspreset": "1"},
           {"id": 202, "name": "Q3", "issyspreset": "1"}, {"id": 203, "name": "Q4", "issyspreset": "1"}, {"id": 204, "name": "Y", "issyspreset": "1"}],
         "epa_normalconf": [{"id": 73, "areacustname": "业绩指标", "entryentity": [
           {"id": 731, "areafield": {"id": 1539295507585707009, "_entity": "epa_areafield"}, "fieldcustname": "指标名称", "seq": 1, "showarea": "1", "ismustinput": true},
           {"id": 732, "areafield": {"id": 1539295507585707008, "_entity": "epa_areafield"}, "fieldcustname": "权重", "seq": 2, "showarea": "1", "ismustinput": true}]}],
         "epa_sumconf": [{"id": 72, "areacustname": "汇总信息区", "entryentity": [{"id": 721, "areafield": {"id": 1539882436073115648, "_entity": "epa_areafield"}, "seq": 1, "showarea": "1"}]}],
         "epa_empinfoconf": [{"id": 71, "entryentity": [{"id": 711, "areafield": {"id": 85, "_entity": "epa_areafield"}, "seq": 1, "isshow": true}]}],
         "epa_assessform": [
           {"id": 61, "name": "年度考核表", "scorecalcway": "1", "empinfoconf": {"id": 71, "_entity": "epa_empinfoconf"}, "sumconf": {"id": 72, "_entity": "epa_sumconf"},
            "areaconfentry": [{"areareg": 2, "areaconf": 73, "seq": 1}, {"areareg": 5, "areaconf": 72, "seq": 2}]},
           {"id": 62, "name": "平均考核表", "scorecalcway": "3", "empinfoconf": {"id": 71, "_entity": "epa_empinfoconf"}, "sumconf": {"id": 72, "_entity": "epa_sumconf"},
            "areaconfentry": [{"areareg": 2, "areaconf": 73, "seq": 1}, {"areareg": 5, "areaconf": 72, "seq": 2}]}],
         "pbs_workflow": [{"id": 91, "name": "目标制定流程", "publishstatus": "20", "entryentity": [{"flowdefproc": 93}]},
           {"id": 92, "name": "评估流程", "publishstatus": "20", "entryentity": [{"flowdefproc": 94}]}],
         "pbs_flowdefnode": [{"id": 1101, "defproc": 93, "name": "制定", "nodetype": {"id": 1010, "_entity": "pbs_nodetype"}, "entryseq": 1},
           {"id": 1102, "defproc": 93, "name": "审核", "nodetype": {"id": 1020, "_entity": "pbs_nodetype"}, "entryseq": 2},
           {"id": 1201, "defproc": 94, "name": "评分", "nodetype": {"id": 1732060830863766528, "_entity": "pbs_nodetype"}, "entryseq": 1}],
         "pbs_flowdefrole": [{"id": 1301, "defnode": 1102, "reviewercanedit": true}],
         "epa_perfworkflow": [{"id": 51, "name": "年度绩效流程",
           "entryentity": [{"node": 1, "isshow": true, "customname": "制定目标"}, {"node": 4, "isshow": true, "customname": "绩效评估"}, {"node": 8, "isshow": true, "customname": "结果确认"}],
           "flowentry": [{"passnode": 1, "flowid": 91, "isdefaultflow": true, "isenable": true}, {"passnode": 4, "flowid": 92, "isdefaultflow": true, "isenable": true}]}],
         "epa_scorecontent": [{"id": 1401, "name": "总分", "index": 1}, {"id": 1402, "name": "等级", "index": 2}],
         "epa_scoreshowarea": [{"id": 1411, "name": "全部", "scorecontent": 1401, "assessnode": 0, "index": 1},
           {"id": 1412, "name": "本节点", "scorecontent": 1401, "assessnode": 4, "index": 1}, {"id": 1413, "name": "全部等级", "scorecontent": 1402, "assessnode": 0, "index": 2}],
         "bos_formmeta": [{"id": 1, "number": "epa_scheme", "bizappid": "epa"}],
         "perm_grant": [{"id": 1, "user": 5, "entity": "epa_executescheme", "permitem": "47156aff000000ac"},
           {"id": 2, "user": 5, "entity": "epa_scheme", "permitem": "4715a0df000000ac"}]}
        """;

    /** Plans of scope 21: 301 (Q1), 302 (Y, used by activity 101), 303 (Q2, average-weight form). */
    public static final String PLANS = """
        {"epa_executescheme": [
           {"id": 301, "name": "年度考核-Q1-研发部", "scheme": 11, "timetag": {"id": 200, "_entity": "hbss_timestamp"}, "assessscope": {"id": 21, "_entity": "epa_objectscope"},
            "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}, "assessform": {"id": 61, "_entity": "epa_assessform"}},
           {"id": 302, "name": "年度考核-Y-研发部", "scheme": 11, "timetag": {"id": 204, "_entity": "hbss_timestamp"}, "assessscope": {"id": 21, "_entity": "epa_objectscope"},
            "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}, "assessform": {"id": 61, "_entity": "epa_assessform"}},
           {"id": 303, "name": "年度考核-Q2-研发部", "scheme": 11, "timetag": {"id": 201, "_entity": "hbss_timestamp"}, "assessscope": {"id": 21, "_entity": "epa_objectscope"},
            "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}, "assessform": {"id": 62, "_entity": "epa_assessform"}}],
         "epa_activity": [{"id": 101, "name": "年度考核活动", "scheme": 11, "executescheme": {"id": 302, "_entity": "epa_executescheme"},
           "perfworkflow": {"id": 51, "_entity": "epa_perfworkflow"}}]}
        """;

    /** The fields of the two permission forms (form id given by the caller): the flow combo, cards, area rows with field rows, scope rows. */
    public static final String PERMISSION_LAYOUT = """
        {"standin_combo": [{"entity": "%1$s", "field": "workflow", "value": "91"}, {"entity": "%1$s", "field": "workflow", "value": "92"}],
         "%1$s": [{"id": 1, "excutescheme": {"id": 0, "_entity": "epa_executescheme"}, "permissid": 0, "permissnumber": "", "permissname": "", "workflow": "",
           "actentryentity": [{"activitynode": {"id": 0, "_entity": "pbs_assessnode"}, "isactselected": false, "activityname": ""}],
           "nodeentryentity": [{"flownode": {"id": 0, "_entity": "pbs_flowdefnode"}, "isnodeselected": false, "nodeseq": 0}],
           "contentareaentry": [{"areapageid": 0, "areapageinsid": 0, "areapageinsname": "", "areadisplayitem": false, "areamodifyitem": false,
             "displaysettings": "", "updatesettings": "", "areaseq": 0, "contentfieldentry": [{"areafieldid": 0, "areafieldinsid": 0, "areafieldname": "",
             "fielddisplayitem": false, "fieldmodifyitem": false, "fieldmustinputitem": false, "fielddissettings": "", "fieldupsettings": "", "requiredsettings": "", "fieldseq": 0}]}],
           "scopeareaentry": [{"scorecontent": {"id": 0, "_entity": "epa_scorecontent"}, "scoreshowarea": {"id": 0, "_entity": "epa_scoreshowarea"},
             "score": 0, "scope": 0, "scopeseq": 0}]}]}
        """;

    /**
     * Private so the class is only used through its static members.
     */
    private SchemeSeed() {
    }

    /** Resets the store and seeds these rows (user 5). */
    public static void reset(String... seeds) {
        // Store.reset comes before any seed so rows saved by an earlier test cannot mix with the
        // new ones.
        Store.reset();
        // Seeds are applied in argument order, so a later string may refer to rows of an earlier
        // one, as in reset(BASE, PLANS); with no arguments the Store stays empty but the context
        // is still set.
        for (String seed : seeds) {
            Store.seed(seed);
        }
        // Each reset signs in as user 5, the one granted rights in perm_grant of BASE; the second
        // value here is 10, while WfSeed.reset passes 0.
        kd.bos.context.RequestContext.set(5L, 10L);
    }

    /** The controls of these keys are made of this class in the forms opened afterwards. */
    public static void controls(Class<? extends Control> type, String... keys) {
        // One defineControl call per key, and with no keys nothing is registered; call this before
        // page or open for the form that must show these controls.
        for (String key : keys) {
            FormView.defineControl(key, type);
        }
    }

    /** An opened page of this form on the stored row pk (no plug-ins when none are given). */
    public static FormView page(String formId, Object pk, FormView parent, IFormPlugin... plugins) {
        // BaseShowParameter carries the pk and status set below.
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        // A null pk opens the form in ADDNEW status and any other pk in EDIT: page("epa_scheme",
        // 11L, null, scheme) edits stored scheme 11, while the card test's parent, with a null pk,
        // opens as a new form.
        p.setStatus(pk == null ? kd.bos.bill.OperationStatus.ADDNEW : kd.bos.bill.OperationStatus.EDIT);
        // parent is null in the calls made here, so those pages have no parent view.
        FormView view = FormView.create(p, parent, plugins);
        // The view is opened before it is returned, so callers can read its records and model
        // straight away.
        view.open();
        return view;
    }

    /** A form with these custom parameters (name, value, ...), opened. */
    public static FormView open(String formId, FormView parent, IFormPlugin plugin, Object... params) {
        // Unlike page, no pk or status is set; the form gets only its id and the custom
        // parameters.
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // params is read as name, value pairs with i stepping by 2: ("schemeId", 11L) sets one
        // parameter schemeId = 11. An odd count makes params[i + 1] run past the end and throw
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        // Exactly one plug-in is attached, where page takes any number.
        FormView view = FormView.create(p, parent, plugin);
        view.open();
        return view;
    }
}
