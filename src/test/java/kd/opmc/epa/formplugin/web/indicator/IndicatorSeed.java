package kd.opmc.epa.formplugin.web.indicator;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** Seed rows shared by the indicator group tests, and the pages that the group forms open under. */
final class IndicatorSeed {

    /**
     * User 5 holds the group permission; activity 100's assess form 300 has an indicator (2), a plus-minus (3)
     * and a custom (6) area; group 900 has instances 910 (Revenue, Margin) and 920, group 901 only a custom area.
     */
    static final String GROUPS = """
        {"perm_grant": [{"id": 1, "user": 5, "entity": "epa_actevalobj", "permitem": "5K5AG7US7/L0"}],
         "hbss_scoresystem": [{"id": 400, "name": "Hundred-point", "maxscore": 100, "minscore": 0}],
         "epa_areareg": [{"id": 2, "name": "Indicators"}, {"id": 3, "name": "Plus-minus"}, {"id": 6, "name": "Custom"}],
         "epa_areafield": [{"id": 601, "number": "indctrname", "name": "Indicator"}, {"id": 602, "number": "weight", "name": "Weight"}],
         "epa_normalconf": [{"id": 501, "areacustname": "KPI", "entryentity": [
           {"areafield": {"id": 601, "_entity": "epa_areafield"}, "seq": 1, "showarea": "1"},
           {"areafield": {"id": 602, "_entity": "epa_areafield"}, "seq": 2, "showarea": "1"}]}],
         "epa_plusminusconf": [{"id": 502, "areacustname": "Bonus"}],
         "epa_assessform": [{"id": 300, "scoresystem": {"id": 400, "_entity": "hbss_scoresystem"}, "scorecalcway": "1",
           "numaccuracy": "2", "areaconfentry": [
           {"areareg": {"id": 2, "_entity": "epa_areareg"}, "areaconf": 501},
           {"areareg": {"id": 3, "_entity": "epa_areareg"}, "areaconf": 502},
           {"areareg": {"id": 6, "_entity": "epa_areareg"}, "areaconf": 503}]}],
         "epa_activity": [{"id": 100, "assessform": {"id": 300, "_entity": "epa_assessform"}}],
         "epa_indicatorgroup": [{"id": 900, "name": "Sales group", "activity": {"id": 100},
           "indareaconfentry": [{"area": {"id": 2, "_entity": "epa_areareg"}, "areainstance": 910, "areaconf": 501},
             {"area": {"id": 3, "_entity": "epa_areareg"}, "areainstance": 920, "areaconf": 502}],
           "indicatorguide": [{"locale": {"id": 1}, "indguide": "Fill in targets"}]},
          {"id": 901, "name": "Custom group", "activity": {"id": 100},
           "indareaconfentry": [{"area": {"id": 6, "_entity": "epa_areareg"}, "areainstance": 930, "areaconf": 503}]}],
         "epa_genareainstance": [{"id": 910, "areaconf": 501, "entryentity": [
           {"id": 911, "indctrname": "Revenue", "indicator": {"id": 1001}, "weight": 60}, {"id": 912, "indctrname": "Margin", "weight": 40}]}],
         "epa_addsubareains": [{"id": 920, "areaconf": 502, "entryentity": [{"id": 921, "indctrname": "Award"}]}]}""";

    private IndicatorSeed() {
    }

    /** A page of that form without plug-ins, under the parent given (null for none). */
    static FormView page(String formId, FormView parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        FormView view = FormView.create(p, parent);
        view.open();
        return view;
    }
}
