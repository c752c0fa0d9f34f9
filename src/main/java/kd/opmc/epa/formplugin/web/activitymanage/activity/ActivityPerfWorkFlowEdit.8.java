/*
 * Decides, when an activity's performance work-flow edit page is closed, whether to warn about
 * unsaved changes, and shows, hides, requires or locks the aggregation and level-exchange fields
 * to match the node checkboxes. flowChangeConfirm combines four signals: the platform's
 * data-change check (checkDataChanged), a diff of the "flowentry" rows against a JSON snapshot
 * held in the page cache (getChangeMap), a "permconfigchange" flag in the page cache, and
 * checkSumValueChange. fieldLinkage reads the checkboxes in "flexpanelap_config", each mapped to a
 * node id through the page cache. It then calls setMustFieldAndVisible and disables fields once
 * checkSumRecord reports summary records. The page cache is the shared state, holding the original
 * snapshot, the custom names and the answer to the confirm dialog.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * Final form plugin that also implements the F7, tab and row listener interfaces and pulls in the
 * rule, process and work-flow constant interfaces.
 */
public final class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
        TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants,
        PerfWorkFlowConstants {
    protected void flowChangeConfirm(final BeforeClosedEvent e,
            DynamicObject dataEntity) {
        // A missing "change_back_confirm_result" means the user has not answered the prompt yet,
        // so the change checks run only in that case.
        if (null == this.getPageCache().get("change_back_confirm_result")) {
            try {
                boolean haveChange = checkSumValueChange();
                Map<Long,String> changeMap = getChangeMap(dataEntity);
                // Any one signal is enough to prompt: a platform-detected change (only when the
                // event asks for the check), a flow row or custom name that differs, the
                // permission-config flag, or a summary value change.
                if ((e.isCheckDataChange() && this.checkDataChanged(e))
                        || !changeMap.isEmpty() || HRStringUtils.equals("true", this.getView().getPageCache().get("permconfigchange"))
                        || haveChange){
                    final Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                            ResManager.loadKDString("返回编辑", "ActivityPerfWorkFlowEdit_35", "opmc-epa-formplugin", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ActivityPerfWorkFlowEdit_36", "opmc-epa-formplugin", new Object[0]));
                    String msg = ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\r\n如果不保存，将丢失这些更改。", "ActivityPerfWorkFlowEdit_38", "opmc-epa-formplugin", new Object[0]);
                    // The regex matches the literal text backslash-r-backslash-n, not a line
                    // break, so escaped sequences in the loaded text become a real CRLF; blank
                    // text is left as is.
                    msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_back_confirm", this);
                    this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                    // Cancelling the close keeps the page open while the "change_back_confirm"
                    // dialog waits for an answer.
                    e.setCancel(Boolean.TRUE);
                }
            } catch (final KDException error) {
                // Only a page-cache-invalid error is swallowed, so the close goes ahead without a
                // prompt; any other KDException still propagates.
                if (!"bos.pageCacheInvalid".equals(error.getErrorCode().getCode())) {
                    throw error;
                }
            }
        }

        // A "no" answer cancels this close and clears the key, so the next close attempt runs the
        // full check again.
        if ("no".equals(this.getPageCache().get("change_back_confirm_result"))) {
            this.getPageCache().put("change_back_confirm_result", null);
            e.setCancel(Boolean.TRUE);
        }
        // Turns off the event's own data-change check, since this method has already decided
        // whether to prompt.
        e.setCheckDataChange(false);
    }
    /**
     * Returns true only outside view mode, and only when the model is flagged dirty and also has a
     * non-blank change description.
     */
    private boolean checkDataChanged(final BeforeClosedEvent e) {
        final BillShowParameter showParameter = (BillShowParameter)this.getView().getFormShowParameter();
        if (showParameter.getStatus() != OperationStatus.VIEW && showParameter.getBillStatus() != BillOperationStatus.VIEW) {
            boolean dataChanged = false;
            // In edit status, or in submit or audit bill status, the form metadata may list the
            // controls enabled for that status.
            if (showParameter.getStatus() == OperationStatus.EDIT || showParameter.getBillStatus() == BillOperationStatus.SUBMIT || showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
                final Map<String, List<String>> enabledControlsMap = EntityMetadataCache.getEnabledControlsMap(showParameter.getFormId());
                if (showParameter.getBillStatus() == BillOperationStatus.SUBMIT) {
                    final List<String> submitEnabledFields = (List<String>)enabledControlsMap.get("submit");
                    // With no fields enabled for submit, nothing on the page could have been
                    // edited, so the change check is skipped and false is returned; the audit
                    // branch below applies the same rule.
                    if (submitEnabledFields == null || submitEnabledFields.size() < 1) {
                        return false;
                    }
                }
                else if (showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
                    final List<String> auditEnabledFields = (List<String>)enabledControlsMap.get("audit");
                    if (auditEnabledFields == null || auditEnabledFields.size() < 1) {
                        return false;
                    }
                }
            }
            // Passes the event's skip-no-field choice to the model as a context variable, or
            // removes it, before the change flags are read.
            if (e.isSkipNoField()) {
                this.getModel().putContextVariable("bos_datachanged_skipnofield", true);
            }
            else {
                this.getModel().removeContextVariable("bos_datachanged_skipnofield");
            }
            dataChanged = (this.getModel().getDataChanged() && StringUtils.isNotBlank(this.getModel().getChangeDesc()));
            return dataChanged;
        }
        return false;
    }
    /**
     * Walks the saved and current flow rows like a sorted merge, so both lists must be ordered
     * ascending by flowid. Example: saved [1,3] and current [1,2] compare 1 with 1, then 2 is
     * below 3 and gives 2 "add", then the current list is used up and 3 gives "delete". The result
     * is {2:add, 3:delete}, plus 1:change if its flags differ.
     */
    protected Map<Long, String> getChangeMap(DynamicObject dataEntity){
        Map<Long, String> changeMap = new HashMap<>();
        DynamicObjectCollection nowFlow = dataEntity.getDynamicObjectCollection("flowentry");
        // The snapshot is a JSON list of maps, so its values are compared through toString or
        // Long.parseLong rather than typed getters.
        List<Map> originFlow = SerializationUtils.fromJsonString(this.getPageCache().getBigObject("originFlowEntry"), List.class);
        int i = 0;
        int j = 0;
        // The loop keeps going until both lists are used up, and once one side runs out the rest
        // of the other side is all adds or all deletes.
        while (i < originFlow.size() || j < nowFlow.size()) {
            String add = ResManager.loadKDString("新增", "ActivityPerfWorkFlowEdit_39", "opmc-epa-formplugin", new Object[0]);
            String delete = ResManager.loadKDString("删除", "ActivityPerfWorkFlowEdit_31", "opmc-epa-formplugin", new Object[0]);
            String change = ResManager.loadKDString("修改", "ActivityPerfWorkFlowEdit_40", "opmc-epa-formplugin", new Object[0]);
            if (i == originFlow.size()) {
                DynamicObject newEntry = nowFlow.get(j);
                changeMap.put(newEntry.getLong("flowid"), add);
                j++;
            } else if (j == nowFlow.size()) {
                Map saveEntry = originFlow.get(i);
                changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()), delete);
                i++;
            } else {
                Map saveEntry = originFlow.get(i);
                DynamicObject newEntry = nowFlow.get(j);
                if (Objects.equals(saveEntry.get("flowid"), newEntry.getLong("flowid"))) {
                    for (String aProperKey : Arrays.asList("isdefaultflow", "isenable", "isdelete")) {
                        // Each flag is compared as text, the saved value's toString against the
                        // current getString, and any mismatch marks the row as changed.
                        if (!HRObjectUtils.equals(saveEntry.get(aProperKey).toString(), (String) newEntry.getString(aProperKey))) {
                            changeMap.put(newEntry.getLong("flowid"), change);
                        }
                    }
                    // Rows for which isCopyFlow returns true are always marked as changed, even if
                    // their flags match.
                    if (isCopyFlow(newEntry.getLong("flowid"))) {
                        changeMap.put(newEntry.getLong("flowid"), change);
                    }
                    i++;
                    j++;
                } else if (Long.parseLong(saveEntry.get("flowid").toString()) > newEntry.getLong("flowid")) {
                    changeMap.put(newEntry.getLong("flowid"), add);
                    j++;
                } else {
                    changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()), delete);
                    i++;
                }
            }
        }
        // Each custom name is compared with the value cached for it, and all six checks share the
        // entity id as key. When several differ, only the last marker survives, but the map is
        // still non-empty, which is all flowChangeConfirm tests.
        if (!HRStringUtils.equals(dataEntity.getString("targetcustomname")
                , (String) this.getPageCache().get("formulateTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "formulateTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("evalcustomname")
                , (String) this.getPageCache().get("evaluateTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "evaluateTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("sumcustomname")
                , (String) this.getPageCache().get("sumTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "sumTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("perfcustomname")
                , (String) this.getPageCache().get("perfTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "perfTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("interviewcustomname")
                , (String) this.getPageCache().get("interviewTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "interviewTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("resultcustomname")
                , (String) this.getPageCache().get("resultTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "resultTargetcustomname");
        }
        return changeMap;
    }
    /**
     * Returns false as soon as any checked box maps, through the page cache, to the
     * evaluation-process or target-formulation node; otherwise true, including when nothing is
     * checked.
     */
    private boolean checkOnlyAggregation(){
        boolean ret = true;
        List<Control> checkBoxs = ((Container)getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs){
            FieldEdit checkbox = (FieldEdit)box;
            String tabId = getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean)getModel().getValue(checkbox.getKey());
            if (isCheck && (NodeTabMapEnum.EVAL_PROCESS.getNodeId().toString().equals(tabId)
            || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().toString().equals(tabId))){
                ret = false;
            }
        }
        return ret;
    }
    /**
     * Returns true when any checked box in the panel maps to the performance-summary node.
     */
    private boolean perfsumSelected(){
        boolean ret = false;
        List<Control> checkBoxs = ((Container)getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs){
            FieldEdit checkbox = (FieldEdit)box;
            String tabId = getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean)getModel().getValue(checkbox.getKey());
            if (isCheck && NodeTabMapEnum.PERF_SUM.getNodeId().toString().equals(tabId)){
                ret = true;
            }
        }
        return ret;
    }
    /**
     * Example: only the summary node checked makes both flags true, so aggregation becomes "A" and
     * seven fields stay editable only while no summary record exists. Adding an evaluation node
     * locks just four of them. With summary unchecked, only the visibility rules run.
     */
    private void fieldLinkage(){
        boolean onlyAggregation = checkOnlyAggregation();
        boolean perfsumSelected = perfsumSelected();
        boolean haveSumRecord = checkSumRecord();
        setMustFieldAndVisible(onlyAggregation && perfsumSelected);
        if (onlyAggregation && perfsumSelected){
            getModel().setValue("aggregation","A");
            this.getView().setEnable(!haveSumRecord,"mpnumaccuracy");
            this.getView().setEnable(!haveSumRecord,"mpscaletype");
            this.getView().setEnable(!haveSumRecord,"ismpsopexchange");
            this.getView().setEnable(!haveSumRecord,"ismplevelexchange");
            this.getView().setEnable(!haveSumRecord,"mplevelset");
            this.getView().setEnable(!haveSumRecord,"sumperflevel");
            this.getView().setEnable(!haveSumRecord,"scoresystem");
        }else {
            if (!onlyAggregation && perfsumSelected){
                this.getView().setEnable(!haveSumRecord,"ismpsopexchange");
                this.getView().setEnable(!haveSumRecord,"ismplevelexchange");
                this.getView().setEnable(!haveSumRecord,"mplevelset");
                this.getView().setEnable(!haveSumRecord,"sumperflevel");
            }
        }
    }

    private boolean checkSumRecord(){
        // The activity id comes from the "activity.id" custom parameter, and a new service
        // instance is created on every call.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.checkSumRecord(activityId);
    }
    protected OperationStatus getPermOpStatus() {
        boolean isaudit = this.isAudit();
        // An id of 0 means the record has not been saved, so ADDNEW is returned only for an
        // unsaved record that is not in audit.
        boolean isStash = 0L != (Long)this.getModel().getValue("id");
        return !isaudit && !isStash ? OperationStatus.ADDNEW : OperationStatus.EDIT;
    }
    /**
     * True selects the summary-only layout and false the mixed layout. In ADDNEW status the method
     * also resets the exchange flags and the level source to fixed defaults.
     */
    private void setMustFieldAndVisible(boolean isOnlyAggregation){
        if (isOnlyAggregation){
            this.getView().setVisible(Boolean.TRUE, "mpnumaccuracy");//可见
            final ComboEdit sumkeepdeplace = (ComboEdit)this.getControl("mpnumaccuracy");
            sumkeepdeplace.setMustInput(Boolean.TRUE);

            this.getView().setVisible(Boolean.TRUE, "mpscaletype");
            final ComboEdit  mpscaletype = (ComboEdit)this.getControl("mpscaletype");
            mpscaletype.setMustInput(Boolean.TRUE);

            // In ADDNEW both exchange flags are reset to false, so the score system below is
            // hidden for new records.
            if ( (OperationStatus.ADDNEW.equals(getPermOpStatus())) ){
                this.getModel().setValue("ismpsopexchange", Boolean.FALSE);
            }
            if ( (OperationStatus.ADDNEW.equals(getPermOpStatus())) ){
                this.getModel().setValue("ismplevelexchange", Boolean.FALSE);
            }

            final BasedataEdit scoreSystem = (BasedataEdit)this.getControl("scoresystem");
            // The score system is shown and required only when at least one exchange flag is true.
            if (!HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange"))) && !HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(Boolean.FALSE, new String[] { "scoresystem" });
            }
            else {
                this.getView().setVisible(Boolean.TRUE, new String[] { "scoresystem" });
                scoreSystem.setMustInput(Boolean.TRUE);
            }
            // In this layout the level-source field is always hidden and optional, and its value
            // is derived from the level-exchange flag below.
            this.getView().setVisible(Boolean.FALSE, "mplevelset");
            final ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
            mplevelset.setMustInput(false);
            if ( (OperationStatus.ADDNEW.equals(getPermOpStatus())) ){
                this.getModel().setValue("ismplevelexchange", Boolean.FALSE);
            }
            if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {//不同绩效等级时,设置绩效等级为自行设置
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
            }else {
                this.getModel().setValue("mplevelset", null);
            }
            // The summary level field is shown and required only when the level source ended up as
            // self-set.
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {

                this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                final BasedataEdit sumperlevel = (BasedataEdit)this.getControl("sumperflevel");
                sumperlevel.setMustInput(Boolean.TRUE);
                final DynamicObject scoreSysDym = (DynamicObject)this.getModel().getValue("scoresystem");
                if (HRObjectUtils.isEmpty(scoreSysDym)) {

                }
            }else {
                this.getView().setVisible(Boolean.FALSE, "sumperflevel");
            }
        }else {
            // In ADDNEW this layout defaults to no score exchange and to level exchange switched
            // on.
            this.getView().setVisible(Boolean.FALSE, "mpnumaccuracy");
            this.getView().setVisible(Boolean.FALSE, "mpscaletype");
            if ( (OperationStatus.ADDNEW.equals(getPermOpStatus())) ){
                this.getModel().setValue("ismpsopexchange",Boolean.FALSE);
            }
            if ( (OperationStatus.ADDNEW.equals(getPermOpStatus())) ){
                this.getModel().setValue("ismplevelexchange",Boolean.TRUE);
            }
            this.getView().setVisible(Boolean.FALSE, "scoresystem");
            // With level exchange on, the level source is shown and required; otherwise it is
            // hidden and forced to keep-same.
            if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(Boolean.TRUE, "mplevelset");
                final ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
                mplevelset.setMustInput(true);
            }else {
                this.getView().setVisible(Boolean.FALSE, "mplevelset");
                final ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
                mplevelset.setMustInput(false);
                this.getModel().setValue("mplevelset",GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            // ADDNEW forces keep-same even after the branch above, so the checks below then hide
            // the summary level field for new records.
            if ((OperationStatus.ADDNEW.equals(getPermOpStatus()))){
                this.getModel().setValue("mplevelset",GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            // The summary level field first follows the level-exchange flag, and the keep-same
            // check below can hide it again. Example: in ADDNEW the flag is true, so the field is
            // shown here, then hidden because the level source is keep-same.
            if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(Boolean.TRUE, "sumperflevel");
            }else {
                this.getView().setVisible(Boolean.FALSE, "sumperflevel");
            }

            // A self-set level source also re-enables the summary level field, which may undo an
            // earlier lock from fieldLinkage.
            if ( HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),String.valueOf( getModel().getValue("mplevelset")))){
                this.getView().setEnable(Boolean.TRUE,"sumperflevel");
            }

            if ( HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(),String.valueOf( getModel().getValue("mplevelset")))){
                this.getView().setVisible(Boolean.FALSE,"sumperflevel");
            }


        }
    }
}
