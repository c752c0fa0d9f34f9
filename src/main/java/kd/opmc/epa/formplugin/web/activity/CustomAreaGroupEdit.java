/*
 * Edits a custom-area group whose custom fields are drawn from the custom configuration named by
 * "confid". Every operation is first checked against group permission. Changes to the listed
 * fields save the record on their own. Plain fields save at once through "save", while attachment
 * fields save only when their item count changes, through a zero-delay "auto_save" client callback
 * that clientCallBack turns into "save".
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;

/**
 * 自定义区域分组编辑制定
 *
 */
public final class CustomAreaGroupEdit extends HRDataBaseEdit {
    private static final Log LOGGER = LogFactory.getLog(CustomAreaGroupEdit.class);

    /**
     * Changing any of these fields saves the record at once.
     */
    private static final String[] CUSTOM_AREA_FIELDS =
            new String[] {"customfield1", "customfield2", "customfield3", "customfield5", "customfield6",
                    "customfield7", "customfield8"};

    /**
     * These fields hold collections; a change saves the record only when the number of items
     * changes.
     */
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS =
            new String[] {"customfield4", "customfield9", "customfield10"};

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService activityService = new AssessActivityApplicationService();
        DynamicObject conf = activityService.queryCustomConfigByPk(confId);
        EvaluteDrawEntryEntityUtils.drawCustomField(args, conf);
    }

    /**
     * super.beforeDoOperation runs before the permission check, so a failed check cancels after
     * the base handling has already run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 校验操作权限
        boolean permission = ProcessExecutePermissionUtils.checkIndGroupPermission(this.getView());
        if (!permission) {
            args.setCancel(true);
            return;
        }
    }

    /**
     * 字段变化事件监听
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is looked at, and a field in neither list
        // triggers nothing.
        ChangeData changeData = e.getChangeSet()[0];
        List<String> validateFieldsList = Arrays.asList(CUSTOM_AREA_FIELDS);
        List<String> attachmentsList = Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS);
        if (attachmentsList.contains(name)) {
            Object oldValue = changeData.getOldValue();
            Object newValue = changeData.getNewValue();
            int oldCount = 0;
            int newCount = 0;
            // Counts are taken only when the old value is a MulBasedataDynamicObjectCollection;
            // otherwise both stay 0 and no save happens. Swapping one item for another, for
            // example 2 items before and 2 after, also keeps the counts equal and does not save.
            if (oldValue instanceof MulBasedataDynamicObjectCollection) {
                oldCount = ((MulBasedataDynamicObjectCollection) oldValue).size();
                newCount = ((MulBasedataDynamicObjectCollection) newValue).size();
            }
            if (oldCount != newCount) {
                // The save is not run inside the change event; it is deferred to a client callback
                // with zero delay, and clientCallBack below runs it.
                this.getView().addClientCallBack("auto_save", 0);
            }
        } else if (validateFieldsList.contains(name)) {
            // 保存
            this.getView().invokeOperation("save");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (e.getName().equals("auto_save")) {
            this.getView().invokeOperation("save");
        }
    }
}
