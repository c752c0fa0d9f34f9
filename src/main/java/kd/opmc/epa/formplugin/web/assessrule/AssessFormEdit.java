/*
 * Runs a two-tab wizard for editing an assessment form: base settings on tab 1 and area layout on
 * tab 2, with the current step kept in the page cache under wizardTabIndex. Field changes such as
 * score calculation way, evaluation way and summary limit switch field visibility, must-input
 * flags and combo options, and can rewrite stored normal-indicator area configs after a confirm
 * dialog. Each area config is shown as a child form inside a flex panel. Child close callbacks
 * write returned ids into the areaconfnew, sumconfnew and empinfoconfnew columns, and
 * saveTempValue copies them into the persisted columns before save or submit. When the form is
 * opened with the iscopy parameter, moving past tab 1 clones every referenced area config into new
 * records.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTabConstants;
import kd.opmc.epa.common.enums.assessrule.AreaScoreCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.AreaWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ConsistentWithaAreaEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.IndScoreCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;
import kd.opmc.pbs.business.validation.OpmcDataValidationBusinessHelper;
import kd.opmc.pbs.business.validation.OpmcDataValidationServiceHelper;

/**
 * @Description: 评估表单编辑界面 AssessFormEdit
 */
public final class AssessFormEdit extends HRDataBaseEdit
        implements TabSelectListener, RowClickEventListener,
        IDataModelListener, AssessRuleConstants, AssessTabConstants {

    private static final Log LOGGER = LogFactory.getLog(AssessFormEdit.class);

    /**
     * Area field ids compared with areafield.id on normal-indicator config entries;
     * setNormalConfigDefaultValueAfterConfirm swaps entries between these two ids when the score
     * calculation way changes.
     */
    private static final long SUM_AREA_FIELD_ID = 1539747497394589696L;
    private static final long WEIGHT_AREA_FIELD_ID = 1539295507585707008L;
    /**
     * Area field id of the summary config entry that copySumConfArea strips from the clone when no
     * sumperflevel is selected.
     */
    private static final long OLE_ID = 1539882034862772224L;
    /**
     * Property path used to read the score system id, both from the assess form and from area
     * config objects.
     */
    private static final String SCORE_SYSTEM_ID = "scoresystem.id";

    /**
     * Returns a new service instance on every call; callers keep it only for the length of one
     * method.
     */
    protected static AssessRuleApplicationService getAssessRuleAppService() {
        return new AssessRuleApplicationService();
    }

    protected static PerfParamConfigApplicationService getPerfParamConfAppService() {
        return new PerfParamConfigApplicationService();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // When the parent view is an epa_scheme or epa_activity form, the main toolbar tbmain
            // is hidden. With no parent view, or any other parent, the toolbar stays as bound.
            if ("epa_scheme".equals(parentView.getEntityId()) || "epa_activity".equals(parentView.getEntityId())) {
                this.getView().setVisible(false, new String[]{"tbmain"});
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // tabSelected only fires because of this tab listener. Of the click keys registered below,
        // click() acts only on addarea; bar_last and bar_next are handled as operations in
        // afterDoOperation.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        addClickListeners("bar_last", "bar_next", "addarea", "bar_save");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 未启用审核时将状态重置为A
        String formId = this.getView().getModel().getDataEntityType().getName();
        if (!HRBaseDataConfigUtil.getAudit(formId)) {
            this.getModel().setValue("status", "A");
        }

        // Clears the biz-changed flag on status and sumconfnew. This keeps the status reset above,
        // and default summary configs set by initDefaultConf or changeSumPerfLevel, from being
        // treated as unsaved business changes when the form closes.
        List<IDataEntityProperty> dirtyProperties = this.getModel().getDataEntity().getDataEntityState().GetDirtyProperties();
        for (IDataEntityProperty property : dirtyProperties) {
            if (HRStringUtils.equals(property.getName(), "status")) {
                int ordinal = property.getOrdinal();
                this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
            }
            if (HRStringUtils.equals(property.getName(), "sumconfnew")) {
                int ordinal = property.getOrdinal();
                this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
            }
        }
    }

    /**
     * 默认激活第一个页签并初始化界面显示
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The wizard always opens on tab 1. next, last, showTabButton and setTabIndex all read and
        // write this one cache key, so it must stay "1" or "2".
        this.getPageCache().put("wizardTabIndex", "1");
        activeTab(Integer.parseInt("1"));
        showTabButton();
        //新增复制的数据，初始化绑定显示
        showControlByScoreCalWay();
        // Min and max score limits are visible only for the appointed-sum limit.
        // updateMustInputAndValueByExceed applies the same rule on later changes and also sets
        // must-input and clears values.
        this.getView().setVisible(
                EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(
                        this.getModel().getDataEntity().getString(
                                "evasumlimit")),
                new String[]{"limitminscore", "limitmaxscore"});

        // The setValue calls made by showControlByScoreCalWay during binding would otherwise leave
        // the freshly opened form marked as changed.
        this.getModel().setDataChanged(false);
        //获取页面所有的区域配置中改表单的区域名称，缓存前端，用于前端校验
        this.setNameHashSet();
        this.initTips();
        // Status is forced to A on every open, and the changed flag is cleared again so this reset
        // alone does not count as an edit.
        if (this.getModel().getDataEntityType().getAllFields().containsKey("status")) {
            this.getModel().setValue("status", "A");
            this.getModel().setDataChanged(false);
        }
        // Runs last. For a saved form it only shows a notification and does not block editing.
        this.checkFormReferenced();
    }

    /**
     * 缓存所有区域的自定义名称
     */
    private void setNameHashSet() {
        // Gathers the trimmed custom names of every custom, normal-indicator, plus/minus and
        // attachment area, adds the summary area name, and caches the Set's toString form under
        // nameSet.
        HashSet<String> nameHashSet = Sets.newHashSet();
        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("areaconfentry");
        // 自定义区
        getAreaCustomName(nameHashSet, dynamicObjectCollection, "epa_customarea", "epa_customareaconf");
        // 常规指标区
        getAreaCustomName(nameHashSet, dynamicObjectCollection, "epa_normindctrarea", "epa_normalconf");
        //加减分项区
        getAreaCustomName(nameHashSet, dynamicObjectCollection, "epa_plusminusarea", "epa_plusminusconf");
        getAreaCustomName(nameHashSet, dynamicObjectCollection, "epa_attacharea", "epa_attachconf");
        HRBaseServiceHelper sumServiceHelper = new HRBaseServiceHelper("epa_sumconf");

        // sumconfnew wins over sumconf. When neither id is positive, nameSet is not written, so
        // any earlier cache value stays in place. The summary name is added without trimming,
        // unlike the area names.
        long sumConfNewId = this.getModel().getDataEntity().getLong("sumconfnew");
        //汇总配置区域名称
        if (sumConfNewId > 0) {
            DynamicObject sumConfDynObj = sumServiceHelper.loadSingle(sumConfNewId);
            nameHashSet.add(sumConfDynObj.getString("areacustname"));
            this.getView().getPageCache().put("nameSet", nameHashSet.toString());
        } else {
            long sumConfId = this.getModel().getDataEntity().getLong("sumconf");
            if (sumConfId > 0) {
                DynamicObject sumConfDynObj = sumServiceHelper.loadSingle(sumConfId);
                nameHashSet.add(sumConfDynObj.getString("areacustname"));
                this.getView().getPageCache().put("nameSet", nameHashSet.toString());
            }

        }
    }

    /**
     * Matches rows by area registration number. For each area type it uses the positive
     * areaconfnew ids when there are any, and otherwise every areaconf id. Example: two custom
     * rows with areaconfnew 0 and 0 fall back to both areaconf ids; if one row had areaconfnew 55,
     * only 55 is queried and the other row's name is not collected.
     */
    private void getAreaCustomName(HashSet<String> nameHashSet, DynamicObjectCollection dynamicObjectCollection, String number, String entityName) {
        //按区域添加
        List<Long> idList = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getString("areareg.number").equals(number)).map(dynamicObject -> dynamicObject.getLong("areaconfnew")).filter(id -> id > 0).collect(Collectors.toList());
        if (idList.isEmpty()) {
            idList = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.getString("areareg.number").equals(number)).map(dynamicObject -> dynamicObject.getLong("areaconf")).collect(Collectors.toList());
        }
        HRBaseServiceHelper epaNormalServiceHelper = new HRBaseServiceHelper(entityName);
        // Only the areacustname column is loaded for the collected ids; each name is trimmed
        // before it goes into the set.
        DynamicObject[] ids = epaNormalServiceHelper.query("areacustname", new QFilter("id", "in", idList).toArray());
        for (DynamicObject dynamicObject : ids) {
            nameHashSet.add(dynamicObject.getString("areacustname").trim());
        }
    }

    /**
     * 显示前端按钮
     */
    private void showTabButton() {

        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");
        // Submit and unsubmit are hidden on every refresh, whatever the tab or status.
        this.getView().setVisible(Boolean.FALSE, "bar_submit", "bar_unsubmit");
        // An index other than "1" or "2" leaves the remaining buttons as they were.
        switch (index) {
            case "1":
                //总配置
                tabOneShowView();
                break;
            case "2":
                //区域配置
                tabTwoShowView();
                break;
            default:
                break;
        }
    }

    /**
     * On tab 1 only the next button ends up visible. The A/B branch differs only in hiding submit
     * and unsubmit again, which showTabButton has already done.
     */
    private void tabOneShowView() {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        if (HRStringUtils.equals("A", dynamicObject.getString("status")) ||
                HRStringUtils.equals("B", dynamicObject.getString("status"))) {
            this.getView().setVisible(Boolean.FALSE, "bar_submit", "bar_unsubmit", "bar_last_btn", "bar_save");
            this.getView().setVisible(Boolean.TRUE, "bar_next_btn");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bar_last_btn", "bar_save");
            this.getView().setVisible(Boolean.TRUE, "bar_next_btn");
        }
    }

    /**
     * On tab 2 previous and save are shown and next is hidden. The A/B branch again re-hides
     * submit and unsubmit.
     */
    private void tabTwoShowView() {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        if (HRStringUtils.equals("A", dynamicObject.getString("status")) ||
                HRStringUtils.equals("B", dynamicObject.getString("status"))) {
            this.getView().setVisible(Boolean.FALSE, "bar_submit", "bar_unsubmit", "bar_next_btn");
            this.getView().setVisible(Boolean.TRUE, "bar_last_btn", "bar_save");
        } else {
            this.getView().setVisible(Boolean.TRUE, "bar_last_btn", "bar_save");
            this.getView().setVisible(Boolean.FALSE, "bar_next_btn");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();

        // Only the save item is intercepted. Default configs are created first so a new form
        // always has a summary config and one normal-indicator row before save.
        if (HRStringUtils.equals("save", opKey)) {
            //保存之前初始化默认配置
            initDefaultConf();
            AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = getAssessRuleAppService();
            DynamicObjectCollection areaEntryColl = getModel().getEntryEntity("areaconfentry");
            for (DynamicObject row : areaEntryColl) {
                // Every row needs an areareg reference. Its primary key selects the area type.
                Long areaId = (Long) row.getDynamicObject("areareg").getPkValue();

                //标识当前为加减分项区
                if (areaId.equals(PLUS_MINUS_AREA_PK)) {
                    // When areaconfnew is zero, the persisted areaconf id is checked instead.
                    Long areaConfNew = (Long) row.get("areaconfnew") == 0L ? (Long) row.get("areaconf") :
                            (Long) row.get("areaconfnew");
                    DynamicObject plusMinusConfigDy = ASSESS_RULE_APP_SERVICE.queryPlusMinusConfigByPk(areaConfNew);
                    // The first plus/minus area whose plus and minus limits are both zero cancels
                    // this click and opens an OK/Cancel dialog. Answering Yes is handled in
                    // confirmCallBack, which invokes the save operation directly.
                    boolean plusAndMinusIsZero = valPlusAndMinusIsZero(plusMinusConfigDy);
                    if (plusAndMinusIsZero) {
                        getView().showConfirm(ResManager.loadKDString("加减分项区：可评分值为0（“区域加分上限”和“区域扣分下限”都为0），确定保存？", "AssessFormEdit_2", "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("PlusMinusConfirmAction", this));
                        evt.setCancel(true);
                        return;
                    }
                }
            }
        }
    }


    /**
     * Moves the wizard from tab 1 to tab 2 once the required base fields are filled. On tab 2 it
     * only refreshes the buttons.
     */
    private void next() {
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");
        if (HRStringUtils.equals(index, "2")) {
            showTabButton();
            return;
        }
        // A failed required-field check keeps the wizard on tab 1. checkTabMustInput has already
        // shown the field tips and the error notification.
        if (HRStringUtils.equals(index, "1")) {
            //基础信息配置中的必填信息要校验是否有值
            if (checkTabMustInput()) {
                showTabButton();
                return;
            }
        }
        // Example: index "1" becomes 2, which is cached as "2", and activeTab then opens
        // areapageap.
        Integer next = Integer.parseInt(index) + 1;
        iPageCache.put("wizardTabIndex", String.valueOf(next));
        //点击下一步标识
        iPageCache.put("isClickNext", "yes");
        activeTab(next);
        showTabButton();
        // copyArea runs before drawMiddleAreas, so rows without an areaconfnew are drawn with the
        // cloned areaconf ids when the form is a copy.
        copyArea();
        drawMiddleAreas();
    }

    /**
     * Keeps wizardTabIndex in step with a tab the user picks directly, so later next and last
     * steps start from the tab on screen.
     */
    private void setTabIndex(String key) {
        IPageCache iPageCache = this.getPageCache();
        switch (key) {
            case "basepageap":
                iPageCache.put("wizardTabIndex", "1");
                break;
            case "areapageap":
                iPageCache.put("wizardTabIndex", "2");
                break;
            default:
                break;
        }
    }

    /**
     * Steps the cached index back by one, so from tab 2 it returns to tab 1. activeTab does
     * nothing for indexes other than 1 and 2.
     */
    private void last() {
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");
        Integer next = Integer.parseInt(index);
        next = next - 1;
        iPageCache.put("wizardTabIndex", String.valueOf(next));
        activeTab(next);
        showTabButton();
    }

    /**
     * Counts as empty: null, a base-data object whose id is 0, a blank string, and an empty or
     * blank multilingual value. Any other type, such as a number or a boolean, always counts as
     * filled.
     */
    private boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id") == 0;
        }
        if (obj instanceof String) {
            return "".equals(obj.toString().trim());
        }
        if (obj instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) obj).isEmpty() || "".equals(obj.toString().trim());
        }
        return false;
    }

    /**
     * Checks every key in BASE_PAGE_AP_MUST_INPUT and shows a field tip for each one: an error
     * text when empty, a cleared tip when filled. Returns true when at least one key was empty.
     */
    private boolean checkTabMustInput() {
        StringBuilder msg = new StringBuilder();
        for (String key : AssessTabConstants.BASE_PAGE_AP_MUST_INPUT) {
            FieldTip nameTip;
            if (isEmpty(this.getModel().getValue(key))) {
                // The display name is read from the entity metadata, so every key in the list must
                // be a property of the form's data entity.
                String name = this.getModel().getDataEntityType().getProperties().get(key).getDisplayName().getLocaleValue();
                // Builds a quoted, separator-terminated list of field names, one entry per empty
                // field.
                msg.append(MessageFormat.format("\"{0}\"、", name));

                nameTip = showValidaTip(false, ResManager.loadKDString("值不能为空。", "AssessFormEdit_4", "opmc-epa-formplugin"), key);
            } else {
                nameTip = showValidaTip(true, null, key);
            }
            this.getView().showFieldTip(nameTip);
        }
        if (!HRObjectUtils.isEmpty(msg) && msg.length() > 0) {
            String msgStr = msg.toString();
            // Replaces the last separator with a full stop. Example: the two-entry list ending in
            // "、" ends in "。" before it goes into the message.
            msg.replace(msgStr.length() - 1, msgStr.length(), "。");

            this.getView().showErrorNotification(ResManager.loadKDString("请填写{0}", "AssessFormEdit_5", "opmc-epa-formplugin", msg.toString()));
            return true;
        }
        return false;
    }

    /**
     * success=true clears a previous error on the field; success=false shows msg. msg is ignored
     * when success is true.
     */
    private FieldTip showValidaTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

    /**
     * Maps wizard index 1 to basepageap and 2 to areapageap; any other value leaves the active tab
     * unchanged.
     */
    private void activeTab(Integer next) {
        Tab tab = this.getControl("tabap");
        switch (String.valueOf(next)) {
            case "1":
                tab.activeTab("basepageap");
                break;
            case "2":
                tab.activeTab("areapageap");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // On Yes, the stored normal-indicator configs are rewritten for the new calculation way.
        // On any other answer, the old value saved in scoreCalcWayOldCacheVal is put back between
        // beginInit and endInit so the restore does not raise another change event, and the field
        // is refreshed on screen.
        if ("ScoreCalcWayConfirmAction".equals(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                Object scoreCalcWay = this.getModel().getValue("scorecalcway");
                //设置 常规配置的默认值
                setNormalConfigDefaultValueAfterConfirm(scoreCalcWay);
                // In sum mode consistentwitharea is also forced to 1.
                if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                    this.getModel().setValue("consistentwitharea", "1");
                }
            } else {
                String scoreCalcWayOldCacheVal = this.getPageCache().get("scoreCalcWayOldCacheVal");
                this.getModel().beginInit();
                this.getModel().setValue("scorecalcway", scoreCalcWayOldCacheVal);
                this.getModel().endInit();
                this.getView().updateView("scorecalcway");
            }
            // 根据得分计算方式刷新控件显示
            showControlByScoreCalWay();
        }
        // Cancelling the score-system mismatch warning from changeConsistent sets
        // consistentwitharea back to 0. That 1-to-0 change does not reopen the dialog, because
        // changeConsistent only reacts to 0-to-1.
        if ("consistentConfirmAction".equals(event.getCallBackId())) {
            if (MessageBoxResult.Cancel.equals(event.getResult())) {
                this.getModel().setValue("consistentwitharea", "0");
            }
        }
        // Yes on the zero plus/minus warning runs the save that beforeItemClick cancelled.
        if ("PlusMinusConfirmAction".equals(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                this.getView().invokeOperation("save");
            }
        }
    }

    /**
     * 设置 常规指标区 默认值
     *
     * @param scoreCalcWay
     */
    private void setNormalConfigDefaultValueAfterConfirm(Object scoreCalcWay) {
        // 表单的得分计算方式，发生变化时，需要修改与之相关的 常规指标区的设置
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).
                getDynamicObjectCollection("areaconfentry");
        // For a copied form the areaconf ids are updated; otherwise the areaconfnew ids are used.
        // A row whose chosen column is 0 adds id 0 to the set.
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        Set<Long> normalAreaConfIdSet;
        if (Boolean.TRUE.equals(isCopy)) {
            normalAreaConfIdSet = collection
                    .stream()
                    .filter(dynObj -> NORM_INDCTR_AREA_PK.longValue() == dynObj.getLong("areareg.id"))
                    .map(dynObj -> dynObj.getLong("areaconf"))
                    .collect(Collectors.toSet());
        } else {
            normalAreaConfIdSet = collection
                    .stream()
                    .filter(dynObj -> NORM_INDCTR_AREA_PK.longValue() == dynObj.getLong("areareg.id"))
                    .map(dynObj -> dynObj.getLong("areaconfnew"))
                    .collect(Collectors.toSet());
        }
        AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = getAssessRuleAppService();
        // Loads all normal-indicator configs of the form in one query. The branches below change
        // them in memory, and only objects added to needUpdateDynObjList are written back at the
        // end.
        DynamicObject[] normalConfDynObjArr = ASSESS_RULE_APP_SERVICE.queryNormalConfigByIds(normalAreaConfIdSet);
        List<DynamicObject> needUpdateDynObjList = new ArrayList<>(10);
        // The registration rows for the two area fields supply the name and the index used when an
        // entry is renamed or appended.
        DynamicObject areaRegFieldBy = ASSESS_RULE_APP_SERVICE.getAreaRegFieldBy(WEIGHT_AREA_FIELD_ID);
        DynamicObject sumAreaRegFieldBy =
                ASSESS_RULE_APP_SERVICE.getAreaRegFieldBy(SUM_AREA_FIELD_ID);
        for (DynamicObject dynObj : normalConfDynObjArr) {
            // Weight mode zeroes weight and areascore only when weight is non-zero. It then points
            // every entry that uses SUM_AREA_FIELD_ID at WEIGHT_AREA_FIELD_ID, and appends a
            // WEIGHT_AREA_FIELD_ID entry if none exists.
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                // 区域权重、区域得分置为0
                if (dynObj.getBigDecimal("weight").compareTo(BigDecimal.ZERO) != 0) {
                    dynObj.set("weight", BigDecimal.ZERO);
                    dynObj.set("areascore", BigDecimal.ZERO);
                    needUpdateDynObjList.add(dynObj);
                }
                // 区域得分字段替换为区域权重字段，不存在时补充
                DynamicObjectCollection confColl = dynObj.getDynamicObjectCollection("entryentity");
                // areaFieldIds mirrors the entry field ids so the append check sees replacements
                // made in the loop. remove with a long argument boxes it and calls remove(Object),
                // which drops one matching id. Example: [SUM, X] becomes [X, WEIGHT], so nothing
                // is appended.
                List<Long> areaFieldIds =
                        confColl.stream().map(obj -> obj.getLong("areafield.id")).collect(Collectors.toList());
                boolean needUpdateConf = false;
                for (DynamicObject next : confColl) {
                    if (next.getLong("areafield.id") == SUM_AREA_FIELD_ID) {
                        next.set("areafield", WEIGHT_AREA_FIELD_ID);
                        next.set("fieldcustname", areaRegFieldBy.get("name"));
                        areaFieldIds.remove(SUM_AREA_FIELD_ID);
                        areaFieldIds.add(WEIGHT_AREA_FIELD_ID);
                        needUpdateConf = true;
                    }
                }
                if (!areaFieldIds.contains(WEIGHT_AREA_FIELD_ID)) {
                    DynamicObjectType entryentityType = confColl.getDynamicObjectType();
                    DynamicObject areaField = new DynamicObject(entryentityType);
                    areaField.set("areafield", WEIGHT_AREA_FIELD_ID);
                    areaField.set("fieldcustname", areaRegFieldBy.get("name"));
                    // seq is taken from the registration row's index field, and showarea "1" marks
                    // the new entry as shown.
                    areaField.set("seq", areaRegFieldBy.getInt("index"));
                    // 显示区域
                    areaField.set("showarea", "1");
                    confColl.add(areaField);
                    needUpdateConf = true;
                }
                if (needUpdateConf) {
                    needUpdateDynObjList.add(dynObj);
                }
            } else if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                // 区域得分为0，区域权重为0
                dynObj.set("areascore", BigDecimal.ZERO);
                dynObj.set("weight", BigDecimal.ZERO);
                needUpdateDynObjList.add(dynObj);
                // 删除区域得分字段和区域权重字段
                boolean needUpdateConf = false;
                // Average-weight mode always zeroes areascore and weight and deletes every entry
                // that uses either area field, so each config is always queued for update.
                DynamicObjectCollection confColl = dynObj.getDynamicObjectCollection("entryentity");
                // Entries are removed through the iterator so the collection can shrink while it
                // is being walked.
                Iterator<DynamicObject> iterator = confColl.iterator();
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    if (next.getLong("areafield.id") != SUM_AREA_FIELD_ID
                            && next.getLong("areafield.id") != WEIGHT_AREA_FIELD_ID) {
                        continue;
                    }
                    iterator.remove();
                    needUpdateConf = true;
                }
                if (needUpdateConf) {
                    needUpdateDynObjList.add(dynObj);
                }
            } else {
                // 区域得分为0
                if (dynObj.getBigDecimal("areascore").compareTo(BigDecimal.ZERO) != 0) {
                    dynObj.set("areascore", BigDecimal.ZERO);
                    // 配置权重也要置为0
                    dynObj.set("weight", BigDecimal.ZERO);
                    needUpdateDynObjList.add(dynObj);
                }
                // 区域权重字段替换为区域得分字段，不存在时补充
                boolean needUpdateConf = false;
                // Any other calculation way zeroes both values only when areascore is non-zero. It
                // mirrors the weight branch in the other direction: weight-field entries become
                // sum-field entries, and a sum-field entry is appended if missing.
                DynamicObjectCollection confColl = dynObj.getDynamicObjectCollection("entryentity");
                List<Long> areaFieldIds =
                        confColl.stream().map(obj -> obj.getLong("areafield.id")).collect(Collectors.toList());
                for (DynamicObject next : confColl) {
                    if (next.getLong("areafield.id") == WEIGHT_AREA_FIELD_ID) {
                        next.set("areafield", SUM_AREA_FIELD_ID);
                        next.set("fieldcustname", sumAreaRegFieldBy.get("name"));
                        areaFieldIds.remove(WEIGHT_AREA_FIELD_ID);
                        areaFieldIds.add(SUM_AREA_FIELD_ID);
                        needUpdateConf = true;
                    }
                }
                if (!areaFieldIds.contains(SUM_AREA_FIELD_ID)) {
                    DynamicObjectType entryentityType = confColl.getDynamicObjectType();
                    DynamicObject areaField = new DynamicObject(entryentityType);
                    areaField.set("areafield", SUM_AREA_FIELD_ID);
                    areaField.set("fieldcustname", sumAreaRegFieldBy.get("name"));
                    areaField.set("seq", sumAreaRegFieldBy.getInt("index"));
                    // 显示区域
                    areaField.set("showarea", "1");
                    confColl.add(areaField);
                    needUpdateConf = true;
                }
                if (needUpdateConf) {
                    needUpdateDynObjList.add(dynObj);
                }
            }
        }
        // Single batch write at the end; when nothing changed, an empty array is passed.
        ASSESS_RULE_APP_SERVICE.updateNormalConfigArr(needUpdateDynObjList.toArray(new DynamicObject[0]));
    }

    /**
     * 属性变化处理
     *
     * @param propertyChangedArgs 属性值对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first change in the set is read, so a change that arrives with several entries
        // is handled by its first entry alone.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        switch (fieldKey) {
            case "evalway":
                // Any evalway value that EvalWayEnum does not map to SCORE hides the score system
                // field and drops its must-input flag.
                boolean isScore =
                        EvalWayEnum.SCORE
                                == EvalWayEnum.getEvalWay(String.valueOf(changeData.getNewValue()));
                showFieldByEvalWay(isScore);
                break;
            case "numaccuracy":
                //精度变化时重绘指标区
                drawMiddleAreas();
                // 关于区域权重占比的精度变化
                setSc();
                break;
            case "sumperflevel":
                changeSumPerfLevel(changeData);
                break;
            case "scorecalcway":
                // The dialog appears only when there was an old value and the user has already
                // passed tab 1 with next. A first choice, or a change made before next, is applied
                // directly.
                if (changeData.getOldValue() != null && "yes".equals(getPageCache().get("isClickNext"))) {
                    getView().showConfirm(ResManager.loadKDString("切换得分计算方式，评估表单常规指标区的设置将无法恢复，确定切换?", "AssessFormEdit_6", "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ScoreCalcWayConfirmAction", this));
                } else {
                    this.showControlByScoreCalWay();
                }

                //初始化 指标区权重计算方式
                String scoreCalWay = this.getModel().getDataEntity().getString("scorecalcway");
                if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalWay)) {
                    this.getModel().setValue("indweightctrl", IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_AREA_WEIGHT.getValue());
                }
                // The previous value is kept so a cancelled confirmation can restore it.
                // copyNormalArea also checks for this key and, if present, generates default
                // configs instead of cloning.
                if (changeData.getOldValue() != null) {
                    this.getPageCache().put("scoreCalcWayOldCacheVal", changeData.getOldValue().toString());
                }
                // Because the flag is removed here, only the first change after a next step asks
                // for confirmation.
                this.getPageCache().remove("isClickNext");
                break;
            case "evasumlimit":
                this.updateMustInputAndValueByExceed();
                break;
            case "issupcalcsum":
                // Turning off issupcalcsum clears sumperflevel, which comes back through this
                // handler and runs changeSumPerfLevel.
                if (!this.getModel().getDataEntity().getBoolean("issupcalcsum")) {
                    this.getModel().setValue("sumperflevel", null);
                }
                break;
            case "consistentwitharea":
                changeConsistent(changeData);
                break;
            default:
                break;
        }
    }

    /**
     * Rounds limitmaxratio to numaccuracy decimals with HALF_UP and resizes the control to
     * precision numaccuracy+13 and scale numaccuracy. Example: numaccuracy "2" turns 12.345 into
     * 12.35 with pc 15 and sc 2; a null numaccuracy counts as 0.
     */
    private void setSc() {
        String numAccuracyStr = this.getModel().getDataEntity().getString("numaccuracy");
        int numAccuracy = numAccuracyStr == null ? 0 : Integer.parseInt(numAccuracyStr);
        // 调整设置值的精度
        BigDecimal limtMaxRatioBefore = this.getModel().getDataEntity().getBigDecimal("limitmaxratio");
        if (limtMaxRatioBefore != null) {
            BigDecimal limitMaxRatioAfter = limtMaxRatioBefore.setScale(numAccuracy, RoundingMode.HALF_UP);
            this.getModel().setValue("limitmaxratio", limitMaxRatioAfter);
        }
        Map<String, Object> pcScMap = new HashMap<>(16);
        //界面总长度
        pcScMap.put("pc", numAccuracy + 13);
        //小数位长度
        pcScMap.put("sc", numAccuracy);
        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);
        this.getView().updateControlMetadata("limitmaxratio", itemMap);
    }

    /**
     * Only a switch from 0 to 1 is checked. If the form has a score system and any
     * normal-indicator config uses a different one, a single OK/Cancel warning is shown and the
     * loop stops. With a form score system id of 0, no warning appears.
     */
    private void changeConsistent(ChangeData changeData) {
        if ("0".equals(changeData.getOldValue()) && "1".equals(changeData.getNewValue())) {
            DynamicObject[] normalConfDynObjArr = this.getNormalConfDyn();
            Long id = this.getModel().getDataEntity().getLong(SCORE_SYSTEM_ID);
            for (DynamicObject dynamicObject : normalConfDynObjArr) {
                if (id > 0 && !id.equals(dynamicObject.getLong(SCORE_SYSTEM_ID))) {
                    getView().showConfirm(ResManager.loadKDString("当前区域分制与整单分制不一致，确定切换？", "AssessFormEdit_7", "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("consistentConfirmAction", this));

                    return;
                }
            }
        }
    }

    /**
     * Collects the areaconf ids of normal-indicator rows, uses areaconfnew ids only when that set
     * is empty, and loads the matching configs.
     */
    private DynamicObject[] getNormalConfDyn() {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).
                getDynamicObjectCollection("areaconfentry");
        Set<Long> normalAreaConfIdSet = collection.stream().
                filter(dynObj -> NORM_INDCTR_AREA_PK.longValue() == dynObj.getLong("areareg.id")).
                map(dynObj -> dynObj.getLong("areaconf")).
                filter(id -> id > 0).
                collect(Collectors.toSet());
        if (normalAreaConfIdSet.size() <= 0) {
            normalAreaConfIdSet = collection.stream().
                    filter(dynObj -> NORM_INDCTR_AREA_PK.longValue() == dynObj.getLong("areareg.id")).
                    map(dynObj -> dynObj.getLong("areaconfnew")).
                    collect(Collectors.toSet());
        }
        AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = getAssessRuleAppService();
        return ASSESS_RULE_APP_SERVICE.queryNormalConfigByIds(normalAreaConfIdSet);
    }

    /**
     * 结果超限处理 更新必填和值
     */
    private void updateMustInputAndValueByExceed() {
        // Three cases. The appointed-sum limit shows and requires min and max score and hides the
        // ratio. The weight-ratio limit shows the ratio and hides and clears min and max. Any
        // other value hides and clears both.
        FieldEdit upperControl = this.getControl("limitmaxscore");
        FieldEdit lowerControl = this.getControl("limitminscore");

        String evalSumLimit = this.getModel().getDataEntity().getString("evasumlimit");
        if (EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(evalSumLimit)) {
            this.getView().
                    setEnable(Boolean.TRUE, new String[]{"limitmaxscore", "limitminscore"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"limitmaxscore", "limitminscore"});
            upperControl.setMustInput(Boolean.TRUE);
            lowerControl.setMustInput(Boolean.TRUE);
            setWeightRatioVisible(Boolean.FALSE);
        } else if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evalSumLimit)) {
            setWeightRatioVisible(Boolean.TRUE);
            this.getView().
                    setEnable(Boolean.FALSE, new String[]{"limitmaxscore", "limitminscore"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"limitmaxscore", "limitminscore"});
            upperControl.setMustInput(Boolean.FALSE);
            lowerControl.setMustInput(Boolean.FALSE);
            this.getModel().setValue("limitmaxscore", null);
            this.getModel().setValue("limitminscore", null);

        } else {
            this.getView().
                    setEnable(Boolean.FALSE, new String[]{"limitmaxscore", "limitminscore"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"limitmaxscore", "limitminscore"});
            upperControl.setMustInput(Boolean.FALSE);
            lowerControl.setMustInput(Boolean.FALSE);
            this.getModel().setValue("limitmaxscore", null);
            this.getModel().setValue("limitminscore", null);
            setWeightRatioVisible(Boolean.FALSE);
        }
        // The evasumlimit tip text depends on the current entity values, so it is rebuilt after
        // each change.
        setTips("evasumlimit", this.getModel().getDataEntity());
    }

    /**
     * Showing the ratio also applies setSc's precision; hiding it clears the stored value.
     * Visibility, enablement and must-input always move together.
     */
    private void setWeightRatioVisible(Boolean visible) {
        FieldEdit limitMaxRatioControl = this.getControl("limitmaxratio");
        this.getView().setEnable(visible, new String[]{"limitmaxratio"});
        this.getView().setVisible(visible, new String[]{"limitmaxratio"});
        limitMaxRatioControl.setMustInput(visible);
        if (visible) {
            setSc();
        } else {
            this.getModel().setValue("limitmaxratio", null);
        }
    }

    /**
     * 根据得分计算方式，显示或隐藏控件
     */
    private void showControlByScoreCalWay() {
        Object scoreCalWay = this.getModel().getValue("scorecalcway");

        ComboEdit comboEdit = this.getControl("consistentwitharea");
        ComboEdit evaSumLimitEdit = this.getControl("evasumlimit");
        List<ComboItem> comboItems = new ArrayList<>(10);
        // The evasumlimit options are rebuilt from the epa_assessform metadata each time, and the
        // weight-ratio option is left out in sum mode. Example: with three metadata options in sum
        // mode, two are offered.
        ComboProp comboProp = (ComboProp) MetadataServiceHelper.getDataEntityType("epa_assessform").findProperty("evasumlimit");

        List<ValueMapItem> comboPropItems = comboProp.getComboItems();
        for (ValueMapItem valueMapItem : comboPropItems) {
            if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(valueMapItem.getValue())) {
                if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalWay)) {
                    continue;
                }
            }
            ComboItem item = new ComboItem();
            item.setCaption(valueMapItem.getName());
            item.setValue(valueMapItem.getValue());
            comboItems.add(item);
        }
        evaSumLimitEdit.setComboItems(comboItems);
        List<ComboItem> items = new ArrayList<>(10);
        ComboProp indWeightCtrlProp = (ComboProp) MetadataServiceHelper.getDataEntityType("epa_assessform").findProperty("indweightctrl");
        List<ValueMapItem> indWeightCtrlPropItems = indWeightCtrlProp.getComboItems();
        ComboEdit indWeightCtrlEdit;
        // Weight mode offers every indweightctrl option except the average one, shows and requires
        // the weight combos, and fixes the area and indicator score controls to their equal-to-100
        // and equal-to-area-score values.
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalWay)) {
            indWeightCtrlEdit = getComboItemsByWeightCalWay(indWeightCtrlPropItems, items);
            setComboVisibleAndMustInputByWeightCalWay(comboEdit, indWeightCtrlEdit);
            if (!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(this.getModel().getDataEntity().getString("evasumlimit"))) {
                setWeightRatioVisible(Boolean.FALSE);
            } else {
                setSc();
            }
            this.getModel().setValue("areascorectrl", AreaScoreCtrlEnum.AREA_SCORE_EQ_100.getValue());
            this.getModel().setValue("indscorectrl", IndScoreCtrlEnum.AREA_IND_SCORE_EQ_AREA_SCORE.getValue());

        } else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalWay)) {
            // Sum mode hides the weight combos, requires the score combos and fixes the weight
            // controls. Setting consistentwitharea to yes goes through propertyChanged, so a
            // switch from 0 can raise the score-system mismatch warning.
            setComboVisibleAndMustInputBySumCalWay(comboEdit);
            setWeightRatioVisible(Boolean.FALSE);
            this.getModel().setValue("areaweightctrl", AreaWeightCtrlEnum.AREA_WEIGHT_EQ_100PER.getValue());
            this.getModel().setValue("indweightctrl", IndWeightCtrlEnum.AREA_IND_WEIGHT_AVERAGE.getValue());
            this.getModel().setValue("consistentwitharea", ConsistentWithaAreaEnum.YES.getValue());
        } else if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalWay)) {
            // Average-weight mode offers only the average option and locks indweightctrl. The
            // helper sets areaweightctrl to average, and the end of this branch replaces that with
            // the 100% value.
            indWeightCtrlEdit = getComboItemsByAvgWeightCalWay(indWeightCtrlPropItems, items);
            setComboVisibleAndMustInputByAvgWeightCalWay(comboEdit, indWeightCtrlEdit);
            this.getView().setEnable(Boolean.FALSE, "indweightctrl");
            if (!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(this.getModel().getDataEntity().getString("evasumlimit"))) {
                setWeightRatioVisible(Boolean.FALSE);
            } else {
                setSc();
            }
            this.getModel().setValue("areascorectrl", AreaScoreCtrlEnum.AREA_SCORE_EQ_100.getValue());
            this.getModel().setValue("indscorectrl", IndScoreCtrlEnum.AREA_IND_SCORE_EQ_AREA_SCORE.getValue());
            this.getModel().setValue("areaweightctrl", AreaWeightCtrlEnum.AREA_WEIGHT_EQ_100PER.getValue());
        } else {
            // An unset or unknown calculation way hides all five control combos and enables
            // indweightctrl again, without changing their values.
            this.getView().
                    setEnable(Boolean.TRUE, "indweightctrl");
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"consistentwitharea", "areaweightctrl", "areascorectrl", "indweightctrl", "indscorectrl"});
        }
    }

    /**
     * comboEdit is the consistentwitharea combo. It stays visible but optional, while
     * indweightctrl is shown, required and set to the average option.
     */
    private void setComboVisibleAndMustInputByAvgWeightCalWay(ComboEdit comboEdit, ComboEdit indWeightCtrlEdit) {
        comboEdit.setMustInput(Boolean.FALSE);
        this.getView().
                setVisible(Boolean.FALSE,
                        new String[]{"areascorectrl", "indscorectrl", "areaweightctrl"});
        ComboEdit areaWeightCtrlEdit = this.getControl("areaweightctrl");
        areaWeightCtrlEdit.setMustInput(Boolean.FALSE);
        ComboEdit indScoreCtrlEdit = this.getControl("indscorectrl");
        indScoreCtrlEdit.setMustInput(Boolean.FALSE);
        ComboEdit areaScoreCtrlEdit = this.getControl("areascorectrl");
        areaScoreCtrlEdit.setMustInput(Boolean.FALSE);
        this.getModel().setValue("areaweightctrl", AreaWeightCtrlEnum.AREA_WEIGHT_AVERAGE.getValue());
        this.getView().
                setVisible(Boolean.TRUE, new String[]{"consistentwitharea", "indweightctrl"});
        indWeightCtrlEdit.setMustInput(Boolean.TRUE);
        this.getModel().setValue("indweightctrl", IndWeightCtrlEnum.AREA_IND_WEIGHT_AVERAGE.getValue());
    }

    /**
     * Appends only the metadata option equal to the average value to the caller's list and
     * installs that list on indweightctrl.
     */
    private ComboEdit getComboItemsByAvgWeightCalWay(List<ValueMapItem> indWeightCtrlPropItems, List<ComboItem> items) {
        ComboEdit indWeightCtrlEdit;
        for (ValueMapItem valueMapItem : indWeightCtrlPropItems) {
            if (IndWeightCtrlEnum.AREA_IND_WEIGHT_AVERAGE.getValue().equals(valueMapItem.getValue())) {
                ComboItem item = new ComboItem();
                item.setCaption(valueMapItem.getName());
                item.setValue(valueMapItem.getValue());
                items.add(item);
            }
        }
        indWeightCtrlEdit = (ComboEdit) this.getView().getControl("indweightctrl");
        indWeightCtrlEdit.setComboItems(items);
        return indWeightCtrlEdit;
    }

    /**
     * comboEdit (consistentwitharea) becomes optional and hidden along with the weight combos, and
     * the score combos become required.
     */
    private void setComboVisibleAndMustInputBySumCalWay(ComboEdit comboEdit) {
        comboEdit.setMustInput(Boolean.FALSE);
        this.getView().setVisible(Boolean.TRUE, new String[]{"areascorectrl", "indscorectrl"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"consistentwitharea", "areaweightctrl", "indweightctrl"});
        this.getView().
                setEnable(Boolean.TRUE, "indweightctrl");
        // The weight-ratio limit is not offered in sum mode, so an existing one is replaced with
        // no limit. That setValue also runs updateMustInputAndValueByExceed through
        // propertyChanged.
        if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(this.getModel().getDataEntity().getString("evasumlimit"))) {
            this.getModel().setValue("evasumlimit", EvaSumLimit.NOT_LIMIT.getValue());
        }
        ComboEdit areaWeightCtrlEdit = this.getControl("areaweightctrl");
        areaWeightCtrlEdit.setMustInput(Boolean.FALSE);
        ComboEdit indWeightCtrlEdit = this.getControl("indweightctrl");
        indWeightCtrlEdit.setMustInput(Boolean.FALSE);
        ComboEdit areaScoreCtrlEdit = this.getControl("areascorectrl");
        areaScoreCtrlEdit.setMustInput(Boolean.TRUE);
        ComboEdit indScoreCtrlEdit = this.getControl("indscorectrl");
        indScoreCtrlEdit.setMustInput(Boolean.TRUE);
    }

    /**
     * Copies every metadata option except the average one into the caller's list and installs it
     * on indweightctrl.
     */
    private ComboEdit getComboItemsByWeightCalWay(List<ValueMapItem> indWeightCtrlPropItems, List<ComboItem> items) {
        ComboEdit indWeightCtrlEdit;
        for (ValueMapItem valueMapItem : indWeightCtrlPropItems) {
            if (IndWeightCtrlEnum.AREA_IND_WEIGHT_AVERAGE.getValue().
                    equals(valueMapItem.getValue())) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setCaption(valueMapItem.getName());
            item.setValue(valueMapItem.getValue());
            items.add(item);
        }
        indWeightCtrlEdit = (ComboEdit) this.getView().getControl("indweightctrl");
        indWeightCtrlEdit.setComboItems(items);
        return indWeightCtrlEdit;
    }

    /**
     * consistentwitharea, area weight and indicator weight become visible and required; the score
     * combos are hidden and optional.
     */
    private void setComboVisibleAndMustInputByWeightCalWay(ComboEdit comboEdit, ComboEdit indWeightCtrlEdit) {
        comboEdit.setMustInput(Boolean.TRUE);
        this.getView().setVisible(Boolean.TRUE,
                new String[]{"consistentwitharea", "areaweightctrl", "indweightctrl"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"areascorectrl", "indscorectrl"});
        ComboEdit areaWeightCtrlEdit = this.getControl("areaweightctrl");
        areaWeightCtrlEdit.setMustInput(Boolean.TRUE);
        indWeightCtrlEdit.setMustInput(Boolean.TRUE);
        ComboEdit areaScoreCtrlEdit = this.getControl("areascorectrl");
        areaScoreCtrlEdit.setMustInput(Boolean.FALSE);
        ComboEdit indScoreCtrlEdit = this.getControl("indscorectrl");
        indScoreCtrlEdit.setMustInput(Boolean.FALSE);
        this.getView().setEnable(Boolean.TRUE, "indweightctrl");
        this.getModel().setValue("areaweightctrl",
                AreaWeightCtrlEnum.AREA_WEIGHT_EQ_100PER.getValue());
    }

    /**
     * 根据评估总分确认等级规则的变化事件
     *
     * @param changeData
     */
    private void changeSumPerfLevel(ChangeData changeData) {
        // When neither sumconf nor sumconfnew is positive nothing is regenerated, because
        // initDefaultConf creates the summary config later.
        boolean isSumConfNull = (Long) this.getModel().getValue("sumconf") <= 0L && (Long) this.getModel().getValue("sumconfnew") <= 0L;
        // Only a change between empty and set regenerates the summary config. Example: null to L1
        // regenerates, L1 to null regenerates, L1 to L2 keeps the current config.
        boolean isSumLevelNew = changeData.getOldValue() == null && changeData.getNewValue() != null;
        boolean isSumLevelClear = changeData.getOldValue() != null && changeData.getNewValue() == null;
        if (!isSumConfNull && (isSumLevelNew || isSumLevelClear)) {
            //默认汇总的绩效等级是否可评、等级范围字段变化
            final EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(String.valueOf(this.getModel().getValue("evalway")));
            AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = getAssessRuleAppService();
            this.getModel().setValue("sumconfnew", ASSESS_RULE_APP_SERVICE.getDefaultSumConf(!HRObjectUtils.isEmpty(changeData.getNewValue()), evalWayEnum));

            // A sumshowap value in the page cache shows that drawAssessPage has already run, so
            // the summary child form is redrawn with the new id only when it is already on screen.
            if (HRStringUtils.isNotEmpty(this.getPageCache().get("sumshowap"))) {
                //汇总区已绘制时重新绘制
                drawSingleArea("sumshowap", "epa_sumarea", (Long) this.getModel().getValue("sumconfnew"), "confedit");
            }
        }

        //设置提示
        if (changeData.getNewValue() != null) {
            // 获取选中的评估总分等级规则，分制是否与选中的评估总分等级规则分制相同，
            // 若相同 提示：
            // 已选择分制对应的等级，绩效评估时可根据评分自动带出对应的等级。
            Long scoreSystemId = this.getModel().getDataEntity().getLong(SCORE_SYSTEM_ID);
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("sumperflevel.scoremapentryentity");
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                // The mapping tip is shown as soon as any score-map row of the chosen level
                // matches the form's non-zero score system. Otherwise, and also when the level is
                // cleared, the generic tip is shown.
                if (scoreSystemId.equals(dynamicObjectCollection.get(i).getLong(SCORE_SYSTEM_ID)) && scoreSystemId != 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("已选择分制对应的等级，绩效评估时可根据评分自动带出对应的等级。", "AssessFormEdit_8", "opmc-epa-formplugin"));
                    return;
                }
            }
            this.getView().showTipNotification(ResManager.loadKDString("可选择已配置分制与等级映射关系的等级规则，绩效评估时可根据评分自动转换对应等级。", "AssessFormEdit_9", "opmc-epa-formplugin"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("可选择已配置分制与等级映射关系的等级规则，绩效评估时可根据评分自动转换对应等级。", "AssessFormEdit_9", "opmc-epa-formplugin"));
        }
    }

    /**
     * 根据评估方式决定分制是否显示及必填
     *
     * @param isScore
     */
    private void showFieldByEvalWay(Boolean isScore) {
        // Score system visibility and must-input always follow isScore together.
        this.getView().setVisible(isScore, new String[]{"scoresystem"});
        BasedataEdit scoreSystem = this.getControl("scoresystem");
        scoreSystem.setMustInput(isScore);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        String tabKey = tabSelectEvent.getTabKey();
        // Entering the area tab first makes sure default configs exist, draws the whole page once
        // per page (guarded by sumshowap), and refreshes the cached area names. Every tab change
        // also updates the wizard index and the buttons.
        if ("areapageap".equals(tabKey)) {
            //初始化基础配置
            initDefaultConf();
            //区域配置页签
            if (HRStringUtils.isEmpty(this.getPageCache().get("sumshowap"))) {
                drawAssessPage();
                this.getPageCache().put("sumshowap", "1");
            }
            setNameHashSet();
        }
        setTabIndex(tabKey);
        showTabButton();
    }

    private void drawAssessPage() {
        //员工信息区绘制
        Long empInfoConfNew = (Long) this.getModel().getValue("empinfoconfnew");
        Long empInfoConf = (Long) this.getModel().getValue("empinfoconf");
        // Each single area uses its new id in confedit mode when that id is positive, otherwise
        // the saved id in confadd mode. Example: empinfoconfnew 0 and empinfoconf 7 opens id 7
        // with confadd.
        drawSingleArea("empinfoshowap", "epa_empinfoarea",
                empInfoConfNew > 0L ? empInfoConfNew : empInfoConf,
                empInfoConfNew > 0L ? "confedit" : "confadd");
        //指标区绘制
        drawMiddleAreas();
        //汇总绩效区绘制
        Long sumConfNew = (Long) this.getModel().getValue("sumconfnew");
        Long sumConf = (Long) this.getModel().getValue("sumconf");
        drawSingleArea("sumshowap", "epa_sumarea",
                sumConfNew > 0L ? sumConfNew : sumConf,
                sumConfNew > 0L ? "confedit" : "confadd");
    }

    private void initDefaultConf() {
        // 未配置汇总区时初始化默认配置
        if (this.getModel().getDataEntity().getLong("sumconf") <= 0L && this.getModel().getDataEntity().getLong("sumconfnew") <= 0L) {
            final EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(String.valueOf(this.getModel().getValue("evalway")));
            AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = getAssessRuleAppService();
            this.getModel().setValue("empinfoconfnew", ASSESS_RULE_APP_SERVICE.getDefaultEmpInfoConf());
            this.getModel().setValue("sumconfnew", ASSESS_RULE_APP_SERVICE.getDefaultSumConf(!HRObjectUtils.isEmpty(this.getModel().getValue("sumperflevel")), evalWayEnum));
            //默认添加一个常规指标区
            DynamicObjectCollection areaConfEntry = this.getModel().getEntryEntity("areaconfentry");
            DynamicObject normConf = areaConfEntry.addNew();
            normConf.set("areaconfnew", getAreaDefaultConf(NORM_INDCTR_AREA_PK, this.getModel().getValue("normdefname")));
            normConf.set("areareg", ASSESS_RULE_APP_SERVICE.queryAreaRegByPk(NORM_INDCTR_AREA_PK));
            // The row was added straight to the collection, so the model's entry cache is
            // refreshed afterwards.
            this.getModel().updateEntryCache(areaConfEntry);
        }

    }

    private void copyArea() {

        // Only a form opened with iscopy set to true is cloned. Each step below copies the
        // referenced configs into new records and points the form's id columns at the copies.
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        // 是否复制,沿用原区域配置，生成新的区域配置
        if (!Boolean.TRUE.equals(isCopy)) {
            return;
        }
        //员工信息区
        copyEmpInfoArea();
        //指标区（常规,新增，附件）
        //常规
        copyNormalArea();
        //附件
        copyAttachmentConfArea();
        //自定义项
        copyCustomArea();
        //加减分项
        copyPlusMinusArea();
        //汇总项
        this.copySumConfArea();
    }

    private void copyPlusMinusArea() {
        // 是否复制,沿用原区域配置，生成新的区域配置
        DynamicObjectCollection areaConfEntryColl = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("areaconfentry");
        // Maps each original areaconf id to its row index. If two rows share an id, only the last
        // row's index is kept.
        Map<Long, Integer> plusMinusAreaIdAndSeqMap = new HashMap<>(16);
        for (int seq = 0; seq < areaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = areaConfEntryColl.get(seq);
            long areaRegId = areaConfDynObj.getLong("areareg.id");
            if (PLUS_MINUS_AREA_PK == areaRegId) {
                plusMinusAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
        }
        if (plusMinusAreaIdAndSeqMap.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_plusminusconf");
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", plusMinusAreaIdAndSeqMap.keySet())});
        //copy加减分项区配置
        Map<Long, Long> areaConfIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
        // One new id is reserved per loaded config, so the new-to-old id map exists before the
        // save.
        long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
        for (int i = 0; i < areaFieldDynObjArr.length; i++) {
            DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);
            long systemScoreId = areaFieldDynObj.getLong("scoresystem.id");
            // When the original's score system differs from the form's, the copy takes the form's
            // score system, its evaluation option is cleared and its evalmode is set to
            // EvalModeEnum.FULL_IN.
            if (systemScoreId != this.getModel().getDataEntity().getLong(SCORE_SYSTEM_ID)) {
                emptyDynamicObject.set("scoresystem", this.getModel().getDataEntity().get("scoresystem"));
                emptyDynamicObject.set("evaloption", null);
                emptyDynamicObject.set("evalmode", EvalModeEnum.FULL_IN.getValue());
            }
            emptyDynamicObject.set("id", normalAreaIdArr[i]);
            areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
            areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
        }
        // The map is empty only when none of the ids loaded, for example when every row pointed at
        // id 0.
        if (areaConfIdAndDynObjMap.isEmpty()) {
            return;
        }
        // Each saved copy is traced back from its new id to the old id and then to the row index,
        // and that row's areaconf is set to the copy's id. areaconfnew is left unchanged.
        Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
        for (Object savedAreaConfDynObj : saveIdArr) {
            DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
            Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
            Integer seq = plusMinusAreaIdAndSeqMap.get(oldAreaConfId);
            this.getModel().setValue("areaconf", dynObj.getLong("id"), seq);
        }
    }

    /**
     * Same clone-and-repoint steps as copyPlusMinusArea, for epa_customareaconf, with no score
     * system adjustment.
     */
    private void copyCustomArea() {
        DynamicObjectCollection areaConfEntryColl = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("areaconfentry");
        Map<Long, Integer> customAreaIdAndSeqMap = new HashMap<>(16);
        for (int seq = 0; seq < areaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = areaConfEntryColl.get(seq);
            long areaRegId = areaConfDynObj.getLong("areareg.id");
            if (CUSTOM_AREA_PK == areaRegId) {
                customAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
        }
        if (customAreaIdAndSeqMap.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_customareaconf");
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", customAreaIdAndSeqMap.keySet())});
        //copy自定义区配置
        Map<Long, Long> areaConfIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
        long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
        for (int i = 0; i < areaFieldDynObjArr.length; i++) {
            DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);
            emptyDynamicObject.set("id", normalAreaIdArr[i]);
            areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
            areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
        }
        if (areaConfIdAndDynObjMap.isEmpty()) {
            return;
        }
        Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
        for (Object savedAreaConfDynObj : saveIdArr) {
            DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
            Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
            Integer seq = customAreaIdAndSeqMap.get(oldAreaConfId);
            this.getModel().setValue("areaconf", dynObj.getLong("id"), seq);
        }
    }

    /**
     * Same clone-and-repoint steps as copyCustomArea, for attachment configs in epa_attachconf.
     */
    private void copyAttachmentConfArea() {
        DynamicObjectCollection areaConfEntryColl = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("areaconfentry");
        Map<Long, Integer> attachmentAreaIdAndSeqMap = new HashMap<>(16);
        for (int seq = 0; seq < areaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = areaConfEntryColl.get(seq);
            long areaRegId = areaConfDynObj.getLong("areareg.id");
            if (ATTACH_AREA_PK == areaRegId) {
                attachmentAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
        }
        if (attachmentAreaIdAndSeqMap.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_attachconf");
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", attachmentAreaIdAndSeqMap.keySet())});
        //copy附件区配置
        Map<Long, Long> areaConfIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
        long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
        for (int i = 0; i < areaFieldDynObjArr.length; i++) {
            DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);
            emptyDynamicObject.set("id", normalAreaIdArr[i]);
            areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
            areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
        }
        if (areaConfIdAndDynObjMap.isEmpty()) {
            return;
        }
        Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
        for (Object savedAreaConfDynObj : saveIdArr) {
            DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
            Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
            Integer seq = attachmentAreaIdAndSeqMap.get(oldAreaConfId);
            this.getModel().setValue("areaconf", dynObj.getLong("id"), seq);
        }
    }

    private void copyEmpInfoArea() {
        long empInfoConfId = this.getModel().getDataEntity().getLong("empinfoconf");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_empinfoconf");
        // The copy's id goes into empinfoconfnew, not empinfoconf, so saveTempValue moves it into
        // empinfoconf at save or submit time.
        DynamicObject areaFieldDynObj = serviceHelper.loadSingle(empInfoConfId);
        DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);
        Object savedEmpInfoDynObj = serviceHelper.saveOne(emptyDynamicObject);
        this.getModel().setValue("empinfoconfnew", ((DynamicObject) savedEmpInfoDynObj).getLong("id"));
    }

    /**
     * Clones normal-indicator configs. If the score calculation way was changed earlier, it
     * generates default configs instead of cloning.
     */
    private void copyNormalArea() {
        DynamicObjectCollection areaConfEntryColl = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("areaconfentry");
        Map<Long, Integer> normalAreaIdAndSeqMap = new HashMap<>(16);
        for (int seq = 0; seq < areaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = areaConfEntryColl.get(seq);
            long areaRegId = areaConfDynObj.getLong("areareg.id");
            if (NORM_INDCTR_AREA_PK == areaRegId) {
                normalAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
        }
        if (normalAreaIdAndSeqMap.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_normalconf");
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", normalAreaIdAndSeqMap.keySet())});
        // Maps area custom name to original config id; with duplicate names the later id wins. The
        // regenerate branch uses this map to link each new default back to its row by name.
        Map<Object, Long> customNameConfIdMap = Arrays.stream(areaFieldDynObjArr).
                collect(Collectors.toMap(areaFieldDynObj -> areaFieldDynObj.get("areacustname"),
                        areaFieldDynObj -> areaFieldDynObj.getLong("id"), (v1, v2) -> v2));
        String scoreCalcWayOldCacheVal = this.getPageCache().get("scoreCalcWayOldCacheVal");
        AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = getAssessRuleAppService();
        // 切换了得分计算方式，区域方案重置，默认生成
        if (HRStringUtils.isNotEmpty(scoreCalcWayOldCacheVal)) {
            // Regenerate branch: one default config is built per original, keyed by a reserved new
            // id and carrying the original name, and each row is found again through that name.
            // Example: originals 11 "A" on row 0 and 12 "B" on row 1 give new ids n1 for "A" and
            // n2 for "B"; default n1 leads to "A", then 11, then row 0.
            ScoreCalcWayEnum scoreCalcWayEnum =
                    ScoreCalcWayEnum.getScoreCalcWay(String.valueOf(this.getModel().getValue("scorecalcway")));
            final EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(String.valueOf(this.getModel().getValue("evalway")));
            DynamicObject assessFormDynObj = this.getModel().getDataEntity();
            List<Object> areaNameList = Arrays.stream(areaFieldDynObjArr).map(areaFieldDynObj -> areaFieldDynObj.get("areacustname")).collect(Collectors.toList());
            //复制常规指标区配置
            long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
            Map<Long, Object> normalAreaNameAndNewIdMap = new HashMap<>(areaFieldDynObjArr.length);
            for (int i = 0; i < areaFieldDynObjArr.length; i++) {
                Object areaName = areaNameList.get(i);
                long newNormalAreaId = normalAreaIdArr[i];
                normalAreaNameAndNewIdMap.put(newNormalAreaId, areaName);
            }
            Object[] defaultNormalConfArr = ASSESS_RULE_APP_SERVICE.
                    getDefaultNormalConfArr(assessFormDynObj, normalAreaNameAndNewIdMap, scoreCalcWayEnum, evalWayEnum);
            // Rows are matched by the name tied to each returned default's id, so the service must
            // return objects that keep the reserved ids.
            for (Object defaultNormalConf : defaultNormalConfArr) {
                DynamicObject dynObj = (DynamicObject) defaultNormalConf;
                long defaultNormalConfId = dynObj.getLong("id");
                Object areaName = normalAreaNameAndNewIdMap.get(defaultNormalConfId);
                Long oldNormalAreaConfId = customNameConfIdMap.get(areaName);
                Integer seq = normalAreaIdAndSeqMap.get(oldNormalAreaConfId);
                this.getModel().setValue("areaconf", dynObj.getLong("id"), seq);
            }

        } else {
            // Clone branch: same steps as the other copy methods, including the score system reset
            // when the copy's score system differs from the form's.
            Map<Long, Long> areaConfIdMap = new HashMap<>(16);
            Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
            long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
            for (int i = 0; i < areaFieldDynObjArr.length; i++) {
                DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
                DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
                long systemScoreId = areaFieldDynObj.getLong("scoresystem.id");
                HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);
                if (systemScoreId != this.getModel().getDataEntity().getLong(SCORE_SYSTEM_ID)) {
                    emptyDynamicObject.set("scoresystem", this.getModel().getDataEntity().get("scoresystem"));
                    emptyDynamicObject.set("evaloption", null);
                    emptyDynamicObject.set("evalmode", EvalModeEnum.FULL_IN.getValue());
                }
                // In weight mode the copy also takes the form's indweightctrl when it differs from
                // the original's.
                if (ScoreCalcWayEnum.WEIGHT == ScoreCalcWayEnum.getScoreCalcWay(String.valueOf(this.getModel().getValue("scorecalcway"))) &&
                        !areaFieldDynObj.getString("indweightctrl").
                                equals(this.getModel().getDataEntity().getString("indweightctrl"))) {
                    emptyDynamicObject.set("indweightctrl", this.getModel().getDataEntity().getString("indweightctrl"));
                }
                emptyDynamicObject.set("id", normalAreaIdArr[i]);
                areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
                areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
            }
            if (areaConfIdAndDynObjMap.isEmpty()) {
                return;
            }
            Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
            for (Object savedAreaConfDynObj : saveIdArr) {
                DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
                Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
                Integer seq = normalAreaIdAndSeqMap.get(oldAreaConfId);
                this.getModel().setValue("areaconf", dynObj.getLong("id"), seq);
            }
        }
    }

    /**
     * 复制汇总绩效区
     */
    private void copySumConfArea() {
        //汇总绩效区配置
        HRBaseServiceHelper sumServiceHelper = new HRBaseServiceHelper("epa_sumconf");
        // Clones the summary config and writes the copy's id straight into sumconf, unlike the
        // employee info copy.
        long sumConfId = this.getModel().getDataEntity().getLong("sumconf");
        DynamicObject sumConfDynObj = sumServiceHelper.loadSingle(sumConfId);
        DynamicObject emptySumConfDynObj = sumServiceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(sumConfDynObj, emptySumConfDynObj);

        //未选择汇总绩效等级时，删除对应的字段信息
        Object sumPerfLevelObj = this.getModel().getDataEntity().get("sumperflevel");
        // With no sumperflevel selected, entries for the OLE_ID area field are removed from the
        // copy before it is saved.
        if (sumPerfLevelObj == null) {
            DynamicObjectCollection entryColl = emptySumConfDynObj.getDynamicObjectCollection("entryentity");
            entryColl.removeIf(next -> next.getLong("areafield.id") == OLE_ID);
        }

        Object savedSumConfDynObj = sumServiceHelper.saveOne(emptySumConfDynObj);
        this.getModel().setValue("sumconf", ((DynamicObject) savedSumConfDynObj).getLong("id"));
    }

    /**
     * 指标区的绘制
     */
    private void drawMiddleAreas() {

        // Rebuilds the areashowap container from scratch. Each row becomes a child form in a new
        // card and is told its position and the row count. The new panel metadata then replaces
        // the old one in a single update.
        DynamicObjectCollection areaConfigs = this.getModel().getEntryEntity("areaconfentry");
        int size = areaConfigs.size();
        int index = 0;
        FlexPanelAp areaShowAp = getShowAp("areashowap");
        for (DynamicObject row : areaConfigs) {
            String formId = row.getString("areareg.number");
            long areaConfNew = row.getLong("areaconfnew");
            long areaConf = row.getLong("areaconf");
            // The areaconfnew id is drawn in confedit mode when positive; otherwise the areaconf
            // id is drawn in confadd mode.
            showArea(areaShowAp,
                    index,
                    areaConfNew > 0L ? areaConfNew : areaConf,
                    formId,
                    size,
                    areaConfNew > 0L ? "confedit" : "confadd");
            index++;
        }
        // 使用新建的FormAp去更新所有已存在的FormAp
        this.getView().updateControlMetadata(areaShowAp.getKey(), areaShowAp.createControl());
    }

    /**
     * Builds a new column flex panel that stretches its children, grows to fill the space and
     * never shrinks. Because it is new on every call, updating a container with it replaces
     * everything the container held.
     */
    private FlexPanelAp getShowAp(String key) {
        return new HRFlexPanelAp.Builder(key).setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start").setWrap(false).setGrow(1).setShrink(0).build();
    }


    // 汇总指标区 | 员工基础信息
    private void drawSingleArea(String apKey, String formId, Long confId, String confType) {
        FlexPanelAp singleShowAp = getShowAp(apKey);

        // The current time is appended so the card key differs from the previous draw and the
        // child form opens into a new container.
        String targetKey = singleShowAp.getKey() + System.currentTimeMillis();
        FlexPanelAp cardAp = new HRFlexPanelAp.Builder(targetKey).build();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(getAreaStatus());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        // The close callback's action id is the form id, which closedCallBack switches on to store
        // the returned config id.
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.setCustomParam("confid", confId);
        showParameter.setCustomParam("conftype", confType);
        this.getView().showForm(showParameter);
        singleShowAp.getItems().add(cardAp);
        this.getView().updateControlMetadata(singleShowAp.getKey(), singleShowAp.createControl());

    }

    /**
     * Child area forms open in the same operation status as this form.
     */
    private OperationStatus getAreaStatus() {
        return this.getView().getFormShowParameter().getStatus();
    }

    private void showArea(FlexPanelAp areaShowAp, int index,
                          Long confId, String formId, int size, String confType) {
        String targetKey = areaShowAp.getKey() + System.currentTimeMillis() + "_" + index;
        FlexPanelAp cardAp = new HRFlexPanelAp.Builder(targetKey).build();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(getAreaStatus());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.setCustomParam("confid", confId);
        // changeAreaConf reads a row index from the map a child form returns and uses it to edit,
        // delete or move that row.
        showParameter.setCustomParam("index", index);
        showParameter.setCustomParam("size", size);
        // Form-level settings are passed to each child when it opens, which is why drawMiddleAreas
        // runs again when numaccuracy changes.
        showParameter.setCustomParam("scorecalcway", this.getModel().getValue("scorecalcway"));
        showParameter.setCustomParam("evalway", this.getModel().getValue("evalway"));
        showParameter.setCustomParam("numaccuracy", this.getModel().getValue("numaccuracy"));
        showParameter.setCustomParam("limitmaxratio", this.getModel().getValue("limitmaxratio"));
        showParameter.setCustomParam("evasumlimit", this.getModel().getValue("evasumlimit"));
        showParameter.setCustomParam("areaweightctrl", this.getModel().getValue("areaweightctrl"));
        showParameter.setCustomParam("areascorectrl", this.getModel().getValue("areascorectrl"));
        showParameter.setCustomParam("indweightctrl", this.getModel().getValue("indweightctrl"));
        showParameter.setCustomParam("indscorectrl", this.getModel().getValue("indscorectrl"));
        showParameter.setCustomParam("conftype", confType);
        this.getView().showForm(showParameter);
        // Only the card is added here; drawMiddleAreas sends the panel metadata once every row has
        // been added.
        areaShowAp.getItems().add(cardAp);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Opens the add-area dialog as a modal; its result comes back in closedCallBack under the
        // epa_addareadlg action id.
        if ("addarea".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setFormId("epa_addareadlg");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_addareadlg"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Action ids are the child form ids set in drawSingleArea, showArea and click. Changes to
        // indicator-type areas and the summary area refresh the cached area names.
        switch (actionId) {
            case "epa_normindctrarea":
            case "epa_plusminusarea":
            case "epa_attacharea":
            case "epa_customarea":
                // Indicator-type areas return a map with an opcode, a row index and, for edits, a
                // confid.
                changeAreaConf((Map<String, Object>) returnData);
                setNameHashSet();
                break;
            case "epa_addareadlg":
                // A null result from the add-area dialog adds nothing.
                if (returnData != null) {
                    addArea((DynamicObject) returnData);
                    setNameHashSet();
                }
                break;
            case "epa_sumarea":
                // The summary and employee info forms return a config id, which is stored in the
                // matching new column and redrawn in edit mode.
                this.getModel().setValue("sumconfnew", returnData);
                drawSingleArea("sumshowap", "epa_sumarea", (Long) returnData, "confedit");
                setNameHashSet();
                break;
            case "epa_empinfoarea":
                this.getModel().setValue("empinfoconfnew", returnData);
                drawSingleArea("empinfoshowap", "epa_empinfoarea", (Long) returnData, "confedit");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // Save and submit both copy the new ids into the persisted columns first, so the operation
        // writes the latest area configs.
        switch (source.getOperateKey()) {
            case "save":
                validateSave();
                break;
            case "submit":
                //提交前需要保存一下
                saveTempValue();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Nothing runs when the operation returned no result, and nothing runs when it failed.
        if (ObjectUtils.isEmpty(args.getOperationResult())) {
            return;
        }
        if (args.getOperationResult().isSuccess()) {
            String operateKey = args.getOperateKey();
            switch (operateKey) {
                // bar_last and bar_next are operations, so the tab moves only after they succeed.
                case "bar_last":
                    last();
                    break;
                case "bar_next":
                    next();
                    break;
                case "save":
                    // After a successful save the tab-2 buttons are shown and every area is
                    // redrawn from the ids now persisted.
                    setSaveOperationView();
                    drawAssessPage();
                    break;
                default:
                    break;
            }
        }
    }

    private void setSaveOperationView() {
        this.getView().setVisible(Boolean.TRUE, "bar_last_btn", "bar_save");
        this.getView().setVisible(Boolean.FALSE, "bar_next_btn");
    }

    /**
     * Save validation is only the id copy done by saveTempValue.
     */
    private void validateSave() {
        saveTempValue();
    }

    /**
     * Returns true only when the config exists and each limit is null or zero. Example: plus 0
     * with minus null gives true; plus 0 with minus -5 gives false; a missing config gives false.
     */
    private boolean valPlusAndMinusIsZero(DynamicObject plusMinusConfigDy) {
        if (HRObjectUtils.isEmpty(plusMinusConfigDy)) {
            return Boolean.FALSE;
        }
        BigDecimal plusLimit = plusMinusConfigDy.getBigDecimal("pluslimit");
        BigDecimal minusLimit = plusMinusConfigDy.getBigDecimal("minuslimit");
        if (null != plusLimit && plusLimit.compareTo(BigDecimal.ZERO) != 0
                || null != minusLimit && minusLimit.compareTo(BigDecimal.ZERO) != 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;

    }

    /**
     * Copies each positive new id onto its persisted column: empinfoconf, sumconf and each row's
     * areaconf.
     */
    private void saveTempValue() {
        Long empInfoConfNew = (Long) this.getModel().getValue("empinfoconfnew");
        if (empInfoConfNew > 0) {
            this.getModel().setValue("empinfoconf", empInfoConfNew);
        }
        Long sumConfNew = (Long) this.getModel().getValue("sumconfnew");
        if (sumConfNew > 0) {
            this.getModel().setValue("sumconf", sumConfNew);
        }
        // Rows are addressed by position, so the index goes up for every row, whether or not it
        // was copied.
        int index = 0;


        DynamicObjectCollection areaEntryColl = this.getModel().getEntryEntity("areaconfentry");
        for (DynamicObject row : areaEntryColl) {
            Long areaConfNew = (Long) row.get("areaconfnew");
            if (areaConfNew > 0) {
                this.getModel().setValue("areaconf", areaConfNew, index);
            }
            index++;
        }
    }

    /**
     * Appends a row for the chosen area type with a newly created default config named from the
     * dialog's areacustname, then redraws the middle areas.
     */
    private void addArea(DynamicObject addConf) {
        DynamicObject areaReg = addConf.getDynamicObject("areareg");
        DynamicObjectCollection areaConfEntry = this.getModel().getEntryEntity("areaconfentry");
        DynamicObject conf = areaConfEntry.addNew();
        // getAreaDefaultConf returns null for an area type it does not recognise, which leaves
        // areaconfnew empty on the new row.
        conf.set("areaconfnew", getAreaDefaultConf((Long) areaReg.getPkValue(),
                addConf.get("areacustname")));
        conf.set("areareg", areaReg);
        this.getModel().updateEntryCache(areaConfEntry);
        drawMiddleAreas();
    }

    /**
     * 获取区域对应方式的默认配置，如果没有，为null
     *
     * @param areaRegPk
     * @param areaName
     * @return
     */
    private Long getAreaDefaultConf(Long areaRegPk, Object areaName) {
        // Picks the default-config builder by area registration pk. Only the normal-indicator
        // builder depends on the score calculation way and the evaluation way.
        AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = getAssessRuleAppService();
        DynamicObject assessFormDynObj = this.getModel().getDataEntity();
        if (NORM_INDCTR_AREA_PK.equals(areaRegPk)) {
            ScoreCalcWayEnum scoreCalcWayEnum
                    = ScoreCalcWayEnum.getScoreCalcWay(String.valueOf(this.getModel().getValue("scorecalcway")));
            EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(String.valueOf(this.getModel().getValue("evalway")));
            return ASSESS_RULE_APP_SERVICE.getDefaultNormalConf(assessFormDynObj, areaName, scoreCalcWayEnum, evalWayEnum);

        } else if (PLUS_MINUS_AREA_PK.equals(areaRegPk)) {
            return ASSESS_RULE_APP_SERVICE.getDefaultPlusMinusConf(assessFormDynObj, areaName);

        } else if (ATTACH_AREA_PK.equals(areaRegPk)) {
            return ASSESS_RULE_APP_SERVICE.getDefaultAttachConf(areaName);

        } else if (CUSTOM_AREA_PK.equals(areaRegPk)) {
            return ASSESS_RULE_APP_SERVICE.getDefaultCustomConf(areaName);
        }
        return null;

    }

    /**
     * The opcode picks the action on the row at index: editarea stores the returned config id in
     * areaconfnew, delarea removes the row, and the two move codes shift it by one. Every case,
     * unknown codes included, ends with a full redraw so the child forms get their new positions.
     */
    private void changeAreaConf(Map<String, Object> returnMap) {
        String opCode = (String) returnMap.get("opcode");
        // Casting to int needs index to be present in the map as an Integer.
        int index = (int) returnMap.get("index");
        switch (opCode) {
            case "editarea":
                this.getModel().setValue("areaconfnew", returnMap.get("confid"), index);
                break;
            case "delarea":
                this.getModel().deleteEntryRow("areaconfentry", index);
                break;
            case "moveareaup":
                this.getModel().moveEntryRowUp("areaconfentry", index);
                break;
            case "moveareadown":
                this.getModel().moveEntryRowDown("areaconfentry", index);
                break;
            default:
                break;
        }
        drawMiddleAreas();
    }

    /**
     * Fills help tips for the two limit fields, evasumlimit and calculateagain from the current
     * entity values.
     */
    private void initTips() {
        this.setTips("limitmaxscore", this.getModel().getDataEntity());
        this.setTips("limitminscore", this.getModel().getDataEntity());
        this.setTips("evasumlimit", this.getModel().getDataEntity());
        this.setTips("calculateagain", this.getModel().getDataEntity());
    }

    private void setTips(String key, DynamicObject dynamicObject) {
        IHRCSTipService IHRCS_TIP_SERVICE = new HRCSTipServiceImpl();
        List<String> limitTips = IHRCS_TIP_SERVICE.getTips("epa_assessform", key, dynamicObject);
        String tipContent = "";
        if (ObjectUtils.isEmpty(limitTips)) {
            return;
        }
        // Only the first returned tip is used; an empty list or blank text leaves the control's
        // tips unchanged.
        tipContent = limitTips.get(0);
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata(key, props);
        }
    }

    private void checkFormReferenced() {
        Long formId = (Long) this.getModel().getDataEntity().getPkValue();
        // A form with no saved primary key, or one that is not positive, is not checked.
        if (formId == null || formId <= 0) {
            return;
        }

        // 获取所有被引用的单据配置选项，应包含所有被引用对象
        Map<String, List<DynamicObject>> configMap =
                OpmcDataValidationServiceHelper.getDataRefValidationCfgMap("epa_assessform");
        if (configMap.isEmpty()) {
            return;
        }

        StringBuilder errorMsgBuilder = new StringBuilder();
        // 循环校验所有被引用的单据配置选项
        for (Map.Entry<String, List<DynamicObject>> entry : configMap.entrySet()) {
            List<DynamicObject> configs = entry.getValue();
            // Every config group appends to the same builder, so one tip lists all reference
            // messages together.
            OpmcDataValidationBusinessHelper.validateAndBuildErrorMsg(formId, configs, errorMsgBuilder);
        }

        // 从错误消息中移除最后一个字符
        if (errorMsgBuilder.length() > 0) {
            // Drops the builder's last character before the text is shown as a non-blocking tip.
            String errorMsg = errorMsgBuilder.substring(0, errorMsgBuilder.length() - 1);
            this.getView().showTipNotification(errorMsg);
        }
    }
}
