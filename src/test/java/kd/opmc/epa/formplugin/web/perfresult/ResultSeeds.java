/*
 * Holds the shared fixtures for the result tests: BASE, the rows that every test starts from, and
 * LEVELS, extra rows for level, activity and permission setup used by the import tests. It also
 * builds import file JSON and opens bill forms. Tests call reset first, then set the request
 * context, then open forms or run the engines, because plugins read the store while a form opens
 * or rows are imported.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** Stored rows the result jobs read: two files, two results (R1 with level and overall rows), users. */
public final class ResultSeeds {

    /**
     * Seeds orgs 10 and 11, admin orgs 20 and 21, and users 601 and 602 linked to employees 401
     * and 402. Files 201 and 202 carry sourcevid 211 and 212. Rule grade 501 has grades A1 to A3
     * and rule grade 502 has B1 and B2. Result 101 has two level entries and two overall entries;
     * result 102 has none and no perffilev. The import tests rely on activity 301 ("40") passing
     * the ended-activity check and 302 ("30") failing it.
     */
    public static final String BASE = """
        {"bos_org": [{"id": 10, "number": "O10", "name": "华南"}, {"id": 11, "number": "O11", "name": "华北"}],
         "haos_adminorghr": [{"id": 20, "number": "A20", "name": "销售部"}, {"id": 21, "number": "A21", "name": "研发部"}],
         "bos_user": [{"id": 601, "number": "U1", "name": "王经理", "enable": true}, {"id": 602, "number": "U2", "name": "赵总监"}],
         "hrpi_employee": [{"id": 401, "number": "E1", "empnumber": "E1", "name": "张三", "headsculpture": "z.png", "user": {"id": 601, "_entity": "bos_user"}},
           {"id": 402, "number": "E2", "empnumber": "E2", "name": "李四", "user": {"id": 602, "_entity": "bos_user"}}],
         "epa_activity": [{"id": 301, "number": "ACT1", "name": "2024年度", "activitystatus": "40"}, {"id": 302, "number": "ACT2", "name": "2025上半年", "activitystatus": "30"}],
         "pmd_perffile": [{"id": 201, "number": "P1", "name": "张三档案", "sourcevid": 211, "employee": {"id": 401, "_entity": "hrpi_employee"},
             "pmdorg": {"id": 10, "_entity": "bos_org"}, "affiliateadminorg": {"id": 20, "_entity": "haos_adminorghr"}},
           {"id": 202, "number": "P2", "name": "李四档案", "sourcevid": 212, "employee": {"id": 402, "_entity": "hrpi_employee"},
             "pmdorg": {"id": 11, "_entity": "bos_org"}, "affiliateadminorg": {"id": 21, "_entity": "haos_adminorghr"}}],
         "hbss_rulegrade": [{"id": 501, "number": "G1", "name": "A规则", "gradeconfigentry": [{"rulegrade": "A1"}, {"rulegrade": "A2"}, {"rulegrade": "A3"}]},
           {"id": 502, "number": "G2", "name": "B规则", "gradeconfigentry": [{"rulegrade": "B1"}, {"rulegrade": "B2"}]}],
         "epa_performanceresult": [{"id": 101, "number": "R1", "perffile": {"id": 201, "_entity": "pmd_perffile"},
             "perffilev": {"id": 201, "_entity": "pmd_perffile"}, "activity": {"id": 301, "_entity": "epa_activity"},
             "employee": {"id": 401, "_entity": "hrpi_employee"}, "pmdorg": {"id": 10, "_entity": "bos_org"},
             "affiliateadminorg": {"id": 20, "_entity": "haos_adminorghr"},
             "levelresultentity": [{"rulegrade": {"id": 501, "_entity": "hbss_rulegrade"}, "rulelevel": "A2", "levelrankshow": true},
               {"rulegrade": {"id": 502, "_entity": "hbss_rulegrade"}, "rulelevel": "B1", "levelrankshow": false}],
             "overallresultentity": [{"roletype": {"id": 701, "_entity": "pbs_roletype"}, "handler": {"id": 601, "_entity": "bos_user"}, "eval": "优秀", "oeveralldefshow": true},
               {"roletype": {"id": 702, "_entity": "pbs_roletype"}, "handler": {"id": 602, "_entity": "bos_user"}, "eval": "良好", "oeveralldefshow": false}]},
           {"id": 102, "number": "R2", "perffile": {"id": 202, "_entity": "pmd_perffile"}, "activity": {"id": 302, "_entity": "epa_activity"},
             "employee": {"id": 402, "_entity": "hrpi_employee"}, "pmdorg": {"id": 11, "_entity": "bos_org"},
             "affiliateadminorg": {"id": 21, "_entity": "haos_adminorghr"}}]}
        """;

    /** The level L3 with its rule grades, an open grant for user 6, and the activity's setup. */
    public static final String LEVELS = """
        {"hbss_perflevel": [{"id": 1401, "number": "L3", "entryentity": [{"seq": 1, "levelname": "优秀"}, {"seq": 2, "levelname": "良好"}],
            "rulemapentryentity": [{"rulegrade": {"id": 502, "_entity": "hbss_rulegrade"}, "rulesubentryentity": [{"rulegradelevel": 1}, {"rulegradelevel": 2}]},
              {"rulegrade": {"id": 501, "_entity": "hbss_rulegrade"}, "rulesubentryentity": [{"rulegradelevel": 1}, {"rulegradelevel": 3}]}]}],
         "epa_activity": [{"id": 301, "number": "ACT1", "activitystatus": "40", "period": "202401", "year": "2024-01-01",
            "scheme": {"id": 1201, "_entity": "epa_scheme"}}],
         "epa_scheme": [{"id": 1201, "number": "SCH", "cycletype": {"id": 1010}}],
         "perm_grant": [{"id": 9, "user": 6, "entity": "epa_performanceresult", "permitem": "47150e89000000ac"}]}
        """;

    /** An import file of these rows (perffile, activity and perflevel looked up by number). */
    public static String file(String rows) {
        // rows is pasted in as it is, so the caller passes complete JSON objects separated by
        // commas with no trailing comma; nothing is escaped. The refs map tells the import which
        // entity to look up by number for each reference field.
        return "{\"entity\": \"epa_performanceresult\", \"refs\": {\"perffile\": \"pmd_perffile\", \"activity\": \"epa_activity\","
            + " \"perflevel\": \"hbss_perflevel\"}, \"rows\": [" + rows + "]}";
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private ResultSeeds() {
    }

    /** A fresh store holding BASE and the extra rows. */
    public static void reset(String... extra) {
        // Clears the store first, so nothing from an earlier test or an earlier reset survives.
        Store.reset();
        // BASE always goes in before the extras, so an extra seed is applied after BASE's rows of
        // the same entity.
        Store.seed(BASE);
        // The extras are seeded in argument order; with no arguments only BASE is loaded.
        for (String json : extra) {
            Store.seed(json);
        }
    }

    /** Opens a bill form (with a pk: EDIT) under the parent, with these custom parameters. */
    public static FormView open(String formId, Object pk, FormView parent, Map<String, Object> params, IFormPlugin... plugins) {
        // Builds the parameter that FormView.create opens; it must be complete before create.
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        // A null pk opens the form as ADDNEW and any other pk as EDIT. For example, the header
        // test passes null, so its detail starts as a new record.
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        // Every map entry becomes a custom parameter the plugins can read; Map.of() adds none.
        params.forEach(p::setCustomParam);
        // The parent link lets plugins walk up the view chain, such as detail to list to home
        // page. plugins may be empty, in which case only the form's own bound plugins run.
        FormView view = FormView.create(p, parent, plugins);
        // Opening fires the form's load events, so the returned view already holds what the
        // plugins set during open.
        view.open();
        return view;
    }
}
