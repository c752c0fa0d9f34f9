/*
 * Base list plugin for interview management lists. While the filter container is set up and its F7
 * pickers open, it narrows the assessment-group filter to the groups of the configured scope or,
 * failing that, of the activity passed in by the opening form. Before any operation other than
 * "donothing_close", it checks whether the view two levels up still exists. If it does not, the
 * operation is cancelled and the user is asked to reopen the page.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;

/**
 * 面谈管理列表基类
 */
public class InterViewBaseList extends QueryListPlugin {


    /**
     * This operation key bypasses the parent-view check in beforeDoOperation, so it can run even
     * after the parent has gone.
     */
    private static final String NOTHING_CLOSE = "donothing_close";

    /* 初始化事件 */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        BosListUtil.setGripMargin(this.getView());
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The name and id filter fields of the assessment group are restricted the same way.
        if ("epa_actevalobj.assgroup.name".equals(fieldName) || "epa_actevalobj.assgroup.id".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            List<Object> ids = getAssessGroupIds();
            // The ids are appended to the picker's existing filters as an "in" condition, so only
            // groups from getAssessGroupIds can be picked.
            qFilters.add(new QFilter("id", "in", ids));
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The same list instance is given to the group-name column in both the scheme and the
        // common filter; buildComboItems returns it with no items.
        List<ComboItem> combos = buildComboItems();
        List<SchemeFilterColumn> schemeFilterCols =
            args.getSchemeFilterColumns().stream().map(filterFilterCol -> (SchemeFilterColumn)filterFilterCol).collect(Collectors.toList());
        for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "epa_actevalobj.assgroup.name")) {
                schemeFilterColumn.setComboItems(combos);
            }
        }
        List<CommonFilterColumn> commonFilterCols =
            args.getCommonFilterColumns().stream().map(commonFilterCol -> (CommonFilterColumn)commonFilterCol).collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "epa_actevalobj.assgroup.name")) {
                commonFilterColumn.setComboItems(combos);
            }
        }
    }


    private List<ComboItem> buildComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        return combos;
    }


    /**
     * 按考核范围或活动的考核组分录取考核组ID
     */
    private List<Object> getAssessGroupIds() {

        // Both parameters arrive as Number and are converted to Long, with a missing value kept as
        // null.
        Number scopeIdNum = (Number)this.getView().getFormShowParameter().getCustomParam("objectscope");
        Long scopeId = scopeIdNum != null ? scopeIdNum.longValue() : null;
        // 没有配置考核范围
        if (scopeId == null || scopeId == 0L) {
            Number activityIdNum = (Number)this.getView().getFormShowParameter().getCustomParam("activity");
            Long activityId = activityIdNum != null ? activityIdNum.longValue() : null;

            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            DynamicObject activity = assessActivityApplicationService.queryOne(activityId);
            DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
            // For example, an activity with two rows in assgroupentry yields the ids of those two
            // groups, in entry order.
            return assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup").getLong("id")).collect(Collectors.toList());

        }
        AssessGroupApplicationService assessService = new AssessGroupApplicationService();
        // With a scope, the groups come from the scope query and their primary keys become the
        // filter ids.
        DynamicObject[] queryList = assessService.queryListByScopeId(false, scopeId);
        return Arrays.stream(queryList).map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        // The "donothing_close" operation returns before the parent check, so it is never
        // cancelled here.
        if (HRStringUtils.equals(NOTHING_CLOSE, operateKey)) {
            return;
        }
        boolean closeParentView = isCloseParentView();
        if (closeParentView) {
            // The operation is cancelled before the confirm box appears. The "closeView" callback
            // id is routed back to this plugin as the listener.
            args.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("“面谈活动>执行过程管理”中的数据发生了变化，请重新打开页面。", "InterViewBaseList_0",
                "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
        }
    }

    protected boolean isCloseParentView() {
        // The check looks at the grandparent view; when it is null, the list is treated as
        // detached from its launching page, and every guarded operation is cancelled. Subclasses
        // can override this test.
        IFormView parentView = this.getView().getParentView().getParentView();
        return parentView == null;
    }

}
