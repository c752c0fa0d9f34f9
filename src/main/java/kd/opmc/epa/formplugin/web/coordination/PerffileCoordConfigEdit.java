/*
 * Builds the perffile coordination configuration page by embedding four child pages into its tabs
 * once data is bound. The business-object page opens in view mode on "fieldtab", and three
 * bos_list lists open on "ruletab", "strategytab" and "applytab". Each child registers a close
 * callback named after its own form id. When any of them closes, closedCallBack closes this whole
 * page.
 */
package kd.opmc.epa.formplugin.web.coordination;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.EpaCoordinationConstants;

/**
 * 档案协同配置主页面
 */
public final class PerffileCoordConfigEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first so the host page is complete before children are placed in
        // its containers.
        super.afterBindData(e);
        // 初始化
        initPage();
    }

    private void initPage() {
        // 业务对象、字段设置
        this.showTabForm();
        // 规则设置
        this.showTabList("hrcs_coordrulesch61", "ruletab");
        // 策略设置
        this.showTabList("hrcs_coordstrategy61", "strategytab");
        // 应用配置
        this.showTabList("hrcs_coordappcfg61", "applytab");
    }

    /**
     * 业务对象、字段设置tab页
     */
    private void showTabForm() {
        // 档案业务对象编辑页面
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hrcs_coordbizobject61");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("fieldtab");
        // Opens one fixed record from EpaCoordinationConstants in VIEW status, so that record is
        // shown read-only here.
        showParameter.setPkId(EpaCoordinationConstants.COORD_BIZ_OBJECT_ID);
        showParameter.setStatus(OperationStatus.VIEW);
        // The action id is the child form id, which closedCallBack later tests for "61".
        showParameter.setCloseCallBack(new CloseCallBack(this, "hrcs_coordbizobject61"));
        this.getView().showForm(showParameter);
    }

    /**
     * 列表tab页
     *
     * @param billFormId 实体编码
     * @param targetKey tab
     */
    private void showTabList(String billFormId, String targetKey) {
        // 协同配置列表页面
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(billFormId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCloseCallBack(new CloseCallBack(this, billFormId));
        // 档案业务对象编码
        showParameter.setCustomParam("coordbizobject", "pmd_perffile");
        this.getView().showForm(showParameter);
    }

    /**
     * 页面关闭后回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Every action id registered by this page contains "61", so closing any embedded page
        // closes this page. Callbacks with other ids are ignored.
        if (StringUtils.isNotBlank(actionId) && actionId.contains("61")) {
            getView().close();
        }
    }
}
