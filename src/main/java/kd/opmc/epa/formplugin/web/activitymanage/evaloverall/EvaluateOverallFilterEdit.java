/*
 * Drives a filter dialog opened from a parent view, where the user narrows results by
 * administrative organization, position, job, employee position relation and task status. Lookup
 * choices for the four base-data fields are limited to id lists that the parent keeps in its page
 * cache. Initial values come from the dialog's custom parameters. After a successful confirm,
 * reset or cancel, the dialog updates its fields and its own page cache, then runs the matching
 * filter operation on the parent. Confirm is the only step that stores the selections a later
 * cancel restores, so cancel rolls back only to the last confirmed state.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class EvaluateOverallFilterEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final String ADMINORG = "adminorg";
    private static final String POSITION = "position";
    private static final String JOB = "job";
    private static final String EMPPOSREL = "empposrel";
    private static final String TASKSTATUS = "taskstatus";
    /**
     * Container for the no-data label. It is hidden after binding and after every successful
     * operation, and shown again only when the nodata operation succeeds.
     */
    private static final String NODATALABELAP = "nodatalabelap";
    private static final String FILTER_RESET = "filter_reset";
    private static final String FILTER_CANCEL = "filter_cancel";
    private static final String FILTER_CONFIRM = "filter_confirm";
    private static final String CANCEL = "cancel";
    private static final String CONFIRM = "confirm";
    private static final String RESET = "reset";
    private static final String NODATA = "nodata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All four base-data fields share this plugin as their F7 listener, so beforeF7Select
        // tells them apart by control key.
        BasedataEdit adminOrgCtrl = getControl(ADMINORG);
        adminOrgCtrl.addBeforeF7SelectListener(this);
        BasedataEdit positionCtrl = getControl(POSITION);
        positionCtrl.addBeforeF7SelectListener(this);
        BasedataEdit jobCtrl = getControl(JOB);
        jobCtrl.addBeforeF7SelectListener(this);
        BasedataEdit empposrelCtrl = getControl(EMPPOSREL);
        empposrelCtrl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String f7 = ((Control) beforeF7SelectEvent.getSource()).getKey();
        //父页面
        IPageCache pageCache = getView().getParentView().getPageCache();
        switch (f7) {
            case ADMINORG:
                // The cached value is a JSON array of ids, so "[5,9]" becomes the filter id in (5,
                // 9). A missing or empty entry, or an empty array, adds no filter, and the lookup
                // then lists every record.
                String adminOrgIdStr = pageCache.get("adminorgId");
                if (!StringUtils.isEmpty(adminOrgIdStr)) {
                    List<Long> adminOrgIdList = JSONObject.parseArray(adminOrgIdStr, Long.class);
                    if (!HRObjectUtils.isEmpty(adminOrgIdList)) {
                        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", adminOrgIdList.toArray()));
                    }
                }
                break;
            case POSITION:
                String positionIdStr = pageCache.get("positionId");
                if (!StringUtils.isEmpty(positionIdStr)) {
                    List<Long> positionIdList = JSONObject.parseArray(positionIdStr, Long.class);
                    if (!HRObjectUtils.isEmpty(positionIdList)) {
                        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", positionIdList.toArray()));
                    }
                }
                break;
            case JOB:
                String jobIdStr = pageCache.get("jobId");
                if (!StringUtils.isEmpty(jobIdStr)) {
                    List<Long> jobIdList = JSONObject.parseArray(jobIdStr, Long.class);
                    if (!HRObjectUtils.isEmpty(jobIdList)) {
                        // Multi-select is switched on only when an id filter is applied. Without
                        // cached ids the job lookup keeps its default selection mode, and the org
                        // and position lookups never change it.
                        listShowParameter.setMultiSelect(Boolean.TRUE);
                        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", jobIdList.toArray()));
                    }
                }
                break;
            case EMPPOSREL:
                String empposrelIdStr = pageCache.get("empposrelId");
                if (!StringUtils.isEmpty(empposrelIdStr)) {
                    List<Long> empposrelIdList = JSONObject.parseArray(empposrelIdStr, Long.class);
                    if (!HRObjectUtils.isEmpty(empposrelIdList)) {
                        listShowParameter.setMultiSelect(Boolean.TRUE);
                        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", empposrelIdList.toArray()));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // The opener passes preselected ids as Long lists under the selected_* keys. Each
        // non-empty list is written into its field and that field is refreshed; a missing or empty
        // list leaves the field blank.
        List<Long> selectedAdminOrgIdList = (List<Long>) formShowParameter.getCustomParam("selected_adminorgId");
        if (!HRObjectUtils.isEmpty(selectedAdminOrgIdList)) {
            getModel().setValue(ADMINORG, selectedAdminOrgIdList.toArray());
            getView().updateView(ADMINORG);
        }

        List<Long> selectedPositionIdList = (List<Long>) formShowParameter.getCustomParam("selected_positionId");
        if (!HRObjectUtils.isEmpty(selectedPositionIdList)) {
            getModel().setValue(POSITION, selectedPositionIdList.toArray());
            getView().updateView(POSITION);
        }

        List<Long> selectedJobIds = (List<Long>) formShowParameter.getCustomParam("selected_jobId");
        if (!HRObjectUtils.isEmpty(selectedJobIds)) {
            getModel().setValue(JOB, selectedJobIds.toArray());
            getView().updateView(JOB);
        }

        List<Long> selectedEmpposrelIds = (List<Long>) formShowParameter.getCustomParam("selected_empposrelId");
        if (!HRObjectUtils.isEmpty(selectedEmpposrelIds)) {
            getModel().setValue(EMPPOSREL, selectedEmpposrelIds.toArray());
            getView().updateView(EMPPOSREL);
        }

        // Task status is a single string value, so it is only written when it is non-empty.
        String selectedTaskStatus = (String) formShowParameter.getCustomParam("selected_taskstatus");
        if (!HRStringUtils.isEmpty(selectedTaskStatus)) {
            getModel().setValue(TASKSTATUS, selectedTaskStatus);
            getView().updateView(TASKSTATUS);
        }
        getView().setVisible(Boolean.FALSE, new String[]{NODATALABELAP});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A failed or result-less operation returns before anything changes, so the no-data label
        // keeps its current visibility.
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        getView().setVisible(Boolean.FALSE, new String[]{NODATALABELAP});
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject dataEntity = getModel().getDataEntity();

        // The current selections are collected for every operation, but only the confirm branch
        // uses them. Each row of a multi-base-data collection holds the chosen record's id under
        // fbasedataid.id.
        DynamicObjectCollection selectedAdminOrgs = dataEntity.getDynamicObjectCollection(ADMINORG);
        List<Long> selectedAdminOrgIds = selectedAdminOrgs.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());

        DynamicObjectCollection selectedPositions = dataEntity.getDynamicObjectCollection(POSITION);
        List<Long> selectedPositionIds = selectedPositions.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());

        DynamicObjectCollection selectedJobs = dataEntity.getDynamicObjectCollection(JOB);
        List<Long> selectedJobIds = selectedJobs.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());

        DynamicObjectCollection selectedEmpposrels = dataEntity.getDynamicObjectCollection(EMPPOSREL);
        List<Long> selectedEmpposrelIds = selectedEmpposrels.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());

        String selectedTaskStatus = dataEntity.getString(TASKSTATUS);

        switch (operateKey) {
            case CANCEL:
                // Cancel rolls each field back to the last confirmed value held in this form's
                // page cache. A field with no cached value, or an empty cached list, keeps what
                // the user edited.
                setPreValue("selected_adminorgId", ADMINORG);
                setPreValue("selected_positionId", POSITION);
                setPreValue("selected_jobId", JOB);
                setPreValue("selected_empposrelId", EMPPOSREL);
                String selectedTaskStatusStr = getPageCache().get("selected_taskstatus");
                if (!HRStringUtils.isEmpty(selectedTaskStatusStr)) {
                    getModel().setValue(TASKSTATUS, selectedTaskStatusStr);
                }
                // The parent is told which button was used by running its filter operation, and
                // the parent's resulting actions are sent with this response.
                getView().getParentView().invokeOperation(FILTER_CANCEL);
                getView().sendFormAction(getView().getParentView());
                break;
            case RESET:
                // An empty id array clears each multi-base-data field.
                String[] ids = new String[]{};
                getModel().setValue(ADMINORG, ids);
                getModel().setValue(POSITION, ids);
                getModel().setValue(JOB, ids);
                getModel().setValue(EMPPOSREL, ids);
                getModel().setValue(TASKSTATUS, "");

                // The cache entries become empty strings, which setPreValue and the cancel branch
                // treat as absent. As a result, a cancel after reset restores nothing.
                getPageCache().put("selected_adminorgId", "");
                getPageCache().put("selected_positionId", "");
                getPageCache().put("selected_jobId", "");
                getPageCache().put("selected_empposrelId", "");
                getPageCache().put("selected_taskstatus", "");

                // Null is returned to the parent before its filter_reset operation runs.
                getView().returnDataToParent(null);
                getView().getParentView().invokeOperation(FILTER_RESET);
                getView().sendFormAction(getView().getParentView());
                break;
            case CONFIRM:
                getView().getParentView().invokeOperation(FILTER_CONFIRM);
                getView().sendFormAction(getView().getParentView());

                // The confirmed selections are cached as JSON arrays for a later cancel to
                // restore. For example, ids 101 and 102 are stored as "[101,102]".
                getPageCache().put("selected_adminorgId", JSON.toJSONString(selectedAdminOrgIds));
                getPageCache().put("selected_positionId", JSON.toJSONString(selectedPositionIds));
                getPageCache().put("selected_jobId", JSON.toJSONString(selectedJobIds));
                getPageCache().put("selected_empposrelId", JSON.toJSONString(selectedEmpposrelIds));
                getPageCache().put("selected_taskstatus", selectedTaskStatus);
                break;
            default:
        }
        // nodata has no case in the switch; its only effect is to make the label visible again
        // after it was hidden above.
        if (HRStringUtils.equals(NODATA, operateKey)) {
            getView().setVisible(Boolean.TRUE, new String[]{NODATALABELAP});
        }
    }

    /**
     * Restores one multi-base-data field from a JSON id list cached under selectedId. An absent
     * entry, an empty string or an empty list leaves the field as it is.
     */
    private void setPreValue(String selectedId, String field) {
        String selectedAdminOrgIdStr = getPageCache().get(selectedId);
        if (!HRStringUtils.isEmpty(selectedAdminOrgIdStr)) {
            List<Long> selectIds = (List<Long>) JSON.parseObject(selectedAdminOrgIdStr, List.class);
            if (selectIds != null && !selectIds.isEmpty()) {
                getModel().setValue(field, selectIds.toArray());
            }
        }
    }
}
