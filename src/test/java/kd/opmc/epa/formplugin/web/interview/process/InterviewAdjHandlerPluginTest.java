/*
 * Opens the dialog that adjusts or adds handlers for selected interview tasks. It sits under an
 * epa_intertasklist page, and the page above that list decides the layout. The operateKey chooses
 * between the single formulator field and the multi-select handlers field. Picks are made as
 * employees and checked for a valid account. On confirm they are sent back as user ids, together
 * with the task ids the dialog was opened with.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.interview.InterviewSeed;

/** The handler picked as an employee goes back, as its account, with the tasks the dialog was opened for. */
class InterviewAdjHandlerPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed(InterviewSeed.BASE);
        RequestContext.set(5L, 0L);
        // handlers is multi-select, formulator and employeef7 are single-select, and tips is the
        // hint label.
        FormView.defineControl("handlers", MulBasedataEdit.class);
        FormView.defineControl("formulator", BasedataEdit.class);
        FormView.defineControl("employeef7", BasedataEdit.class);
        FormView.defineControl("tips", Label.class);
    }

    /**
     * Builds the chain top page, then task list, then dialog. The selection arrives as a count of
     * 2 plus the ids 7111 and 7211 as JSON array text.
     */
    private static FormView open(String topFormId, String operateKey) {
        FormView tasks = InterviewSeed.page("epa_intertasklist", null, InterviewSeed.page(topFormId, null, null));
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epa_interviewadjhandler");
        p.setCustomParam("operateKey", operateKey);
        p.setCustomParam("SELECTED_ROW", 2);
        p.setCustomParam("ROW_DATA", "[7111,7211]");
        FormView view = FormView.create(p, tasks, new InterviewAdjHandlerPlugin());
        view.open();
        return view;
    }

    @Test
    void returnsThePickedHandlerForTheTasks() {
        // adjusthandler under epa_interprocess hides handlers and fills the label with the
        // selection count 2.
        FormView view = open("epa_interprocess", "adjusthandler");
        view.fireF7("formulator", -1);
        // Employee 32 (Zhao Liu) has a disabled or expired account and is refused. Employee 31 is
        // then accepted, shows as Wang Wu and returns as user 21.
        view.returnFromChild(List.of(32L));
        view.fireF7("formulator", -1);
        view.returnFromChild(List.of(31L));
        view.invokeOperation("confirm");
        assertTrue(view.getRecords().containsAll(List.of("epa_interviewadjhandler: setVisible false handlers",
            "epa_interviewadjhandler: labelap.setText(已选择2个面谈任务，请选择修改后的处理人。)",
            "epa_interviewadjhandler: showErrorNotification 所选人员“Zhao Liu”的系统账号已禁用或已失效，请重新选择。",
            "epa_interviewadjhandler: setValue formulator = Wang Wu",
            "epa_interviewadjhandler: returnDataToParent {handlers=[21], selectIds=[7111, 7211]}")));
    }

    @Test
    void returnsTheHandlersPickedInTheAddLayout() {
        // Gives the handlers entry a bos_user reference so that the user ids set below resolve.
        Store.type("epa_interviewadjhandler").entryType("handlers").register("fbasedataid", new DynamicObject(Store.type("bos_user")));
        FormView view = open("epa_interprocess", "addhandler");
        // In the add layout, user ids are set directly and return in the order given.
        view.getModel().setValue("handlers", new Object[]{21L, 23L});
        view.invokeOperation("confirm");
        assertTrue(view.getRecords().contains("epa_interviewadjhandler: returnDataToParent {handlers=[21, 23], selectIds=[7111, 7211]}"));
    }

    @Test
    void showsTheLayoutOfItsOpenerAndStopsWithoutPermission() {
        // addhandler under epa_interprocess hides formulator and shows the add hint. Under
        // epa_interactmanage with no operateKey, the other hint is shown.
        assertTrue(open("epa_interprocess", "addhandler").getRecords().containsAll(List.of(
            "epa_interviewadjhandler: setVisible false formulator", "epa_interviewadjhandler: tips.setText(新增“角色”下的处理人。)")));
        FormView other = open("epa_interactmanage", null);
        assertTrue(other.getRecords().contains("epa_interviewadjhandler: tips.setText(处理人将以设置后的为准。)"));
        // As user 6, confirm is cancelled because of the permission check.
        RequestContext.set(6L, 0L);
        other.invokeOperation("confirm");
        assertTrue(other.getRecords().contains("epa_interviewadjhandler: confirm cancelled"));
    }
}
