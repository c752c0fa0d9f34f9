/*
 * Opens the interview-query base list with one scope param and checks two behaviours. Its group
 * filter lookup offers only the groups of the given activity or object scope. Its operations go
 * through only while the page chain above it is intact. Each test seeds one query row.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.interview.InterviewSeed;

/** The group lookup keeps the scope's or the activity's groups; without the page above, operations stop. */
class InterViewBaseListTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed(InterviewSeed.BASE);
        Store.seed("{\"epa_interquery\": [{\"id\": 1, \"name\": \"Task\"}]}");
    }

    /**
     * Opens a query list under the given parent, with one custom param: activity or objectscope.
     */
    private static ListView open(FormView parent, String param, long value) {
        ListView list = ListView.create("epa_interquery", parent, new InterViewBaseList());
        list.getFormShowParameter().setCustomParam(param, value);
        list.open();
        return list;
    }

    /**
     * Fires the group filter lookup and returns the primary keys of the rows it offers.
     */
    private static List<Object> groupsOffered(ListView list) {
        list.fireFilterF7("epa_actevalobj.assgroup.name");
        return ((ListView) list.lastOpenChild()).getRows().stream().map(r -> r.getPkValue()).toList();
    }

    @Test
    void offersTheGroupsOfTheActivityOrScope() {
        // The manage page has an epa_interact page above it; with this two-level chain, refresh
        // completes.
        FormView manage = InterviewSeed.page("epa_interactmanage", null, InterviewSeed.page("epa_interact", null, null));
        ListView list = open(manage, "activity", 100L);
        // Activity 100 offers groups 61 and 62, while object scope 66 offers 61 and 63.
        assertEquals(List.of(61L, 62L), groupsOffered(list));
        assertEquals(List.of(61L, 63L), groupsOffered(open(manage, "objectscope", 66L)));
        list.invokeOperation("refresh");
        assertTrue(list.getRecords().contains("epa_interquery: refresh done"));
    }

    @Test
    void anOperationStopsWhenThePageAboveIsGone() {
        // Here the manage page has no parent, so refresh is cancelled. A confirm then asks to
        // reopen the page, with closeView as its callback.
        ListView list = open(InterviewSeed.page("epa_interactmanage", null, null), "activity", 100L);
        list.invokeOperation("refresh");
        // donothing_close still completes after the cancelled refresh.
        list.invokeOperation("donothing_close");
        assertTrue(list.getRecords().containsAll(List.of("epa_interquery: refresh cancelled",
            "epa_interquery: showConfirm “面谈活动>执行过程管理”中的数据发生了变化，请重新打开页面。 OKCancel callback=closeView",
            "epa_interquery: donothing_close done")));
    }
}
