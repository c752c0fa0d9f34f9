/*
 * Tests the formulation query list under an execution-process page. open creates the list with one
 * custom parameter, and groupsOffered fires the filter F7 on a group field and reads the ids in
 * the list that opens. The page chain is activity page, process page, list. The first two tests
 * keep that chain whole; the last leaves out the activity page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/** The group filter offers the activity's (or the scope's) groups; without the activity page, operations stop. */
class FormulateBaseListTest {

    private static ListView open(FormView parent, String param, long value) {
        ListView list = ListView.create("epa_formulatequery", parent, new FormulateBaseList());
        list.getFormShowParameter().setCustomParam(param, value);
        list.open();
        return list;
    }

    private static List<Object> groupsOffered(ListView list, String field) {
        list.fireFilterF7(field);
        // The F7 opens a child list, and the primary keys of its rows are the offered group ids.
        return ((ListView) list.lastOpenChild()).getRows().stream().map(r -> r.getPkValue()).toList();
    }

    @Test
    void offersTheGroupsOfTheActivityOrScope() {
        TfSeed.reset();
        // Adds one query row carrying group 61 and sets EPA_ISENABLECOOP to "1".
        Store.seed("""
            {"epa_formulatequery": [{"id": 1, "epa_actevalobj.assgroup": {"id": 61, "_entity": "epa_assessgroup"}}],
             "pbs_perfparamconfig": [{"id": 1, "number": "EPA_ISENABLECOOP", "value": "1"}]}""");
        // The process page is opened under activity 100's page, the page that the list's
        // operations expect above it.
        FormView process = TfSeed.page("epa_formulateprocess", null, TfSeed.page("epa_activity", 100L, null));
        ListView list = open(process, "activity", 100L);
        // Activity 100 offers groups 61 and 62, while the same list opened with objectscope 66
        // offers 61 and 63.
        assertEquals(List.of(61L, 62L), groupsOffered(list, "epa_actevalobj.assgroup.name"));
        assertEquals(List.of(61L, 63L), groupsOffered(open(process, "objectscope", 66L), "epa_actevalobj.assgroup.id"));
        // The filter record pairs each offered id with its group name.
        assertTrue(list.getRecords().containsAll(List.of("epa_formulatequery: filter epa_actevalobj.assgroup.name: [61=Sales, 62=R&D]",
            "epa_formulatequery: setVisible true baritemap6")));
        list.invokeOperation("refresh");
        assertTrue(TfSeed.recorded(list, "epa_formulatequery: refresh done"));
    }

    @Test
    void anActivityRowWithoutGroupIsLeftOutOfTheGroupLookup() {
        TfSeed.reset();
        Store.seed("""
            {"epa_activity": [{"id": 97, "assgroupentry": [{"assgroup": {"id": 61, "_entity": "epa_assessgroup"}}, {}]}]}""");
        FormView process = TfSeed.page("epa_formulateprocess", null, TfSeed.page("epa_activity", 97L, null));
        assertEquals(List.of(61L), groupsOffered(open(process, "activity", 97L), "epa_actevalobj.assgroup.id"));
    }

    @Test
    void anOperationStopsWhenTheActivityPageIsGone() {
        TfSeed.reset();
        // The process page has no parent here, so there is no activity page above it.
        ListView list = open(TfSeed.page("epa_formulateprocess", null, null), "activity", 100L);
        list.invokeOperation("refresh");
        list.invokeOperation("donothing_close");
        // Refresh is cancelled, while donothing_close still completes after asking to close and
        // reopen the page.
        assertTrue(list.getRecords().containsAll(List.of("epa_formulatequery: setVisible false baritemap6", "epa_formulatequery: refresh cancelled",
            "epa_formulatequery: showConfirm “考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。 OKCancel callback=closeView",
            "epa_formulatequery: donothing_close done")));
    }
}
