/*
 * Hosts the list of evaluation-object-scope cards for the scheme passed in as schemeId. After
 * binding, it queries the scheme's scopes and embeds one epa_objectscope_card form per scope, each
 * in its own flex panel. Three clickable panels act as tab headers, restyling themselves and
 * switching the datatabap tab. Every child form it opens shares the callback id epa_objectscope,
 * and closedCallBack tells the results apart by the returned value: setdefault, deletescope, or a
 * new scope id.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.common.constants.ObjectScopeConstants;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;

/**
 * @description: 评估对象范围
 */
public final class ObjectScopeDynamicPlugin extends AbstractFormPlugin implements ObjectScopeConstants {

    /**
     * Keys of the clickable header panels; each maps to a tab key by replacing its trailing ap
     * with tab.
     */
    private static final String[] TAB_AP_ARRAY = {"objscopeap", "joinap", "notjoinap"};

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(TAB_AP_ARRAY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        boolean isTabSelect = Arrays.stream(TAB_AP_ARRAY).anyMatch(tabAp -> tabAp.equals(source.getKey()));
        // Clicks on any other control are ignored.
        if (!isTabSelect) {
            return;
        }
        // Every header is restyled on each click: the clicked one gets the theme background and
        // font colour, and the others have both cleared.
        for (String tabAp : TAB_AP_ARRAY) {
            boolean isSelected = HRStringUtils.equals(tabAp, source.getKey());
            Map<String, Object> tabApMap = new HashMap<>(16);
            tabApMap.put("bc", isSelected ? "themeColor|10" : "");
            tabApMap.put("fc", isSelected ? "themeColor" : "");
            this.getView().updateControlMetadata(tabAp, tabApMap);
        }
        Tab dataTab = this.getControl("datatabap");
        // Derives the tab key from the panel key; for example, joinap drops its last two
        // characters to give join and becomes jointab.
        dataTab.activeTab(source.getKey().substring(0, source.getKey().length() - 2) + "tab");
    }

    private void initData() {
        // The param is cast straight to Long, so it must already be a Long; a scheme with no
        // scopes leaves the panel empty.
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        ObjectScopeApplicationService objectScopeApplicationService = new ObjectScopeApplicationService();
        DynamicObject[] dys = objectScopeApplicationService.queryListBySchemeId(schemeId);
        if (ObjectUtils.isEmpty(dys)) {
            return;
        }
        List<Long> ids = Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        this.addScopeCardPanel(ids);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("addscope".equals(args.getOperateKey())) {
            addShowForm("epa_objectscope", null, OperationStatus.ADDNEW, ShowType.Modal, null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("epa_objectscope".equals(actionId)) {
            String data = String.valueOf(returnData);
            // The returned string decides the case; any value other than setdefault or deletescope
            // is taken as the id of a newly added scope and must be a Long.
            switch (data) {
                case "setdefault":
                    // Refresh reloads the page after a card has changed the default group.
                    this.getView().invokeOperation("refresh");
                    break;
                case "deletescope":
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "ObjectScopeDynamicPlugin_0",
                            "opmc-epa-formplugin"));
                    break;
                default:
                    // 新增评估对象范围回调，returnData传了id回来
                    Long id = (Long) returnData;
                    List<Long> list = Collections.singletonList(id);
                    addScopeCardPanel(list);
            }
        }
    }

    /**
     * 初始化评估对象范围明细面板
     *
     * @param ids
     */
    private void addScopeCardPanel(List<Long> ids) {
        Container contentap = this.getControl("objscopepanel");
        List<Map<String, Object>> controls = new ArrayList<>(10);
        for (long id : ids) {
            // Panel keys are cardap plus the scope id, e.g. cardap42; an existing panel with that
            // key is deleted first, so a repeated id does not add a second panel.
            FlexPanelAp cardAp = new HRFlexPanelAp.Builder("cardap" + id).setShrink(1).build();
            Map<String, Object> control = cardAp.createControl();
            contentap.deleteControls(cardAp.getKey());
            controls.add(control);
            // The card form opens in view mode inside the panel with that key; the panels
            // themselves are added to objscopepanel together after the loop.
            addShowForm("epa_objectscope_card", id, OperationStatus.VIEW, ShowType.InContainer, cardAp.getKey());
        }
        contentap.addControls(controls);
    }

    /**
     * 卡片面板打开form
     *
     * @param FormId
     * @param pkId
     * @param status
     * @param showType
     * @param targetKey
     */
    private void addShowForm(String FormId, Long pkId, OperationStatus status, ShowType showType, String targetKey) {
        // For the modal add, pkId and targetKey are null and a new scope is created in a popup;
        // for cards they carry the scope id and the panel key.
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(FormId);
        showParameter.setPkId(pkId);
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_objectscope"));
        this.getView().showForm(showParameter);
    }
}
