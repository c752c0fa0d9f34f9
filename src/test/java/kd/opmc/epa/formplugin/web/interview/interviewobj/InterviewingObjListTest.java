/*
 * Drives the list of in-hand interview objects for activity 100, opened under an
 * epa_interactprocess page by the shared setup. The first test runs one path in order: rows and
 * flow columns, a flow link, urging, a confirmed reset, then ending. Each step relies on the state
 * the earlier ones leave. The second test covers an empty run and the permission refusal.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.interview.InterviewSeed;

/** The in-hand interview objects of an activity: flow columns, urging, reset and ending. */
class InterviewingObjListTest {

    private ListView list;

    @BeforeEach
    void open() {
        Store.reset();
        Store.seed(InterviewSeed.BASE);
        // The list opens as user 5, and the refusal test switches to user 6 later.
        RequestContext.set(5L, 0L);
        // Both flow columns are defined before opening so the plugin can fill them while rows
        // load.
        ListView.defineColumn("currenthandler", true);
        ListView.defineColumn("ruflowinfo", true);
        list = ListView.create("epa_interviewobj", InterviewSeed.page("epa_interactprocess", null, null), new InterviewingObjList());
        // The activity id is passed in the custom param interact and limits the rows to activity
        // 100.
        list.getFormShowParameter().setCustomParam("interact", 100L);
        list.open();
    }

    /**
     * Matches by substring because records carry a form prefix and may carry trailing text.
     */
    private boolean recorded(String text) {
        return list.getRecords().stream().anyMatch(r -> r.contains(text));
    }

    @Test
    void showsFlowsUrgesResetsAndEnds() {
        assertEquals(List.of(802L, 801L), list.getRows().stream().map(r -> r.getPkValue()).toList());
        assertTrue(recorded("currenthandler=Interviewer：Wang Wu（U021）, ruflowinfo=Interview：Wang Wu、Li Lei"));
        // Clicking the flow name in row 1 opens workflow 81 in a new tab for viewing, with flow
        // type 3.
        list.fireHyperLink("interflow_name", 1);
        assertTrue(recorded("showForm epa_assessworkflow MainNewTabPage VIEW pk=81 {flowType=3, assessruleid=0}"));

        list.select(801L, 802L);
        list.invokeOperation("pushobj");
        // Two rows are selected and both have tasks that can be urged; one urge succeeds and one
        // fails, and the to-do message goes to processor 21.
        assertTrue(recorded("showMessage 共选择数据条数：2，可催的办面谈任务总条数：2，催办成功：1，失败：1。"));
        assertEquals(21L, Store.load("pss_todomsg", new QFilter[0], "id").get(0).getLong("processor"));
        list.invokeOperation("reset");
        // The reset runs only after the confirmation is answered Yes.
        list.answer(MessageBoxResult.Yes);
        assertTrue(recorded("showConfirm 已选择人数：2，") && recorded("reset done"));

        // Ending sets object 801 to status 30 and task 7111 to 60. The list is left empty and the
        // parent is asked to refresh its counts.
        list.invokeOperation("interend");
        assertEquals("30", Store.row("epa_interviewobj", 801L).getString("interstatus"));
        assertEquals("60", Store.row("pbs_flowrutask", 7111L).getString("taskstatus"));
        assertTrue(list.getRows().isEmpty() && recorded("epa_interactprocess: invokeOperation refreshnum"));
    }

    @Test
    void refusesWithoutFlowsPastRunningOrWithoutPermission() {
        // With nothing selected, interprocess only shows a no-data tip.
        list.invokeOperation("interprocess");
        assertTrue(recorded("showTipNotification 暂无数据。"));
        // As user 6, the end operation shows a no-permission error and is cancelled.
        RequestContext.set(6L, 0L);
        list.invokeOperation("interend");
        assertTrue(recorded("showErrorNotification 无“面谈处理”权限，请联系管理员。") && recorded("interend cancelled"));
    }
}
