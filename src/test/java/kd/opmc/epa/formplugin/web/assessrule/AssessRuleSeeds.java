/*
 * Shared fixture for the assessment rule tests: JSON seed constants written with single quotes, a
 * seeder, and openers that build forms with given plug-ins. COMBOS holds combo items, FORM holds
 * form 201 with its area registrations, fields and configs, and FLOW holds workflow 802 with its
 * process, nodes and roles plus the rows of the two node sub-forms. Tests call seed first, then
 * open or openWorkflow, and clickNode only once an editor is open. The openers read rows from the
 * freshly seeded Store.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Container;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Seed data and openers shared by the assessment rule tests. */
final class AssessRuleSeeds {

    /** Combo items first: a field's kind is fixed when the form's rows are seeded. */
    static final String COMBOS = "{'standin_combo': ["
        + "{'entity': 'epa_assessform', 'field': 'evasumlimit', 'value': '3', 'name': '不限制'},"
        + "{'entity': 'epa_assessform', 'field': 'evasumlimit', 'value': '4', 'name': '按权重比例限制'},"
        + "{'entity': 'epa_assessform', 'field': 'indweightctrl', 'value': '2', 'name': '等于区域权重'},"
        + "{'entity': 'epa_assessform', 'field': 'indweightctrl', 'value': '3', 'name': '平均'},"
        + "{'entity': 'epa_assessform', 'field': 'consistentwitharea', 'value': '1', 'name': '是'},"
        + "{'entity': 'epa_assessform', 'field': 'areaweightctrl', 'value': '1', 'name': '=100%'},"
        + "{'entity': 'epa_assessform', 'field': 'areascorectrl', 'value': '1', 'name': '=100'},"
        + "{'entity': 'epa_assessform', 'field': 'indscorectrl', 'value': '1', 'name': '=区域分值'}]}";

    /** Form 201: two normal-indicator areas and a plus/minus area whose limits are both 0. */
    static final String FORM = "{'epa_areareg': ["
        + "{'id': 2, 'number': 'epa_normindctrarea', 'name': '常规指标区', 'quantitylimit': 0, 'businesspurpose': '1', 'businesstype': '1'},"
        + "{'id': 3, 'number': 'epa_plusminusarea', 'name': '加减分项区', 'quantitylimit': 1, 'businesspurpose': '1', 'businesstype': '1'},"
        + "{'id': 4, 'number': 'epa_attacharea', 'name': '附件区', 'quantitylimit': 2, 'businesspurpose': '1', 'businesstype': '1'},"
        + "{'id': 20, 'number': 'epa_teamarea', 'name': '团队区', 'quantitylimit': 0, 'businesspurpose': '1', 'businesstype': '2'}],"
        + "'epa_areafield': ["
        + "{'id': 1539295507585707008, 'number': 'weight', 'name': '区域权重', 'index': 4, 'areareg': {'id': 2}},"
        + "{'id': 1539747497394589696, 'number': 'areascore', 'name': '区域分值', 'index': 5, 'areareg': {'id': 2}},"
        + "{'id': 21, 'number': 'indctrname', 'name': '指标名称', 'index': 1, 'areareg': {'id': 2}},"
        + "{'id': 11, 'number': 'empname', 'name': '姓名', 'index': 1, 'areareg': {'id': 1}},"
        + "{'id': 51, 'number': 'ose', 'name': '总分', 'index': 1, 'areareg': {'id': 5}, 'issyspreset': true},"
        + "{'id': 1539882034862772224, 'number': 'ole', 'name': '等级', 'index': 2, 'areareg': {'id': 5}, 'issyspreset': true}],"
        + "'epa_normalconf': [{'id': 321, 'areacustname': '业绩指标 ', 'indweightctrl': '1', 'weight': 60.0, 'areascore': 0.0, 'scoresystem': {'id': 401},"
        + " 'entryentity': [{'areafield': {'id': 1539295507585707008}, 'fieldcustname': '区域权重', 'seq': 4, 'showarea': '1'}]},"
        + "{'id': 322, 'areacustname': '能力指标', 'indweightctrl': '1', 'weight': 40.0, 'areascore': 0.0, 'scoresystem': {'id': 402}}],"
        + "'epa_plusminusconf': [{'id': 331, 'areacustname': '加减分', 'pluslimit': 0.0, 'minuslimit': 0.0}],"
        + "'epa_sumconf': [{'id': 301, 'areacustname': '综合评价', 'entryentity': ["
        + "{'areafield': {'id': 51}, 'fieldcustname': '综合得分', 'seq': 1, 'showarea': '1'},"
        + "{'areafield': {'id': 1539882034862772224}, 'fieldcustname': '等级', 'seq': 2, 'showarea': '1'}]}],"
        + "'epa_empinfoconf': [{'id': 311, 'entryentity': [{'areafield': {'id': 11}, 'seq': 1, 'isshow': true}]}],"
        + "'epa_assessform': [{'id': 201, 'number': 'AF-01', 'name': '年度评估表', 'status': 'C', 'evalway': '1',"
        + " 'scorecalcway': '1', 'numaccuracy': '2', 'scoresystem': {'id': 401}, 'evasumlimit': '3',"
        + " 'limitmaxratio': null, 'limitmaxscore': null, 'limitminscore': null,"
        + " 'consistentwitharea': '0', 'areaweightctrl': '1', 'indweightctrl': '2', 'areascorectrl': '1', 'indscorectrl': '1',"
        + " 'sumperflevel': null, 'normdefname': '常规指标', 'sumconf': 301, 'sumconfnew': 0, 'empinfoconf': 311, 'empinfoconfnew': 0,"
        + " 'areaconfentry': ["
        + "{'areareg': {'id': 2, '_entity': 'epa_areareg'}, 'areaconf': 321, 'areaconfnew': 0},"
        + "{'areareg': {'id': 2, '_entity': 'epa_areareg'}, 'areaconf': 322, 'areaconfnew': 0},"
        + "{'areareg': {'id': 3, '_entity': 'epa_areareg'}, 'areaconf': 331, 'areaconfnew': 0}]}]}";

    /**
     * Workflow 802 (self 40%, superior 60%, one role each) in the perf workflow 701's flow entry, the
     * rights to edit workflows, and the field kinds of the two node sub-forms.
     */
    static final String FLOW = "{'pbs_nodetype': [{'id': 1732060830863766528, 'number': '2010', 'name': '评分'},"
        + "{'id': 2020, 'number': '2020', 'name': '审核'}],"
        + "'perm_grant': [{'user': 5, 'entity': 'epa_perfworkflow', 'permitem': '47156aff000000ac'},"
        + "{'user': 5, 'entity': 'epa_perfworkflow', 'permitem': '4715a0df000000ac'}],"
        + "'pbs_flowdefproc': [{'id': 811, 'name': {'zh_CN': '主流程'}, 'flowseq': 1, 'ismajor': true, 'workflowtype': '2'}],"
        + "'pbs_flowdefnode': ["
        + "{'id': 8111, 'defproc': {'id': 811}, 'name': {'zh_CN': '自评'}, 'nodetype': {'id': 1732060830863766528, '_entity': 'pbs_nodetype'},"
        + " 'nodeweight': 40.0, 'entryseq': 1, 'islast': false, 'ismajor': true},"
        + "{'id': 8112, 'defproc': {'id': 811}, 'name': {'zh_CN': '上级评'}, 'nodetype': {'id': 1732060830863766528, '_entity': 'pbs_nodetype'},"
        + " 'nodeweight': 60.0, 'entryseq': 2, 'islast': true, 'ismajor': true}],"
        + "'pbs_flowdefrole': ["
        + "{'id': 81111, 'defnode': {'id': 8111}, 'flag': 'r1a', 'roleseq': 1, 'roleweight': 100.0, 'minnum': 1, 'outflow': '30',"
        + " 'turnoversort': 1, 'confjson': '{\\\"isevaluate\\\":false,\\\"isgradelevel\\\":false}'},"
        + "{'id': 81121, 'defnode': {'id': 8112}, 'flag': 'r2a', 'roleseq': 1, 'roleweight': 100.0, 'minnum': 1, 'outflow': '30',"
        + " 'turnoversort': 1, 'confjson': '{\\\"isevaluate\\\":false,\\\"isgradelevel\\\":false}'}],"
        + "'pbs_workflow': [{'id': 802, 'name': '研发评估流程', 'workflowtype': '2', 'publishstatus': '10', 'status': 'A',"
        + " 'entryentity': [{'flowdefproc': {'id': 811}}]}],"
        + "'epa_perfworkflow': [{'id': 701, 'flowentry': [{'seq': 1, 'flowid': 802, 'isdefaultflow': true, 'isenable': true, 'passnode': 4}]}],"
        + "'epa_nodeconfig': [{'nodename': {'zh_CN': '-'}, 'nodeweight': 0.0, 'nodetype': {'id': 2020, '_entity': 'pbs_nodetype'},"
        + " 'substitute': {'id': 1, '_entity': 'pbs_roletype'}, 'copyperson': {'id': 1, '_entity': 'pbs_roletype'},"
        + " 'adminorg': {'id': 1, '_entity': 'haos_adminorg'}, 'designee2': [{'fbasedataid': {'id': 1, '_entity': 'bos_user'}}],"
        + " 'handlers': [{'fbasedataid': {'id': 1, '_entity': 'hrpi_employee'}}], 'appointpos': [{'fbasedataid': {'id': 1, '_entity': 'hbpm_position'}}],"
        + " 'adjusetscorelowerlimit': 0.0, 'adjustscoreuplimit': 0.0}],"
        + "'epa_noderoleconfig': [{'roleweight': 0.0, 'rolename': {'zh_CN': '-'}, 'roletype': {'id': 1, '_entity': 'pbs_roletype'},"
        + " 'adminorg': {'id': 1, '_entity': 'haos_adminorg'}, 'designee2': [{'fbasedataid': {'id': 1, '_entity': 'bos_user'}}],"
        + " 'handlers': [{'fbasedataid': {'id': 1, '_entity': 'hrpi_employee'}}], 'appointpos': [{'fbasedataid': {'id': 1, '_entity': 'hbpm_position'}}]}]}";

    /**
     * No instances are made; only the static members are used.
     */
    private AssessRuleSeeds() {
    }

    /**
     * Each call starts from an empty Store, so rows seeded by an earlier test never carry over.
     * With no arguments it only resets the Store and sets the request context.
     */
    static void seed(String... jsons) {
        Store.reset();
        // FLOW grants its two workflow permission items to user 5, the same value passed first
        // here.
        RequestContext.set(5L, 0L);
        for (String json : jsons) {
            // Every single quote becomes a double quote, so a value containing an apostrophe
            // cannot be seeded through this method. FLOW's nested confjson is written with escaped
            // double quotes, which pass through unchanged.
            Store.seed(json.replace('\'', '"'));
        }
    }

    /** Opens a form of these plug-ins: loaded when a pk is given, with these custom parameters. */
    static FormView open(String formId, Object pk, OperationStatus status, FormView parent, Map<String, Object> params,
                         IFormPlugin... plugins) {
        // The custom params are copied into the show parameter before the view is created, so the
        // plug-ins see them while the form opens.
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(status);
        p.getCustomParams().putAll(params);
        // A non-null parent becomes the view's parent; the dialog and editor tests read their
        // results back through it. The view is opened before it is returned, so callers start from
        // its opened state.
        FormView view = FormView.create(p, parent, plugins);
        view.open();
        return view;
    }

    /** The workflow editor on workflow 802 (EDIT) or a new one (pk null), child of perf workflow 701. */
    static FormView openWorkflow(Object pk) {
        // Control types are declared before any form opens. The editor and its node pages then
        // find a custom chart control, a container, two combo fields and three multi-select base
        // data fields under these keys.
        FormView.defineControl("flowcontrol", CustomControl.class);
        FormView.defineControl("coreinfoap", Container.class);
        FormView.defineControl("evaviewperm", ComboEdit.class);
        FormView.defineControl("outflowrule", ComboEdit.class);
        for (String key : new String[] {"designee2", "handlers", "appointpos"}) {
            FormView.defineControl(key, MulBasedataEdit.class);
        }
        // The editor opens the node and role config pages itself, so their plug-ins are bound by
        // form id rather than passed to open.
        FormView.bindPlugins("epa_nodeconfig", FlowNodeConfigPlugin.class.getName());
        FormView.bindPlugins("epa_noderoleconfig", NodeRoleConfigPlugin.class.getName());
        // The editor always opens as a child of perf workflow 701, whose flow entry holds workflow
        // 802. The save test reads that parent's flowentry to find the new flow's id.
        FormView parent = open("epa_perfworkflow", 701L, OperationStatus.EDIT, null, Map.of());
        // The params pass flow type "2", matching the seeded workflowtype, plus assessruleid 701
        // and false for tipRef and isdefault. A null pk opens a new flow in ADDNEW, and any other
        // pk edits that flow.
        return open("pbs_workflow", pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT, parent,
            Map.of("flowType", "2", "assessruleid", 701L, "tipRef", false, "isdefault", false), new AssessWorkflowEdit());
    }

    /** The chart's click on node "flow,node": the editor shows that node's configuration. */
    static void clickNode(FormView editor, String checked) {
        // checked is "flow,node" counted from 1. For example, "1,2" selects node 8112, the second
        // node of process 811, and the editor then opens that node's configuration as its last
        // child.
        editor.fireCustomEvent("flowcontrol", "flowcontrol", "{\"checked\": \"" + checked + "\", \"operate\": \"click\", \"type\": 0}");
    }
}
