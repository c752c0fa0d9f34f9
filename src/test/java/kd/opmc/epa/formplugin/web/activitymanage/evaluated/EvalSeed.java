package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Rows the evaluated, calibration and summary tests share, and how they open a dialog. */
public final class EvalSeed {

    /**
     * User 5 may run activities (6 may not); score system 31 (0~100) with perf level 81 (S from 90, A from 80, B
     * below); assess form 201 (1 decimal, half up, levels), activity 101 on it; employees 301..304 (E001..E004),
     * files 901 (P01, of 301), 902 (P02, of 302).
     */
    public static final String BASE = """
        {"bos_user": [{"id": 5, "name": "admin", "enable": true}, {"id": 6, "name": "u6", "enable": true}, {"id": 7, "name": "u7", "enable": true}],
         "perm_grant": [{"id": 1, "user": 5, "app": "24E05ECYZ6K0", "entity": "epa_activity", "permitem": "37LTQSOQE94P"}],
         "hbss_scoresystem": [{"id": 31, "name": "百分制", "maxscore": 100, "minscore": 0}],
         "hbss_perflevel": [{"id": 81, "name": "五级",
           "entryentity": [{"id": 811, "seq": 1, "levelname": "S"}, {"id": 812, "seq": 2, "levelname": "A"}, {"id": 813, "seq": 3, "levelname": "B"}],
           "scoremapentryentity": [{"scoresystem": {"id": 31, "_entity": "hbss_scoresystem"}, "levelscoremap": "10",
             "scoresubentryentity": [{"seq": 1, "minscore": 90, "scoreminoperation": "20"},
               {"seq": 2, "minscore": 80, "scoreminoperation": "20", "maxscore": 90, "scoremaxoperation": "10"},
               {"seq": 3, "maxscore": 80, "scoremaxoperation": "10"}]}]}],
         "epa_assessform": [{"id": 201, "numaccuracy": "1", "scaletype": "30", "evasumlimit": "1",
           "scoresystem": {"id": 31, "_entity": "hbss_scoresystem"}, "sumperflevel": {"id": 81, "_entity": "hbss_perflevel"}}],
         "epa_activity": [{"id": 101, "name": "年度考核", "number": "ACT-101", "activitystatus": "30", "assessform": {"id": 201, "_entity": "epa_assessform"}}],
         "hrpi_employee": [{"id": 301, "name": "员工甲", "empnumber": "E001", "user": {"id": 6, "_entity": "bos_user"}},
           {"id": 302, "name": "员工乙", "empnumber": "E002", "user": {"id": 7, "_entity": "bos_user"}},
           {"id": 303, "name": "员工丙", "empnumber": "E003"}, {"id": 304, "name": "员工丁", "empnumber": "E004"}],
         "pmd_perffile": [{"id": 901, "number": "P01", "employee": {"id": 301, "_entity": "hrpi_employee"}},
           {"id": 902, "number": "P02", "employee": {"id": 302, "_entity": "hrpi_employee"}}]}
        """;

    private EvalSeed() {
    }

    /** A fresh store with BASE and the rows given, user 5. */
    public static void reset(String rows) {
        Store.reset();
        Store.seed(BASE);
        Store.seed(rows);
        RequestContext.set(5L, 0L);
    }

    /** The score and level columns of the dialogs' entry grid. */
    public static void scoreGrid() {
        FormView.defineControl("scorefield", kd.bos.form.field.DecimalEdit.class);
        FormView.defineControl("levelfield", kd.bos.form.field.ComboEdit.class);
    }

    /** Tells the form that a field (ENTRY.FIELD for an entry's) refers to an entity, as its metadata would. */
    public static void ref(String formId, String field, String entity) {
        String[] f = field.split("\\.");
        (f.length > 1 ? Store.type(formId).entryType(f[0]) : Store.type(formId))
            .register(f[f.length - 1], new DynamicObject(Store.type(entity)));
    }

    /** Opens the form (as a child of parent, when given) with these custom params. */
    public static FormView open(String formId, FormView parent, Map<String, Object> params, IFormPlugin plugin) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        params.forEach(p::setCustomParam);
        FormView view = FormView.create(p, parent, plugin);
        view.open();
        return view;
    }
}
