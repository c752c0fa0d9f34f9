/*
 * Shows two tabs, the perffile list and the pending identity-verification list. Each tab is shown
 * only when the user holds one fixed permission item on its entity within the app the page was
 * opened for. After data binding it sets both tabs' visibility and embeds a list page only into
 * the tabs that are allowed. Each list uses its entity number as the close-callback id, and
 * closing either list closes this page.
 */
package kd.opmc.epa.formplugin.web.coordination;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 绩效档案Tab页面
 */
public final class PerffileCoordTabEdit extends HRDataBaseEdit {

    /**
     * 绩效档案tab
     */
    private static final String PERFFILE_TAB = "perffiletab";

    /**
     * 待身份校验-tab
     */
    private static final String COORD_TAB = "coordtab";

    /**
     * 待身份校验实体编码
     */
    private static final String EPA_EMPCOORDVERIFBILL = "epa_empcoordverifbill";

    /**
     * 待身份校验-身份校验列表页
     */
    private static final String HBP_EMPCOORDVERIFLIST = "hbp_empcoordveriflist";

    /**
     * 树形列表页
     */
    private static final String PMD_PERFFILETREELIST = "pmd_perffiletreelist";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化
        initPage();
    }

    private void initPage() {
        // 绩效档案权限
        boolean hasPerffileListPerm = hasListPermission("pmd_perffile");
        // 待身份校验权限
        boolean hasCoordListPerm = hasListPermission(EPA_EMPCOORDVERIFBILL);
        // 设置tab页可见性
        this.getView().setVisible(hasPerffileListPerm, PERFFILE_TAB);
        // Visibility is set in both directions, so a tab is hidden whenever the permission is
        // missing, not only left unshown.
        this.getView().setVisible(hasCoordListPerm, COORD_TAB);

        // 绩效档案列表
        if (hasPerffileListPerm) {
            // Embeds the tree list page, which lists pmd_perffile bills.
            this.showTabList(PMD_PERFFILETREELIST, "pmd_perffile", PERFFILE_TAB);
        }

        // 待身份校验列表
        if (hasCoordListPerm) {
            this.showTabList(HBP_EMPCOORDVERIFLIST, EPA_EMPCOORDVERIFBILL, COORD_TAB);
        }
    }

    /**
     * 检查查看权限
     *
     * @param entityNumber 实体编码
     */
    private boolean hasListPermission(String entityNumber) {
        long userId = RequestContext.get().getCurrUserId();
        // The app id comes from how this page was opened, not from the entity, so the same user
        // can get different results depending on the opening path.
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        // One permission item is used for both entities.
        return PermissionServiceHelper.checkPermission(userId, appId, entityNumber,
            "47150e89000000ac");
    }

    /**
     * 列表tab页
     *
     * @param formId 页面编码
     * @param billFormId 实体编码
     * @param targetKey tab
     */
    private void showTabList(String formId, String billFormId, String targetKey) {
        // 列表页面
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId(formId);
        showParameter.setBillFormId(billFormId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        // Registers the entity number, not the page number, as the action id, to match the list in
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, billFormId));

        this.getView().showForm(showParameter);
    }

    /**
     * 页面关闭后回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        List<String> list = Arrays.asList("pmd_perffile", EPA_EMPCOORDVERIFBILL);
        // List.contains needs exact equality, so "pmd_perffile" closes the page but the page
        // number "pmd_perffiletreelist" would not.
        if (StringUtils.isNotBlank(actionId) && list.contains(actionId)) {
            getView().close();
        }
    }
}
