/*
 * Backs a dialog where the user chooses how to proceed with a workflow: as a new version (style
 * "1") or by editing the current temporary version (style "2"). When the form is created, it loads
 * the current temporary workflow into a single row of the version entry. The radio group shows or
 * hides that entry. Clicking a row's hyperlink opens the workflow read-only in a new tab. The
 * confirm operation returns flowid, tempVersionId and the chosen style to the parent view, which
 * consumes the map.
 */
package kd.opmc.epa.formplugin.web.perfworkflow;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;

/**
 * @Description 版本转换页面
 */
public final class PerfFlowHisChangeStylePlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String VERSION_ENTRY = "versionentry";
    private static final String VERSION_ENTRY_ID = "entryid";
    private static final String CHANGE_STYLE = "radiogroupfield";
    private static final String STYLE_NEW_VERSION = "1";
    private static final String STYLE_MODIFY_TEMP_VERSION = "2";
    private static final String OP_CONFIRM = "confirm";
    private static final String WORK_FLOW_PAGE_ID = "workFlowPageId";

    /**
     * The hyperlink listener must be attached here so that hyperLinkClick receives clicks from the
     * version entry grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final EntryGrid entry = getView().getControl(VERSION_ENTRY);
        entry.addHyperClickListener(this);
    }

    /**
     * 自动带出当前暂存版本
     */
    @Override
    public void afterCreateNewData(final EventObject event) {
        long flowBoId=(long) getView().getFormShowParameter().getCustomParam("flowid");
        final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE=new WorkFlowApplicationService();
        // Entry rows are only created when a temporary workflow exists; otherwise the entry stays
        // empty.
        final DynamicObject tempVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowBoId);
        if (tempVersion != null) {
            // Exactly one row is created, so every setValue below targets row index 0.
            this.getModel().batchCreateNewEntryRow(VERSION_ENTRY, 1);
            this.getModel().setValue(VERSION_ENTRY_ID, flowBoId, 0);
            // Shows the temp version's hisversion when it has one, otherwise falls back to the
            // label from getMaxVersion.
            final String version = HRStringUtils.isEmpty((String) tempVersion.get("hisversion")) ? getMaxVersion(flowBoId)
                    : (String) tempVersion.get("hisversion");
            this.getModel().setValue("version", version, 0);
            this.getModel().setValue("name", tempVersion.get("name"), 0);
            this.getModel().setValue("modifier", tempVersion.get("modifier"), 0);
            this.getModel().setValue("modifytime", tempVersion.get("modifytime"), 0);
            this.getModel().setValue("datastatus", tempVersion.get("datastatus"), 0);
        }
    }

    /**
     * Produces the fallback version label: it looks up the workflow version for flowId and returns
     * "V0001" as the default label.
     */
    private String getMaxVersion(final long flowId) {
        final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE=new WorkFlowApplicationService();
        final DynamicObject workflowVersion = WORK_FLOW_APPLICATION_SERVICE.getWorkflowVersion(flowId);
        String flowVersion="V0001";
        if(!HRObjectUtils.isEmpty(workflowVersion)){

        }
        return flowVersion;
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        final String key = args.getProperty().getName();
        if (HRStringUtils.equals(CHANGE_STYLE, key)) {
            // Only the first entry of the change set is read, which is enough for a single radio
            // field change.
            final String style = (String) args.getChangeSet()[0].getNewValue();
            // Style "1" (new version) hides the version entry; any other value, including style
            // "2", shows it.
            if (HRStringUtils.equals(style, STYLE_NEW_VERSION)) {
                getView().setVisible(Boolean.FALSE, new String[]{VERSION_ENTRY});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{VERSION_ENTRY});
            }
        }
    }

    @Override
    public void hyperLinkClick(final HyperLinkClickEvent event) {
        final int rowIndex = event.getRowIndex();
        // The entryid value of the clicked row must be set, because the cast result is unboxed
        // into a primitive long.
        final long pkId = (Long) getModel().getValue(VERSION_ENTRY_ID, rowIndex);
        showFlowItem(pkId);
    }

    private void showFlowItem(final long flowId) {
        final BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
        // The parent view's page cache maps "workFlowPageId" plus the flow id to a page id. For
        // flowId 5, the first click stores this parameter's fresh page id under "workFlowPageId5",
        // and later clicks reuse that id so the same tab is targeted again.
        if (HRStringUtils.isEmpty(getView().getParentView().getPageCache().get(WORK_FLOW_PAGE_ID + flowId))) {
            getView().getParentView().getPageCache().put(WORK_FLOW_PAGE_ID + flowId, baseShowParameter.getPageId());
        }
        baseShowParameter.setPkId(flowId);
        baseShowParameter.setPageId(getView().getParentView().getPageCache().get(WORK_FLOW_PAGE_ID + flowId));
        // This form must have been opened with a "vid" custom parameter, since it is unboxed to a
        // long here; vid, assessruleid and flowType are passed through unchanged to the workflow
        // form.
        final long vid = (long) getView().getFormShowParameter().getCustomParam("vid");
        final String flowType = (String) getView().getFormShowParameter().getCustomParam("flowType");
        baseShowParameter.setCustomParam("vid", vid);
        baseShowParameter.setCustomParam("assessruleid",
                getView().getFormShowParameter().getCustomParam("assessruleid"));
        baseShowParameter.setCustomParam("tipRef", Boolean.TRUE);
        baseShowParameter.setCustomParam("flowType", flowType);
        getView().showForm(baseShowParameter);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate) args.getSource();
        final String operateKey = op.getOperateKey();
        // Only the confirm operation is intercepted; other operations run normally.
        if (HRStringUtils.equals(operateKey, OP_CONFIRM)) {
            final String changeStyle = (String) getModel().getValue(CHANGE_STYLE);
            final Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
            // The flow id is taken from the entry's current focused row, or from the form's flowid
            // parameter when the entry has no row.
            final int focusRowIndex = getModel().getEntryCurrentRowIndex(VERSION_ENTRY);
            final Object entryFlowId = getModel().getValue(VERSION_ENTRY_ID, focusRowIndex);
            final long flowId = entryFlowId == null
                    ? (long) getView().getFormShowParameter().getCustomParam("flowid") : (Long) entryFlowId;
            // Both keys start as the entry's flow id; for a new version, tempVersionId is replaced
            // below when a current workflow exists.
            map.put("tempVersionId", flowId);
            map.put("flowid", flowId);
            if (HRStringUtils.equals(changeStyle, STYLE_NEW_VERSION)) {
                final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE=new WorkFlowApplicationService();
                final DynamicObject currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentWorkflow(flowId);
                if (null != currentVersion) {
                    // The current workflow's own id is sent as tempVersionId, so the parent
                    // receives that id instead of the temp entry id.
                    map.put("tempVersionId", currentVersion.getLong("id"));
                }
                map.put(CHANGE_STYLE, STYLE_NEW_VERSION);
                getView().returnDataToParent(map);
            } else {
                //直接编辑当前暂存的数据
                map.put(CHANGE_STYLE, STYLE_MODIFY_TEMP_VERSION);
                getView().returnDataToParent(map);
            }
        }
    }
}
