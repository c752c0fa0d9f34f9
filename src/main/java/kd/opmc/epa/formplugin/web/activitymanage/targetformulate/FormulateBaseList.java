/*
 * List plugin for the indicator-formulation pages that limits assessment-group filtering to the
 * groups that belong to the page. A non-zero objectscope parameter selects the groups of that
 * scope. When objectscope is missing or zero, the groups on the activity's assgroupentry are used
 * instead. filterContainerInit offers those groups as options for the group-name filter, and
 * filterContainerBeforeF7Select limits the group lookup to their ids. Every operation except
 * donothing_close is cancelled with a reopen prompt once the grandparent view no longer exists.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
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
import kd.opmc.pbs.business.domain.workflow.service.FlowCooperateDomainService;

public class FormulateBaseList extends QueryListPlugin {

    /**
     * Operation key that skips the grandparent-view check in beforeDoOperation, so it still runs
     * after that view has closed.
     */
    private static final String NOTHING_CLOSE = "donothing_close";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Applies the shared grid margin before binding, so it is in place when the list renders.
        BosListUtil.setGripMargin(this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 是否使用协力功能
        boolean isEnableCoop = new FlowCooperateDomainService().isEnableCoop();
        // The baritemap6 toolbar item is shown only when the cooperation feature is enabled. This
        // is checked again on every bind.
        this.getView().setVisible(isEnableCoop, "baritemap6");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The name and id variants of the group field get the same restriction. It is added to the
        // filters already present rather than replacing them.
        if("epa_actevalobj.assgroup.name".equals(fieldName) || "epa_actevalobj.assgroup.id".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            List<Object> ids = getAssessGroupIds();
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The option list is built once and shared by the scheme and common filter columns. Only
        // the group-name column receives it.
        List<ComboItem> combos = buildComboItems();
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream().map(filterFilterCol -> (SchemeFilterColumn) filterFilterCol).collect(Collectors.toList());
        for(SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            if(HRStringUtils.equals(fieldName, "epa_actevalobj.assgroup.name")){
                schemeFilterColumn.setComboItems(combos);
            }
        }
        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream().map(commonFilterCol -> (CommonFilterColumn) commonFilterCol).collect(Collectors.toList());
        for(CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if(HRStringUtils.equals(fieldName, "epa_actevalobj.assgroup.name")){
                commonFilterColumn.setComboItems(combos);
            }
        }

    }

    /**
     * Builds one option per group, with the primary key as both id and value and the group name as
     * caption. Null groups from activity rows are skipped. For example, a missing or zero
     * objectscope falls back to the activity parameter and reads its assgroupentry rows.
     */
    private List<ComboItem> buildComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        Number scopeIdNum = (Number) getView().getFormShowParameter().getCustomParam("objectscope");
        Long scopeId = scopeIdNum != null ? scopeIdNum.longValue() : null;
        DynamicObject[] groups;
        if(scopeId == null || scopeId == 0L){
            Number activityIdNum = (Number) getView().getFormShowParameter().getCustomParam("activity");
            Long activityId = activityIdNum != null ? activityIdNum.longValue() : null;
            AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
            DynamicObject activity = ACTIVITY_SERVICE.queryOne(activityId);
            DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
            groups = assgroupentry.stream().map(dy -> {
                return dy.getDynamicObject("assgroup");
            }).toArray(DynamicObject[]::new);
        }else {
            AssessGroupApplicationService GROUP_SERVICE = new AssessGroupApplicationService();
            groups = GROUP_SERVICE.queryListByScopeId(false, scopeId);
        }
        for(DynamicObject group : groups) {
            if(group != null) {
                ComboItem item = new ComboItem();
                item.setId(String.valueOf(group.getPkValue()));
                item.setCaption(new LocaleString(group.getString("name")));
                item.setValue(String.valueOf(group.getPkValue()));
                combos.add(item);
            }
        }
        return combos;
    }

    /**
     * Returns the same group set as buildComboItems, but as ids for an "in" filter. On the
     * activity path, each id is read from the row's assgroup id field; on the scope path, it is
     * each group's primary key.
     */
    private List<Object> getAssessGroupIds() {
        Number scopeIdNum = (Number) getView().getFormShowParameter().getCustomParam("objectscope");
        Long scopeId = scopeIdNum != null ? scopeIdNum.longValue() : null;
        if(scopeId == null || scopeId == 0L){
            Number activityIdNum = (Number) getView().getFormShowParameter().getCustomParam("activity");
            Long activityId = activityIdNum != null ? activityIdNum.longValue() : null;
            AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
            DynamicObject activity = ACTIVITY_SERVICE.queryOne(activityId);
            DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
            return assgroupentry.stream().filter(dy -> dy.getDynamicObject("assgroup") != null).map(dy -> {
                return (Object) dy.getDynamicObject("assgroup").getLong("id");
            }).collect(Collectors.toList());
        }else {
            AssessGroupApplicationService GROUP_SERVICE = new AssessGroupApplicationService();
            DynamicObject[] groups = GROUP_SERVICE.queryListByScopeId(false, scopeId);
            return Arrays.stream(groups).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if(HRStringUtils.equals(NOTHING_CLOSE, operateKey)){
            return;
        }

        // 上级页面已不存在时取消操作，并提示用户关闭页面并重新打开
        if (getView().getParentView().getParentView() == null) {
            // The check looks two levels up, at the view that opened this list's parent.
            // Cancelling stops the operation, and the confirmation sends the user's answer back to
            // this plugin under the closeView key.
            args.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "FormulateBaseList_0", "opmc-epa-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
        }
    }

    /**
     * Returns true when the same grandparent view checked in beforeDoOperation no longer exists.
     */
    protected boolean isCloseParentView() {
        IFormView parentView = getView().getParentView().getParentView();
        return parentView == null;
    }
}
