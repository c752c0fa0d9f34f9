/*
 * Drives the calibration activity list. Before the start, finish and deleteactivity operations it
 * runs lock checks on the focused row against three entity keys, and it cancels the operation as
 * soon as any check returns true. After one of those operations succeeds it refreshes the list.
 * Clicking the name or objcount hyperlink runs the same kind of checks and, if none blocks, opens
 * the process page on the matching tab. A replaced list data provider fills an objcount column for
 * each loaded page from one count query keyed by activity id. Every check, and the page that
 * opens, works on the row returned by getFocusRowPkId.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.calibration.CalibActObjApplicationService;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;

/**
 * 校准活动列表
 */
public final class CalibActivityList extends HRDataBaseList {
    private final static String START_CONFIRM = "startConfirm";

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate to read the key; any key other than the three
        // below passes through untouched.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey){
            case "start":
                // Checks run in the order process page, activity, group; the first one that
                // returns true cancels the operation and returns, so the later checks are skipped.
                if (CalibUtils.checkMutexWithCurrentUser(getView(), getFocusRowPkId(), "epa_calibactivityprocess")){
                    args.setCancel(true);
                    return;
                }
                if (CalibUtils.checkMutexWithCurrentUser(getView(), getFocusRowPkId(), "epa_calibactivity")){
                    args.setCancel(true);
                    return;
                }
                if (CalibUtils.checkMutexWithCurrentUser(getView(), getFocusRowPkId(), "epa_calibgroup")){
                    args.setCancel(true);
                }
                break;
            case "finish":
                if (CalibUtils.checkMutexWithCurrentUser(getView(), getFocusRowPkId(), "epa_calibactivityprocess")){
                    args.setCancel(true);
                    return;
                }
                // Unlike start, finish uses the WithOut variant for the activity entity and keeps
                // the WithCurrentUser variant for the other two keys.
                if (CalibUtils.checkMutexWithOutCurrentUser(getView(), getFocusRowPkId(), "epa_calibactivity")){
                    args.setCancel(true);
                    return;
                }
                if (CalibUtils.checkMutexWithCurrentUser(getView(), getFocusRowPkId(), "epa_calibgroup")){
                    args.setCancel(true);
                }
                break;
            case "deleteactivity":
                // Deleting uses the WithOut variant for all three entity keys.
                if (CalibUtils.checkMutexWithOutCurrentUser(getView(), getFocusRowPkId(), "epa_calibactivityprocess")){
                    args.setCancel(true);
                    return;
                }

                if (CalibUtils.checkMutexWithOutCurrentUser(getView(), getFocusRowPkId(), "epa_calibactivity")){
                    args.setCancel(true);
                    return;
                }

                if (CalibUtils.checkMutexWithOutCurrentUser(getView(), getFocusRowPkId(), "epa_calibgroup")){
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A null result is treated like success, so the list refreshes unless a failure was
        // reported; after a failure the list is left as it is.
        if (operationResult == null || operationResult.isSuccess()) {
            switch (operateKey) {
                case "start":
                case "finish":
                case "deleteactivity":
                    getView().invokeOperation("refresh");
                    break;
                    default:
                        break;
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName){
            case "name":
                // The default hyperlink action is cancelled first, so when a lock check below
                // stops the click, nothing else opens either.
                args.setCancel(true);
                // checkMutex runs before the CalibUtils checks and shows its own message naming
                // the lock holder.
                if (checkMutex()){
                    return;
                }
                // 校准活动是否加锁
                if (CalibUtils.checkMutexWithCurrentUser(getView(), getFocusRowPkId(), "epa_calibactivity")){
                    return;
                }
                // 校准组是否加锁
                if (CalibUtils.checkMutexWithCurrentUser(getView(), getFocusRowPkId(), "epa_calibgroup")){
                    return;
                }
                showProcessManagePage("calibgroup");
                break;
            case "objcount":
                args.setCancel(true);
                if (checkMutex()){
                    return;
                }
                // 校准活动是否加锁
                if (CalibUtils.checkMutexWithCurrentUser(getView(), getFocusRowPkId(), "epa_calibactivity")){
                       return;
                }
                // 校准组是否加锁
                if (CalibUtils.checkMutexWithCurrentUser(getView(), getFocusRowPkId(), "epa_calibgroup")){
                    return;
                }
                // The checks are the same as for the name link; only the tab passed to the process
                // page differs.
                showProcessManagePage("calibobj");
                break;
            default:
                break;
        }
    }

    /**
     * Returns true, after showing an error notification, when lock info exists for the focused row
     * in group process_netctrl and the holder's userid differs from the current user. Returns
     * false when there is no lock info or when the current user holds the lock.
     */
    private boolean checkMutex(){
        // 判断活动执行工作台
        DataMutex dataMutex = DataMutex.create();
        // The lock id is the primary key as a string, e.g. pk 1001 gives "1001".
        String lockId = getFocusRowPkId()+"";
        Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "process_netctrl", "epa_calibactivityprocess");
        // 当前登陆用户id
        long currUserId = RequestContext.get().getCurrUserId();
        // The holder is compared as a string with the current user id, so with current id 42, a
        // lock whose userid is "42" does not block.
        if (lockInfo != null && lockInfo.size() > 0 && !HRStringUtils.equals(String.valueOf(currUserId),lockInfo.get("userid"))){
            // 非当前人占用提示
            MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
            long userId = Long.parseLong(lockInfo.get("userid"));
            Map<Object,DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId},dt);
            DynamicObject userObj = cacheUserObjs.get(userId);
            // If the user is not in the cache, the name stays empty and the message is still
            // shown.
            String employeeName = "";
            if (userObj != null){
                employeeName = userObj.getString("name");
            }
            String errMsg = ResManager.loadKDString("“{0}”正在PC端编辑该记录，请稍后再试或联系系统管理员。","CalibActivityList_0","opmc-epa-formplugin", employeeName);
            getView().showErrorNotification(errMsg);
            return true;
        }
        return false;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The base provider loads the page as usual; an empty page returns early, so no
                // count query runs.
                DynamicObjectCollection rows = super.getData(start, limit);
                if(rows.isEmpty()) {
                    return rows;
                }
                List<Object> ids = rows.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                CalibActObjApplicationService calibActObjApplicationService = new CalibActObjApplicationService();
                // One call covers the whole page instead of one query per row; the map is keyed by
                // the same pk values collected above.
                Map<Object, Long> countMap = calibActObjApplicationService.getCountByActivityId(ids);
                for (DynamicObject row : rows) {
                    // The property is added with default "0" only when the row's entity type lacks
                    // it. Rows missing from countMap are not set here and keep that default.
                    // Example: ids 101 and 102 with countMap {101=5} show "5" and "0".
                    CalibActivityList.this.addPropertyIfNotFound(row.getDataEntityType(), "objcount",  "0");
                    Object pkValue = row.getPkValue();
                    Long count = countMap.get(pkValue);
                    if (count != null) {
                        // The count is stored as text to match the string default.
                        row.set("objcount", count.toString());
                    }
                }
                return rows;
            }
        });
    }

    private void showProcessManagePage(String defaultTab) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_calibactivityprocess");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);
        // The cast requires the focused pk to be a Long; the process page receives calibactivityid
        // and defaultTab through these custom params.
        formShowParameter.setCustomParam("calibactivityid",(Long)this.getFocusRowPkId());
        formShowParameter.setCustomParam("defaultTab", defaultTab);
        // The page id joins the current page id, the app id and the pk, so opening the same
        // activity from this list always gives the same page id.
        formShowParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId() + this.getFocusRowPkId());
        // The caption uses the name of the row currently selected in billlistap.
        String activityName = ((BillList)this.getControl("billlistap")).getCurrentSelectedRowInfo().getName();
        String caption = String.format(ResManager.loadKDString("校准活动-%s", "IntActivityConfList_28", "opmc-epa-formplugin"), activityName);
        formShowParameter.setCaption(caption);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 给动态对象类型添加动态属性，并赋予默认值
     *
     * @param dataEntityType 动态对象类型
     * @param propertyName 属性名
     * @param defaultValue 默认值
     */
    private void addPropertyIfNotFound(IDataEntityType dataEntityType, String propertyName, Object defaultValue) {
        // The containsKey check stops the property from being added twice to the same type when
        // later pages load.
        if (!dataEntityType.getProperties().containsKey(propertyName)) {
            DynamicProperty property = new DynamicProperty();
            property.setName(propertyName);
            // A null default leaves the property without a default value.
            if (Objects.nonNull(defaultValue)) {
                property.setDefaultValue(defaultValue);
            }
            dataEntityType.getProperties().add(property);
        }
    }
}
