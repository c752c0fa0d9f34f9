/*
 * Runs a dialog that, for one assessment activity and node index passed in by the opening page,
 * lists the evaluation flows in a dropdown, shows the nodes of the chosen flow as cards, and opens
 * an evaluator list in a container beside the cards when a card is clicked. beforeBindData loads
 * the flows and marks the default one. It then stores a flow-to-node-ids map as JSON and a
 * node-id-to-node-definition map as Base64 in this page's cache, and fills the dropdown and cards
 * from them; propertyChanged and the refresh operation rebuild the cards from the same caches. The
 * chosen flow, the last clicked card row and a "datachange" flag live in the parent page's cache,
 * and all three are removed when this page is released. The three export controls check a
 * permission and then build a two-sheet Excel workbook whose download URL is sent to the client.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.common.utils.export.EPAExportDataHelper;
import kd.opmc.epa.common.vo.ExportSheetBO;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 流程节点设置表单插件
 */
public final class SetEvaluatorDynamicFormPlugin extends HRDataBaseEdit implements RowClickEventListener {

    /**
     * Used only to log the IOException from the export before it is rethrown as a business
     * exception.
     */
    private static final Log logger = LogFactory.getLog(SetEvaluatorDynamicFormPlugin.class);
    /**
     * Key in this page's cache for the JSON object that maps each flow id to its ordered list of
     * node definition ids; initFlowNodeMap writes it and dealWithSetter reads it.
     */
    private static final String FLOW_NODE_MAP = "flowNodeMap";
    // 流程节点定义id和节点定义单据的映射
    private static final String DEF_NODE_MAP = "defNodeMap";
    // 以下三个控件点击后均导出excel
    private static final String EXPORT_FLEX_AP = "exportflexap";
    private static final String EXPORT_VECTOR_AP = "exportvectorap";
    private static final String EXPORT_LABEL_AP = "exportlabelap";

    /**
     * Card clicks are routed to entryRowClick and clicks on the three export controls to click;
     * without this registration neither handler runs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry nodeEntry = getView().getControl("entryentity");
        nodeEntry.addRowClickListener(this);
        addClickListeners(EXPORT_FLEX_AP, EXPORT_VECTOR_AP, EXPORT_LABEL_AP);
    }

    /**
     * The dropdown value and the rebuilt card rows are display state only, so the changed flag is
     * cleared to keep closing from treating them as unsaved edits.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getModel().setDataChanged(false);
    }

    /**
     * Order matters here: isdefault must be set on the flows before buildComboItem reads it, and
     * initFlowNodeMap must fill both caches before buildComboItem sets the dropdown value and
     * addNodeCard reads the caches.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 清空父页面的数据变动标记
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            // Clearing the flag on open means only changes made in the parent after this page
            // opened will make a card click prompt the user to close.
            parentView.getPageCache().remove("datachange");
        }
        // 填单数据
        Long activityId = (Long) getView().getFormShowParameter()
                .getCustomParam("activity");
        Object nodexIndex = getView().getFormShowParameter()
                .getCustomParam("nodeindex");
        // activity is cast to Long, so the opener must pass it as a Long; nodeindex is passed
        // through untyped to the service calls here and to the list opened later.
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        // The keys of flowMap are flow primary keys and its values are the counts shown in the
        // dropdown captions; its key set decides which flows are queried.
        Map<Object, Long> flowMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvalFlowsMap(activityId, nodexIndex);
        // 查询流程
        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowMap.keySet());
        // 查询是否默认的流程 isdefault
        AssessActivityApplicationService ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        DynamicObject perfWorkFlow = ACTIVITY_APPLICATION_SERVICE.queryPerfWorkFlow(activityId);
        // The activity's flowentry rows are the only source of which flow is the default.
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // When two flowentry rows share a flowid, the merge function keeps the later flag; a plain
        // toMap would throw IllegalStateException on the duplicate key.
        Map<Long, Boolean> temMap = flowEntry.stream()
                .collect(Collectors.toMap(
                        //key是流程定义id
                        itemL -> itemL.getLong("flowid")
                        //是否默认流程
                        , itemB -> itemB.getBoolean("isdefaultflow")
                        , (v1, v2) -> v2));
        // Flows not found in flowentry keep the isdefault value they were queried with; the flag
        // is set on these in-memory objects only and is read by buildComboItem.
        Arrays.stream(flows).forEach(item -> {
            if (temMap.containsKey(item.getLong("id"))) {
                item.set("isdefault", temMap.get(item.getLong("id")));
            }
        });
        initFlowNodeMap(flows);
        buildComboItem(flowMap, flows);
        addNodeCard();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Selects the first card once the rows are bound; when the chosen flow has no nodes,
        // nothing is selected.
        chooseFirstCard();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if ("flowcombo".equals(name)) {
            // 刷新卡片和右侧列表
            String flowId = (String) getModel().getValue("flowcombo");
            IPageCache parentViewPageCache = getParentViewPageCache();
            // getParentViewPageCache has already shown the close prompt in this case, so the cards
            // are left as they were for the old flow.
            if (null == parentViewPageCache) {
                return;
            }
            // Stored so that the refresh operation can put the dropdown back on this flow.
            parentViewPageCache.put("currentSelectFlow", flowId);
            // 选择其他流程时需要同步更新上一次选择的行
            parentViewPageCache.remove("lastSelectRow");
            // addNodeCard reads the new flowcombo value, so the cards now show the nodes of the
            // newly chosen flow.
            addNodeCard();
            // 默认选中第一行
            chooseFirstCard();
        }
    }

    /**
     * 初始化流程和节点的映射关系
     */
    private void initFlowNodeMap(DynamicObject[] flows) {
        // Filled as a side effect inside the stream mapping below and keyed by node definition id
        // across all flows; if two flows share an id, the last one put wins.
        Map<Object, DynamicObject> nodeDefMap = new HashMap<>(16);
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        // key:流程id value:流程节点id
        Map<Long, List<Long>> flowNodeMap = Arrays.stream(flows)
                .collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> {
                    // 去流程定义中找节点
                    Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
                    // 查询流程节点下分录节点
                    DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
                    // Each flow's nodes come from the flowdefproc of its first entryentity row
                    // only, and their order in nodeentry becomes the card order.
                    return flowProc.getDynamicObjectCollection("nodeentry")
                            .stream()
                            // 所有节点的定义id
                            .map(dy -> {
                                // The node definition object is kept here so that dealWithSetter
                                // can read its crossscore later without querying again.
                                nodeDefMap.put(dy.getLong("id"), dy);
                                return dy.getLong("id");
                            })
                            .collect(Collectors.toList());
                }, (v1, v2) -> v2));
        // json序列化成字符串
        String mapStr = JSONObject.toJSONString(flowNodeMap);
        // After the JSON round trip the flow id keys may come back as strings or as numbers, which
        // is why dealWithSetter tries both lookups.
        getView().getPageCache().put(FLOW_NODE_MAP, mapStr);
        // DynamicObject values cannot go through JSON, so the definition map uses the platform's
        // Base64 serialisation instead.
        getView().getPageCache().put(DEF_NODE_MAP, SerializationUtils.serializeToBase64(nodeDefMap));
    }

    /**
     * 构建流程下拉框
     *
     * @param flowMap 流程id与数量的映射
     * @param flows   流程
     */
    private void buildComboItem(Map<Object, Long> flowMap, DynamicObject[] flows) {
        // 找默认流程
        DynamicObject defaultFlow = Arrays.stream(flows)
                .filter(dy -> dy.getBoolean("isdefault"))
                .findFirst()
                .orElse(null);
        // The default flow is added first so that it becomes the initial selection; the other
        // flows follow in query order.
        List<ComboItem> combos = new ArrayList<>(10);
        // 先把默认流程加进去
        if (defaultFlow != null) {
            String name = defaultFlow.getString("name");
            Long count = flowMap.get(defaultFlow.getPkValue());
            // For example, a flow named Annual with a count of 12 gets the caption "Annual（12）"
            // with full-width brackets, the same format built below with String.format.
            String value = name + "（" + count + "）";
            ComboItem item = new ComboItem();
            // Id and value both hold the primary key as text, so getValue("flowcombo") returns the
            // flow id as a String.
            item.setId(String.valueOf(defaultFlow.getPkValue()));
            item.setCaption(new LocaleString(value));
            item.setValue(String.valueOf(defaultFlow.getPkValue()));
            combos.add(item);
        }
        // 再把其他流程加进去
        Arrays.stream(flows)
                .filter(dy -> !dy.getBoolean("isdefault"))
                .forEach(dy -> {
                    String name = dy.getString("name");
                    Long count = flowMap.get(dy.getPkValue());
                    String value = name + String.format("（%s）", count);
                    ComboItem item = new ComboItem();
                    item.setId(String.valueOf(dy.getPkValue()));
                    // 名称（数量）
                    item.setCaption(new LocaleString(value));
                    // 流程id
                    item.setValue(String.valueOf(dy.getPkValue()));
                    // 不插入默认流程，保持其他流程的顺序
                    combos.add(item);
                });
        ComboEdit comboEdit = this.getControl("flowcombo");
        comboEdit.setComboItems(combos);
        // The first item is the default flow when there is one, otherwise the first flow in query
        // order.
        if (!ObjectUtils.isEmpty(combos)) {
            getModel().setValue("flowcombo", combos.get(0).getId());
        } else {
            // No flows are left to show, so the user is asked to close; the answer reaches
            // confirmCallBack under the callback id closeView.
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "TargetFormulateSettingPlugin_15", "opmc-epa-formplugin"),
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener("closeView", this));
        }
    }

    /**
     * On the refresh operation, the dropdown and the selected card are restored from the parent
     * page's cache.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 获取缓存中选择的流程，重新刷新
        if (HRStringUtils.equals(args.getOperateKey(), "refresh")) {
            IPageCache parentViewPageCache = getParentViewPageCache();
            if (parentViewPageCache == null) {
                return;
            }
            String selectFlow = parentViewPageCache.get("currentSelectFlow");
            String selectRow = parentViewPageCache.get("lastSelectRow");
            if (!ObjectUtils.isEmpty(selectFlow)) {
                // An empty stored flow leaves the dropdown on its current value.
                getModel().setValue("flowcombo", selectFlow);
            }
            // 没有记录上次选择的行则不处理
            if (ObjectUtils.isEmpty(selectRow)) {
                return;
            }
            DynamicObjectCollection nodeEntry =  getModel().getEntryEntity("entryentity");
            // entryRowClick stores the row with String.valueOf, so parseInt accepts it.
            int rowIndex = Integer.parseInt(selectRow);
            // The bounds check covers a stored row that no longer exists after the cards were
            // rebuilt; the mark is removed afterwards either way, so a later click on that same
            // row is not ignored by entryRowClick's same-row check.
            if (rowIndex >= 0 && rowIndex < nodeEntry.size()) {
                CardEntry card = getControl("entryentity");
                card.selectCard(rowIndex);
            }
            // 清空标记
            parentViewPageCache.remove("lastSelectRow");
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        // Only clicks on the entryentity card list are handled; clicks from any other source are
        // ignored.
        if (source instanceof CardEntry && HRStringUtils.equals("entryentity", ((CardEntry) source).getKey())) {
            // 父页面为null时提示数据已变化
            boolean nullView = this.getView().getParentView() == null;
            // 父页面有数据变动标记时也提示数据已变化
            boolean dataChange = this.getView().getParentView() != null && StringUtils.isNotBlank(this.getView().getParentView().getPageCache().get("datachange"));
            // A closed parent or a change flagged in the parent both lead to the same close
            // prompt, and the list is not loaded.
            if (nullView || dataChange) {
                this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "SetEvaluatorDynamicFormPlugin_0", "opmc-epa-formplugin"),
                        MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener("closeView", this));
                return;
            }
            int row = evt.getRow();
            DynamicObjectCollection nodeEntry = getModel().getEntryEntity("entryentity");
            // Guards against an empty card list or a row index outside it.
            if (nodeEntry.isEmpty() || row < 0 || row >= nodeEntry.size()) {
                return;
            }
            IPageCache parentViewPageCache = getParentViewPageCache();
            if (parentViewPageCache == null) {
                return;
            }
            String lastSelectRowStr = parentViewPageCache.get("lastSelectRow");
            // Clicking the card that is already shown returns early, so the right-hand list is not
            // loaded again.
            if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                if (lastSelectRow == row) {
                    return;
                }
            }
            // Exactly one row ends with isselected true, the clicked one, and that field drives
            // the selected card style.
            for (int i = 0; i < nodeEntry.size(); i++) {
                getView().getModel().setValue("isselected", row == i, i);
            }
            // 记录
            parentViewPageCache.put("lastSelectRow", String.valueOf(row));
            // flownode holds the node definition built from the id in dealWithSetter, so this is
            // the node definition id.
            Object pkValue = nodeEntry.get(row).getDynamicObject("flownode").getPkValue();
            Boolean crossscore = (Boolean) nodeEntry.get(row).getDynamicObject("flownode").get("crossscore");
            // seq is 1-based: clicking row 0 passes 1 as the list label index.
            showRightList(pkValue, row + 1, crossscore);
        }

    }

    /**
     * 右侧列表根据「是否交叉评分」切换显示
     *
     * @param pkValue    节点id
     * @param seq        右侧列表名称的游标
     * @param crossscore 是否交叉评分
     */
    private void showRightList(Object pkValue, int seq, Boolean crossscore) {
        // 加载列表
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        Object nodeIndex = getView().getFormShowParameter().getCustomParam("nodeindex");
        Object flowId = getModel().getValue("flowcombo");
        // epa_evalobjindlist_corss:交叉评分  epa_evalobjrolequery_all:非交叉评分
        String billFormId = crossscore ? "epa_evalobjindlist_corss" : "epa_evalobjrolequery_all";
        ListShowParameter parameter = new ListShowParameter();
        // The generic list form is opened and told which bill to list through setBillFormId.
        parameter.setFormId("bos_list");
        // 列表对应的单据标识
        parameter.setBillFormId(billFormId);
        // The list is embedded in this page's listpanel container, not opened as a separate
        // window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("listpanel");
        // 列表过滤条件
        parameter.setCustomParam("activity", activityId);
        parameter.setCustomParam("flowDefId", flowId);
        parameter.setCustomParam("flownode", pkValue);
        // 列表标签名称的游标
        parameter.setCustomParam("seq", seq);
        parameter.setCustomParam("nodeindex", nodeIndex);
        getView().showForm(parameter);
    }

    /**
     * 构建卡片数据
     */
    private void addNodeCard() {
        // The rebuild runs between beginInit and endInit, which keeps the model in its init state
        // while rows are deleted and recreated; updateView then sends the rebuilt entry to the
        // client.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // The setter is filled before the old rows are deleted; it reads the current flowcombo
        // value, so the dropdown must be set before this call.
        dealWithSetter(setter);
        // All existing cards are removed first, so an empty setter leaves no cards at all.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");

    }

    /**
     * 处理setter
     *
     * @param setter 卡片分录数据的setter
     */
    private void dealWithSetter(TableValueSetter setter) {
        // Rows are numbered from 1, and number 1 marks the first row as the top node and the
        // selected card.
        int seq = 1;
        // flownode 节点   nodeposition 节点位置   isselected 默认选中
        setter.addField("flownode");
        setter.addField("nodeposition");
        setter.addField("isselected");
        // 是否交叉评分，和列表展示格式有关系
        setter.addField("crossscore");
        // 取当前选择的流程
        Object comboValue = getModel().getValue("flowcombo");
        if (comboValue == null) {
            return;
        }
        String flowId = String.valueOf(comboValue);
        // 从缓存获取流程节点的map
        String mapStr = getView().getPageCache().get(FLOW_NODE_MAP);
        JSONObject jsonObject = JSONObject.parseObject(mapStr);
        // Looked up first by the String id, then by the numeric id, because the key type after the
        // JSON round trip can be either.
        Object nodes = jsonObject.get(flowId);
        if (nodes == null) {
            nodes = jsonObject.get(Long.parseLong(flowId));
        }
        if (nodes == null) {
            return;
        }
        // The serialise-and-parse round trip turns the list elements, whatever number type JSON
        // gave them, into Long values.
        List<Long> nodeIds = JSONObject.parseArray(JSONObject.toJSONString(nodes), Long.class);
        // 从缓存获取节点定义单据的map
        String defNodeMapStr = getView().getPageCache().get(DEF_NODE_MAP);
        // The Base64 payload was written from a map keyed by Long node definition ids, which
        // matches the Long node ids used for lookup below.
        Map<Long, DynamicObject> defNodeMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(defNodeMapStr);
        if (defNodeMap == null) {
            return;
        }
        // Worked example: nodes [A, B, C] give A top, B no position and C bottom; a single node is
        // marked top only, because the first-row check comes before the last-row check.
        for (Long nodeId : nodeIds) {
            // 构造setter
            String position = null;
            if (seq == 1) {
                position = "top";
            } //开始位置
            else if (nodeIds.indexOf(nodeId) == (nodeIds.size() - 1)) {
                position = "bottom";
            }
            DynamicObject defNode = defNodeMap.get(nodeId);
            //选中与否 卡片样式
            setter.addRow(nodeId, position, seq == 1, defNode.getBoolean("crossscore"));
            seq++;
        }
    }

    /**
     * 选择第一个卡片
     */
    private void chooseFirstCard() {
        // Does nothing when the entry is empty, so a flow without nodes selects no card.
        CardEntry nodeCard = getControl("entryentity");
        DynamicObjectCollection nodeEntry = getModel().getEntryEntity("entryentity");
        if (!nodeEntry.isEmpty()) {
            nodeCard.selectCard(0);
        }
    }

    /**
     * Returns null after showing the close prompt when the parent view is gone, so callers must
     * simply return on null and must not show the prompt a second time.
     */
    private IPageCache getParentViewPageCache() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。",
                    "SetEvaluatorDynamicFormPlugin_0", "opmc-epa-formplugin"),
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default,
                    new ConfirmCallBackListener("closeView", this));
            return null;
        }
        return parentView.getPageCache();
    }

    /**
     * Handles the closeView confirm from every prompt in this page; only a Yes result closes the
     * view, and any other result leaves it open.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        final String callBackId = event.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")) {
            final MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().close();
            }
        }
    }

    /**
     * Removes the parent cache keys this page wrote or watches, so a page opened later starts
     * without a stale flow, row or change flag.
     */
    @Override
    public void pageRelease(EventObject e) {
        // 释放父页面的缓存
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            parentView.getPageCache().remove("lastSelectRow");
            parentView.getPageCache().remove("currentSelectFlow");
            //关闭页面的同时，删除变动标记
            parentView.getPageCache().remove("datachange");
        }
    }

    /**
     * Every click registered in registerListener lands here, so all three export controls trigger
     * the same export once the permission check passes.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (checkActivityPermission()) {
            exportExcel();
        }
    }

    /**
     * 校验“考核活动”的“执行过程管理”的权限
     *
     * @return 是否有“考核活动”的“执行过程管理”的权限
     */
    protected boolean checkActivityPermission() {
        // The check is made against the epa_activity entity; when it fails, an error notification
        // is shown and click skips the export.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "SetEvaluatorDynamicFormPlugin_1", "opmc-epa-formplugin"));
        }
        return isPass;
    }

    /**
     * 导出excel
     */
    private void exportExcel() {
        // The current time, formatted to the second, is appended to the file name, so exports made
        // in different seconds get different names.
        String excelName = MessageFormat.format(ResManager.loadKDString("导出列表_设置评估人_{0}",
                "SetEvaluatorDynamicFormPlugin_2", "opmc-epa-formplugin"), HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
        // 整单节点
        List<HRExportHeadObject> headDataList = getExportHead();
        // Both sheets are always built; an empty data list still produces a sheet object with its
        // header.
        List<Map<String, Object>> exportDataList = getExportData();

        // 交叉节点
        List<HRExportHeadObject> acrossExportHeadDataList = getAcrossExportHead();
        List<Map<String, Object>> acrossExportDataList = getAcrossExportData();
        String exportUrl = null;
        //整单节点sheet
        ExportSheetBO exportSheetBO = new ExportSheetBO(ResManager.loadKDString("设置评估人_整单节点", "SetEvaluatorDynamicFormPlugin_3", "opmc-epa-formplugin"), exportDataList, headDataList);
        //交叉节点sheet
        ExportSheetBO acrossExportSheetBO = new ExportSheetBO(ResManager.loadKDString("设置评估人_交叉节点", "SetEvaluatorDynamicFormPlugin_4", "opmc-epa-formplugin"), acrossExportDataList, acrossExportHeadDataList);
        // Sheet order in the workbook follows this list: the whole-bill node sheet first, then the
        // cross node sheet.
        List<ExportSheetBO> exportSheetBOs = new ArrayList<>(10);
        exportSheetBOs.add(exportSheetBO);
        exportSheetBOs.add(acrossExportSheetBO);
        // An IOException from the export helper is logged and then rethrown as a business
        // exception with the system error code.
        try {
            exportUrl = EPAExportDataHelper.getExportExcelUrl(excelName, exportSheetBOs);
        } catch (IOException e) {
            logger.error(e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
        // The download action is sent to the client only when the helper returns a non-empty URL.
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    /**
     * 整单节点表头
     *
     * @return 表头
     */
    private List<HRExportHeadObject> getExportHead() {
        // Each key here must match a key put into the row maps by getExportData; the column order
        // follows this list, not the order of the map entries.
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        headDataList.add(new HRExportHeadObject("perffilenumber", ResManager.loadKDString("绩效档案编码",
                "SetEvaluatorDynamicFormPlugin_5", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名",
                "SetEvaluatorDynamicFormPlugin_6", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号",
                "SetEvaluatorDynamicFormPlugin_7", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("adminorg.name", ResManager.loadKDString("管理部门",
                "SetEvaluatorDynamicFormPlugin_8", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("process.name", ResManager.loadKDString("流程名称",
                "SetEvaluatorDynamicFormPlugin_9", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("node.name", ResManager.loadKDString("节点名称",
                "SetEvaluatorDynamicFormPlugin_10", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("role.name", ResManager.loadKDString("角色名称",
                "SetEvaluatorDynamicFormPlugin_11", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("turnoversort", ResManager.loadKDString("流转顺序",
                "SetEvaluatorDynamicFormPlugin_12", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("handle.name", ResManager.loadKDString("评估人",
                "SetEvaluatorDynamicFormPlugin_13", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("setup", ResManager.loadKDString("手动设置",
                "SetEvaluatorDynamicFormPlugin_14", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("job.name", ResManager.loadKDString("岗位",
                "SetEvaluatorDynamicFormPlugin_15", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("belongcom.name", ResManager.loadKDString("所属公司",
                "SetEvaluatorDynamicFormPlugin_16", "opmc-epa-formplugin")));
        return headDataList;
    }

    /**
     * 整单节点导出数据
     *
     * @return 导出数据
     */
    private List<Map<String, Object>> getExportData() {
        // Rows cover the whole activity and node index from the show parameters, not only the flow
        // or card chosen in this page.
        List<Map<String, Object>> exportDataList = new ArrayList<>(10);
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        Object nodexIndex = getView().getFormShowParameter().getCustomParam("nodeindex");
        //获得整单节点的数据
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        List<EvaluatorListDataBO> formulatorRoleListData =
                ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatorListData(activityId, nodexIndex);
        // No data gives an empty list, which the caller still turns into a sheet.
        if (ObjectUtils.isEmpty(formulatorRoleListData)) {
            return exportDataList;
        }
        for (EvaluatorListDataBO dataBO : formulatorRoleListData) {
            // Keys match the header keys in getExportHead; the row maps may hold the keys in any
            // order, because the columns come from the header list.
            Map<String, Object> exportData = new HashMap<>(16);
            // 绩效档案编码
            exportData.put("perffilenumber", dataBO.getPerfFileNumber());
            // 被评估对象姓名
            exportData.put("name", dataBO.getName());
            // 被评估对象工号
            exportData.put("number", dataBO.getNumber());
            // 流程名称
            exportData.put("process.name", dataBO.getProcessName());
            // 节点名称
            exportData.put("node.name", dataBO.getNodeName());
            // 评估人姓名
            exportData.put("handle.name", dataBO.getHandle());
            // 手动设置
            exportData.put("setup", dataBO.getIsSetHandler());
            // 角色名称
            exportData.put("role.name", dataBO.getRole());
            // 流转顺序
            exportData.put("turnoversort", dataBO.getTurnoversort());
            // 岗位
            exportData.put("job.name", dataBO.getJob());
            // 管理部门
            exportData.put("adminorg.name", dataBO.getAdminorg());
            // 所属公司
            exportData.put("belongcom.name", dataBO.getBelongCom());
            exportDataList.add(exportData);
        }
        return exportDataList;
    }

    /**
     * 交叉节点表头
     *
     * @return 表头
     */
    private List<HRExportHeadObject> getAcrossExportHead() {
        // Shares most keys with getExportHead, adds indicatorname, drops role.name and
        // turnoversort, and labels handle.name with a different caption.
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        headDataList.add(new HRExportHeadObject("perffilenumber", ResManager.loadKDString("绩效档案编码",
                "SetEvaluatorDynamicFormPlugin_5", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名",
                "SetEvaluatorDynamicFormPlugin_6", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号",
                "SetEvaluatorDynamicFormPlugin_7", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("adminorg.name", ResManager.loadKDString("管理部门",
                "SetEvaluatorDynamicFormPlugin_8", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("indicatorname", ResManager.loadKDString("指标名称",
                "SetEvaluatorDynamicFormPlugin_17", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("process.name", ResManager.loadKDString("流程名称",
                "SetEvaluatorDynamicFormPlugin_9", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("node.name", ResManager.loadKDString("节点名称",
                "SetEvaluatorDynamicFormPlugin_10", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("handle.name", ResManager.loadKDString("角色评估人",
                "SetEvaluatorDynamicFormPlugin_18", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("setup", ResManager.loadKDString("手动设置",
                "SetEvaluatorDynamicFormPlugin_14", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("job.name", ResManager.loadKDString("岗位",
                "SetEvaluatorDynamicFormPlugin_15", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("belongcom.name", ResManager.loadKDString("所属公司",
                "SetEvaluatorDynamicFormPlugin_16", "opmc-epa-formplugin")));
        return headDataList;
    }

    /**
     * 交叉节点导出数据
     *
     * @return 导出数据
     */
    private List<Map<String, Object>> getAcrossExportData() {
        // Cross-scoring rows are fetched for the same activity and node index as the whole-bill
        // sheet, through a separate service call.
        List<Map<String, Object>> exportDataList = new ArrayList<>(10);
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        Object nodexIndex = getView().getFormShowParameter().getCustomParam("nodeindex");
        //获得交叉节点的数据
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        List<AcrossEvaluatorListDataBO> formulatorRoleListData =
                ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getAcrossEvaluatorListData(activityId, nodexIndex);
        // No cross-scoring data gives an empty list, and the second sheet is still added.
        if (ObjectUtils.isEmpty(formulatorRoleListData)) {
            return exportDataList;
        }
        for (AcrossEvaluatorListDataBO dataBO : formulatorRoleListData) {
            // Keys match getAcrossExportHead; values come from getters named differently from
            // those of EvaluatorListDataBO but fill the same shared columns.
            Map<String, Object> exportData = new HashMap<>(16);
            // 档案编号
            exportData.put("perffilenumber", dataBO.getFileNo());
            // 被评估对象姓名
            exportData.put("name", dataBO.getName());
            // 被评估对象工号
            exportData.put("number", dataBO.getPersonNumber());
            // 管理部门
            exportData.put("adminorg.name", dataBO.getAdminOrgName());
            // 指标名称
            exportData.put("indicatorname", dataBO.getIndName());
            // 流程名称
            exportData.put("process.name", dataBO.getFlowName());
            // 节点名称
            exportData.put("node.name", dataBO.getDefNodeName());
            // 角色评估人
            exportData.put("handle.name", dataBO.getEvalName());
            // 手动设置
            exportData.put("setup", dataBO.getIsSetHandler());
            // 岗位
            exportData.put("job.name", dataBO.getJob());
            // 所属公司
            exportData.put("belongcom.name", dataBO.getBelongCom());
            exportDataList.add(exportData);
        }
        return exportDataList;
    }
}
