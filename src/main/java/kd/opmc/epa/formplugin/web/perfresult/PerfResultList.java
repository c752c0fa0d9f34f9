/*
 * Drives a performance result list. It limits rows and organization filter choices to the
 * organizations the current user may see, opens modal detail forms for the focused row, and hides
 * per-row view buttons when no detail data exists. beforePackageData fetches, for the whole page
 * at once, which result ids have rule-level and overall detail. packageData then reads those maps
 * cell by cell, so it relies on beforePackageData having run first for the same page. Every
 * permission check calls getHasPermOrgResult afresh, and the F7 and close operations forward their
 * actions to the parent view.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

/**
 * 绩效结果列表
 * **/
public final class PerfResultList extends QueryListPlugin {
    /**
     * Keyed by result primary key and replaced wholesale on every page load, so it only ever
     * reflects the rows of the current page; the paired map below follows the same rule for
     * overall results.
     */
    private Map<Long, Boolean> hasRuleLevelMap = new ConcurrentHashMap<>(16);
    private Map<Long, Boolean> hasOverAllResultMap = new ConcurrentHashMap<>(16);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // This operation opens the F7 of the parent view's perffile field, not anything on this
        // list. sendFormAction is needed so the click reaches the parent's client, and when there
        // is no parent nothing happens.
        if(HRStringUtils.equals(operateKey, "openperffilef7")){
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            if(!ObjectUtils.isEmpty(parentView)){
                BasedataEdit baseData = parentView.getControl("perffile");
                baseData.click();
                view.sendFormAction(parentView);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if(Objects.equals(operateKey, "overallview")){
            // The cast to Donothing assumes both view operations are configured with that
            // operation type; any other source would raise a ClassCastException here.
            showEntryView((Donothing)args.getSource(),"epa_overallresultdetail");
        }else if(Objects.equals(operateKey, "rulelevelview")){
            showEntryView((Donothing)args.getSource(),"epa_levelresultdetail");
        }
    }

    private void showEntryView(Donothing source,String detailView) {
        // The focused row, not the checked rows, decides which result is shown. Its primary key
        // reaches the detail form only as the custom parameter perfResultId.
        ListSelectedRow currentRow = source.getListFocusRow();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(detailView);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("perfResultId", currentRow.getPrimaryKeyValue());
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }


    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        FormShowParameter showFormParam = this.getView().getFormShowParameter();
        String formId = showFormParam.getFormId();
        // Only when this list is shown as epa_perfresultreelist does closing it also close its
        // parent. sendFormAction pushes that close to the parent's client.
        if("epa_perfresultreelist".equals(formId)){
            IFormView view = this.getView();
            IFormView homeView = view.getParentView();
            if(!ObjectUtils.isEmpty(homeView)){
                homeView.close();
                view.sendFormAction(homeView);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        HasPermOrgResult result= getHasPermOrgResult();
        // With all-organization permission no pmdorg restriction is added. Otherwise rows are
        // limited to the permitted organizations. Ordering is always newest modification first,
        // with ties broken by creation time.
        if(!result.hasAllOrgPerm()){
            event.setMainOrgQFilter(new QFilter("pmdorg", QCP.in,result.getHasPermOrgs()));
        }
        event.setOrderBy("modifytime desc,createtime desc");
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();
        // The cast to Long assumes long primary keys. An empty page gives an empty id list, which
        // is still handed to both service calls.
        List<Long> perfIds = pageData.stream().map(data -> (Long) data.getPkValue()).collect(Collectors.toList());
        PerfResultDomainService perfResultService = new PerfResultDomainService();
        hasRuleLevelMap=perfResultService.hasRuleLevels(perfIds);
        hasOverAllResultMap=perfResultService.hasOverAllResults(perfIds);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        ColumnDesc columnDesc = (ColumnDesc) evt.getSource();
        // 按是否存在明细数据控制查看按钮的显示
        if (evt.getSource() instanceof ListOperationColumnDesc) {
            DynamicObject rowData = evt.getRowData();
            String columnKey = ((ListOperationColumnDesc)evt.getSource()).getKey();
            List<OperationColItem> operationColItems = (List)evt.getFormatValue();
            Boolean showDetail;
            if(StringUtils.equals("rulelevelviewap", columnKey)){
                // Visibility follows the flag fetched in beforePackageData for this row's key. For
                // example, a row whose id maps to false gets every item in its rule-level view
                // column hidden.
                showDetail = hasRuleLevelMap.get((Long) rowData.getPkValue());
            }else if(StringUtils.equals("overallviewap",columnKey)){
                showDetail = hasOverAllResultMap.get((Long) rowData.getPkValue());
            }else{
                // Operation columns other than the two view columns keep their default visibility.
                return;
            }
            for(OperationColItem item:operationColItems){
                item.setVisible(showDetail);
            }
        }
    }

    /**
     * 根据有application授予的基础组织权限和应用的基础组织权限以及当前登录人，获取该登录人的有权限组织
     */
    private HasPermOrgResult getHasPermOrgResult() {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        // Uses the current user, the app id checked by this form and the epa_performanceresult
        // entity, along with fixed view and permission arguments. Because the list filter, the F7
        // filter and filter initialisation all call it, they all apply the same set of permitted
        // organizations.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "36", appId,
                "epa_performanceresult", "47150e89000000ac");
        return result;
    }


    /**
     * 设置主组织的可选权限
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // An F7 opened from any of the three pmdorg subfields is limited to permitted organization
        // ids; other fields keep their default choices.
        if (HRStringUtils.equals("pmdorg.name", fieldName) ||"pmdorg.id".equals(fieldName)
                || "pmdorg.number".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            HasPermOrgResult result = getHasPermOrgResult();
            if (!result.hasAllOrgPerm()) {
                qFilters.add(new QFilter("id", QCP.in, result.getHasPermOrgs()));
            }
        }
    }

    /**
     * 设置组织的可选权限
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 获取有权限的组织，并设置在下拉项中
        HasPermOrgResult result = getHasPermOrgResult();
        // Users with all-organization permission keep the default organization choices, so no
        // query is run for them.
        if(result.hasAllOrgPerm()) {
            return;
        }
        initOrg(args, result);
    }

    /**
     * 初始化组织下拉项
     * @param args
     * @param result
     */
    @SuppressWarnings({ "unchecked" })
    private void initOrg(FilterContainerInitArgs args, HasPermOrgResult result) {
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("bos_org_structure");
        // Uses the same view value that the permission lookup passes as "36", so combo items come
        // only from that organization structure.
        QFilter viewFilter = new QFilter("view", QCP.equals, 36L);
        QFilter orgFilter = new QFilter("org", QCP.in, result.getHasPermOrgs());
        DynamicObject[] orgs = orgHelper.query("id, name, org", new QFilter[]{orgFilter, viewFilter});
        List<ComboItem> orgCombos = new ArrayList(10);
        for(DynamicObject org :orgs) {
            if(org != null) {
                ComboItem item = new ComboItem();
                // Both the id and the value are the organization id as a string, and the caption
                // is its name. Null rows are skipped.
                item.setId(String.valueOf(org.getLong("org.id")));
                item.setCaption(new LocaleString(org.getString("org.name")));
                item.setValue(String.valueOf(org.getLong("org.id")));
                orgCombos.add(item);
            }
        }
        //设置普通查询方案的组织下拉框
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream()
                .map(filterColumn-> (SchemeFilterColumn)filterColumn)
                .collect(Collectors.toList());
        for(SchemeFilterColumn schemeFilterColumn : schemeFilterCols){
            String fieldName = schemeFilterColumn.getFieldName();
            // Scheme filter columns match org.name or org.number, while common filter columns
            // below match only pmdorg.name. All matching columns share the same combo list
            // instance.
            if(HRStringUtils.equals(fieldName, "org.name") || HRStringUtils.equals(fieldName, "org.number")) {
                schemeFilterColumn.setComboItems(orgCombos);
            }
        }

        //设置普通查询的组织下拉框
        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream().map(commonFilterCol-> (CommonFilterColumn)commonFilterCol).collect(Collectors.toList());
        for(CommonFilterColumn commonFilterColumn : commonFilterCols){
            String fieldName = commonFilterColumn.getFieldName();
            if(HRStringUtils.equals(fieldName, "pmdorg.name")) {
                commonFilterColumn.setComboItems(orgCombos);
            }
        }
    }

}
