/*
 * Opens the dialog that sets new handlers for selected interview objects. It comes prefilled with
 * the role's users, takes picks as employees, maps them to user accounts and returns them with the
 * selected ids. Every test opens the dialog afresh under an epa_interviewobjlist page, with count
 * 1 and selection 811.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.control.Label;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.opmc.epa.formplugin.web.interview.InterviewSeed;

/** New handlers come prefilled from the role and are picked as employees, mapped to valid accounts. */
class SetInterviewerEditPluginTest {

    private FormView view;

    @BeforeEach
    void open() {
        Store.reset();
        Store.seed(InterviewSeed.BASE);
        RequestContext.set(5L, 0L);
        FormView.defineControl("evaluaties", MulBasedataEdit.class);
        FormView.defineControl("employeef7", MulBasedataEdit.class);
        FormView.defineControl("countlabel", Label.class);
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("epa_setinterviewer");
        // The count and the selected object ids reach the dialog only through these custom params.
        p.setCustomParam("count", 1);
        p.setCustomParam("evaluaties", List.of(811L));
        view = FormView.create(p, InterviewSeed.page("epa_interviewobjlist", null, null), new SetInterviewerEditPlugin());
        view.open();
    }

    /**
     * Fires the evaluaties lookup and answers it with the given employee ids. The plain lookup is
     * recorded as cancelled, since picks come in as employees.
     */
    private void pick(Long... employeeIds) {
        view.fireF7("evaluaties", -1);
        view.returnFromChild(List.of(employeeIds));
    }

    @Test
    void prefillsPicksAndReturnsTheHandlers() {
        // The prefill holds users 21 and 23. They are compared sorted because the order of the
        // collection is not pinned.
        assertEquals(List.of(21L, 23L), view.getModel().getDataEntity().getDynamicObjectCollection("evaluaties").stream()
            .map(row -> row.getLong("fbasedataid.id")).sorted().toList());
        pick(31L, 33L);
        view.invokeOperation("confirm");
        // Picking employees 31 and 33 returns handlers [23, 21] together with selection 811, and
        // the dialog closes.
        assertTrue(view.getRecords().containsAll(List.of("epa_setinterviewer: evaluaties.f7 cancelled",
            "epa_setinterviewer: returnDataToParent {handlers=[23, 21], selectIds=[811]}", "epa_setinterviewer: close")));
    }

    @Test
    void refusesDisabledOrMissingAccounts() {
        // Employee 32 (Zhao Liu) has a disabled or expired account, so that pick is refused with
        // an error. Employee 34 then brings a second error about a handler with an expired
        // account, and the field is recorded as set to empty.
        pick(31L, 32L);
        pick(34L);
        assertTrue(view.getRecords().containsAll(List.of(
            "epa_setinterviewer: showErrorNotification 所选人员“Zhao Liu”的系统账号已禁用或已失效，请重新选择。",
            "epa_setinterviewer: setValue evaluaties = []",
            "epa_setinterviewer: showErrorNotification 存在系统账号已失效的处理人，请重新选择。")));
    }
}
