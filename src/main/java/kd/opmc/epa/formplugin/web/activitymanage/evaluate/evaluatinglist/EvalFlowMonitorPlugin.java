/*
 * Drives a monitoring page for one assessment activity: the user picks one of the activity's
 * execution flows in a combo, sees that flow's nodes as cards with object counts, and clicking a
 * card opens two embedded lists, one for assessed persons and one for assessment objects.
 * beforeBindData loads the flows, marks the default one, caches each flow's ordered node ids and
 * node definitions in this page's cache, fills the combo and builds the cards. Node cards are
 * rebuilt from that cache whenever the combo changes. The selected flow and card row are kept in
 * the parent page's cache so a refresh can restore them, and pageRelease clears them.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

/**
 *
 * 执行过程管理列表
 *
 */

public final class EvalFlowMonitorPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener {

    /**
     * 执行流程下所有节点id集合
     */
    private static final String FLOW_NODE_MAP = "flowNodeMap";
    /**
     * 节点定义基础数据
     */
    private static final String DEF_NODE_MAP = "defNodeMap";
    /**
     * 被考核人标签
     */
    private static final String EVAL_PERSON_LAB = "evalpersonlab";
    /**
     * 考核对象标签
     */
    private static final String EVAL_OBJ_LAB = "evalobjlab";

    /**
     * Card row clicks go to entryRowClick and label clicks go to click, which switches the tabs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry nodeEntry = this.getView().getControl("entryentity");
        nodeEntry.addRowClickListener(this);
        addClickListeners(EVAL_PERSON_LAB, EVAL_OBJ_LAB);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the dirty flag so the values this plugin writes into the model (combo, card rows)
        // do not count as unsaved changes when the page closes.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The activity id must be passed as the "activity" custom parameter; every service query
        // here and in dealWithSetter depends on it.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
        // Keys are flow primary keys, and values are the numbers shown in brackets in the combo
        // captions.
        Map<Object, Long> flowMap = actEvalObjManageService.getEvaluatingFlowsMap(activityId);

        DynamicObject[] flows = actEvalObjManageService.queryFlowByPkValue(flowMap.keySet());
        AssessActivityApplicationService activityApplicationService = new AssessActivityApplicationService();
        DynamicObject perfWorkFlow = activityApplicationService.queryPerfWorkFlow(activityId);
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // Maps flow id to its default flag from the activity's workflow entries; if a flow id
        // repeats, the later entry's flag wins.
        Map<Long, Boolean> temMap = flowEntry.stream().collect(Collectors.toMap(itemL -> itemL.getLong("flowid"), itemB -> itemB.getBoolean("isdefaultflow"), (v1, v2) -> v2));
        Arrays.stream(flows).forEach(item->{
            if(temMap.containsKey(item.getLong("id"))){
                // Copies the default flag onto the loaded flow so buildComboItem can put the
                // default flow first; flows absent from the entries keep their own value.
                item.set("isdefault",temMap.get(item.getLong("id")));
            }
        });
        // 缓存节点与流程关联关系信息
        initFlowNodeMap(flows);
        // 构建combo item
        buildComboItem(flowMap, flows);
        // 构建节点地图
        addNodeCard();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认选中最末端的有人员的一个节点
        selectLastNode();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(key, EVAL_PERSON_LAB)) {
            // Highlights the clicked label and resets the other one, then shows the matching tab
            // so the label pair acts as a tab switch.
            this.getView().updateControlMetadata(EVAL_PERSON_LAB, getStyleMap(EVAL_PERSON_LAB, true));
            this.getView().updateControlMetadata(EVAL_OBJ_LAB, getStyleMap(EVAL_OBJ_LAB, false));
            Tab tab = this.getControl("tabap");
            tab.activeTab("evalpersontab");
        } else if (HRStringUtils.equals(key, EVAL_OBJ_LAB)) {
            this.getView().updateControlMetadata(EVAL_OBJ_LAB, getStyleMap(EVAL_OBJ_LAB, true));
            this.getView().updateControlMetadata(EVAL_PERSON_LAB, getStyleMap(EVAL_PERSON_LAB, false));
            Tab tab = this.getControl("tabap");
            tab.activeTab("evalobjtab");
        }
    }

    /**
     * @Description 设置选中标签的样式
     * @param lab 标签key
     * @param isSelect 是否选中
     */
    private Map<String, Object> getStyleMap(String lab, boolean isSelect) {
        // Builds the metadata patch for a label: "fc" is the font colour and "s"."b" holds the
        // border per side (r, l, t, b). A selected label gets a theme-colour border on all four
        // sides. An unselected person label gets a grey left border and no right border, and an
        // unselected object label gets a grey right border and no left border, so the pair shares
        // one edge.
        Map<String, Object> personStyleMap = new HashMap<>();
        personStyleMap.put("fc", isSelect ? "themeColor" : "");
        Map<String, Object> personStyle = new HashMap<>();
        Map<String, Object> personBorder = new HashMap<>();
        personBorder.put("r", isSelect ? "1px_solid_themeColor" : (lab.equals(EVAL_PERSON_LAB) ? "" : "1px_solid_#D9D9D9"));
        personBorder.put("l", isSelect ? "1px_solid_themeColor" : (lab.equals(EVAL_PERSON_LAB) ? "1px_solid_#D9D9D9" : ""));
        personBorder.put("t", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personBorder.put("b", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personStyle.put("b", personBorder);
        personStyleMap.put("s", personStyle);
        return personStyleMap;
    }

    /**
     * @Description 默认选中最末端的有人员的一个节点
     */
    private void selectLastNode() {
        // Picks the highest row whose objnum is above zero. For objnum values 3, 0, 2, 0 the loop
        // ends with row 2. If every count is zero it stays on row 0, and an empty entry selects
        // nothing.
        DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");
        if (nodeEntry.size() > 0) {
            int lastNodeRow = 0;
            for (int i = 0; i < nodeEntry.size(); i++) {
                int objNum = nodeEntry.get(i).getInt("objnum");
                lastNodeRow = objNum > 0 ? i : lastNodeRow;
            }
            CardEntry card = this.getControl("entryentity");
            card.selectCard(lastNodeRow);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (HRStringUtils.equals(name, "flowcombo")) {
            // Combo values are flow primary keys as strings, as set in buildComboItem.
            String flowId = (String) this.getModel().getValue("flowcombo");
            IPageCache parentViewPageCache = getParentViewPageCache();
            // getParentViewPageCache has already shown the close prompt when it returns null.
            if(null == parentViewPageCache){return;}
            parentViewPageCache.put("currentSelectFlow", flowId);
            // The old card row belongs to the previous flow, so it is dropped before the cards are
            // rebuilt for the new flow.
            parentViewPageCache.remove("lastSelectRow");
            this.addNodeCard();
            selectLastNode();
        }

    }

    /**
     * Builds two lookups from the loaded flows. The first maps flow id to that flow's node ids in
     * process order. The second maps node id to its node definition row and is shared across all
     * flows. A duplicate flow id keeps the later list.
     */
    private void initFlowNodeMap(DynamicObject[] flows) {
        Map<Object, DynamicObject> nodeDefMap = new HashMap<>(16);
        Map<Long, List<Long>> flowNodeMap = Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"),
                flow -> {
                    // The node list comes from the process referenced by the flow's first entry
                    // row, so one service query is made per flow.
                    Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
                    ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
                    DynamicObject flowProc = actEvalObjManageService.queryFlowProcPkValue(flowProcId);
                    return flowProc.getDynamicObjectCollection("nodeentry").stream().map(dy -> {
                        nodeDefMap.put(dy.getLong("id"), dy);
                        return dy.getLong("id");
                    }).collect(Collectors.toList());
                }, (v1, v2) -> v2));
        // Stored as JSON, so the Long flow ids become string keys; dealWithSetter therefore looks
        // them up with the combo's string value.
        this.getView().getPageCache().put(FLOW_NODE_MAP, SerializationUtils.toJsonString(flowNodeMap));
        this.getView().getPageCache().put(DEF_NODE_MAP, SerializationUtils.serializeToBase64(nodeDefMap));
    }

    private void buildComboItem(Map<Object, Long> flowMap, DynamicObject[] flows) {
        // At most one flow flagged as default goes first in the combo, and the non-default flows
        // follow in query order.
        DynamicObject defaultFlow = Arrays.stream(flows).filter(dy -> {
            return dy.getBoolean("isdefault");
        }).findFirst().orElse(null);
        List<ComboItem> combos = new ArrayList<>(10);
        if (defaultFlow != null) {
            String name = defaultFlow.getString("name");
            Long count = flowMap.get(defaultFlow.getPkValue());
            // Caption is the flow name with the flowMap value in full-width brackets, e.g. name
            // "A" with 5 gives "A（5）".
            String value = name + "（" + count + "）";
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(defaultFlow.getPkValue()));
            item.setCaption(new LocaleString(value));
            item.setValue(String.valueOf(defaultFlow.getPkValue()));
            combos.add(item);
        }
        Arrays.stream(flows).filter(dy -> {
            return !dy.getBoolean("isdefault");
        }).forEach(dy -> {
            String name = dy.getString("name");
            Long count = flowMap.get(dy.getPkValue());
            String value = name + "（" + count + "）";
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(dy.getPkValue()));
            item.setCaption(new LocaleString(value));
            item.setValue(String.valueOf(dy.getPkValue()));
            combos.add(item);
        });
        ComboEdit comboEdit = this.getControl("flowcombo");
        comboEdit.setComboItems(combos);
        if(!ObjectUtils.isEmpty(combos)) {
            // Selects the first item, which is the default flow when one exists. With no items the
            // user is asked to close the page; confirmCallBack closes it on Yes.
            this.getModel().setValue("flowcombo", combos.get(0).getId());
        }else {
            // 未获取到执行流程提示信息
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。",
                            "EvalFlowMonitorPlugin_0", "opmc-epa-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("closeView", this));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRStringUtils.equals(args.getOperateKey(), "refresh")) {
            // 刷新重置combo和选中节点
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            if (parentViewPageCache == null) {return;}
            // Both cached values are read before the combo is changed, and the row is then
            // reapplied to the rebuilt cards.
            String selectFlow = parentViewPageCache.get("currentSelectFlow");
            String selectRow = parentViewPageCache.get("lastSelectRow");
            if (!ObjectUtils.isEmpty(selectFlow)) {
                this.getModel().setValue("flowcombo", selectFlow);
            }
            if (ObjectUtils.isEmpty(selectRow)) {
                return;
            }
            CardEntry card = this.getControl("entryentity");
            // The stored row is removed once reapplied, so a later refresh does not reselect it.
            card.selectCard(Integer.parseInt(selectRow));
            parentViewPageCache.remove("lastSelectRow");
        }
    }

    /**
     * Returns the parent page's cache, which holds currentSelectFlow and lastSelectRow. When there
     * is no parent it shows the close prompt and returns null, and every caller returns early in
     * that case.
     */
    private IPageCache getParentViewPageCache() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            // 未获取到父页面提示信息
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。",
                            "EvalFlowMonitorPlugin_0", "opmc-epa-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("closeView", this));
            return null;
        }
        return parentView.getPageCache();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            // Shared by every "closeView" prompt in this class; the page closes only when the
            // result is Yes.
            if (MessageBoxResult.Yes == result) {
                this.getView().close();
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof CardEntry && HRStringUtils.equals("entryentity", ((CardEntry) source).getKey())) {
            int row = evt.getRow();
            DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            // An empty card entry or a missing parent cache leaves the lists untouched.
            if (parentViewPageCache == null || ObjectUtils.isEmpty(nodeEntry)) {return;}
            String lastSelectRowStr = parentViewPageCache.get("lastSelectRow");
            if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                // Clicking the row that is already shown does nothing, which avoids reloading both
                // embedded lists.
                if (lastSelectRow == row) {return;}
            }
            for (int i = 0; i < nodeEntry.size(); i++) {
                // Sets isselected to true only on the clicked row and false on all others.
                this.getView().getModel().setValue("isselected", row == i, i);
            }
            this.getView().getModel().setValue("isselected", true, row);

            parentViewPageCache.put("lastSelectRow", String.valueOf(row));
            // The flownode value of the row is the node id written by dealWithSetter, loaded as a
            // reference to the node definition.
            showRightList(nodeEntry.get(row).getDynamicObject("flownode"));
        }

    }

    private void showRightList(DynamicObject nodeDy) {
        boolean isCrossScore = nodeDy.getBoolean("crossscore");
        // Nodes with cross scoring use the cross-scoring list forms in both containers, and other
        // nodes use the ordinary person and object lists.
        showPersonList(nodeDy, isCrossScore?"epa_rutaskindlist":"epa_evalpersonlist", "evalpersonap");
        showPersonList(nodeDy, isCrossScore?"epa_crossevalobjlist":"epa_evaluatingobjlist", "evalobjap");
    }

    private void showPersonList(DynamicObject nodeDy, String formId, String container) {
        // Parses the combo's string value back to the flow id; this requires a flow to be
        // selected.
        Long evalFlowId = Long.parseLong((String) this.getModel().getValue("flowcombo"));
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.setCaption(nodeDy.getString("nodename"));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(container);
        // The embedded list receives the node, its sequence, the activity, the opening page's
        // objectscope and the current flow as custom parameters, and is shown inside the given
        // container.
        parameter.setCustomParam("nodeId", nodeDy.getPkValue());
        parameter.setCustomParam("nodeseq", nodeDy.getInt("entryseq"));
        parameter.setCustomParam("activity", activityId);
        parameter.setCustomParam("objectscope", this.getView().getFormShowParameter().getCustomParam("objectscope"));
        parameter.setCustomParam("evalflow", evalFlowId);
        this.getView().showForm(parameter);

    }

    @Override
    public void pageRelease(EventObject e) {
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            // 清除缓存数据
            parentView.getPageCache().remove("lastSelectRow");
            parentView.getPageCache().remove("currentSelectFlow");
        }
    }

    private void addNodeCard() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Batch row creation between beginInit and endInit; the old rows are deleted first so the
        // entry holds only the current flow's nodes, and updateView pushes the new cards to the
        // client.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        dealWithSetter(setter);
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private void dealWithSetter(TableValueSetter setter) {
        // Field order here must match the value order in each addRow call below.
        int seq = 1;
        setter.addField("nodeseq");
        setter.addField("flownode");
        setter.addField("isselected");
        setter.addField("nodeposition");
        setter.addField("manualop");
        setter.addField("crossscore");
        setter.addField("objnum");
        String flowId = (String) this.getModel().getValue("flowcombo");
        String flowNodeMapStr = this.getView().getPageCache().get(FLOW_NODE_MAP);
        Map<String, List<Long>> flowNodeMap = SerializationUtils.fromJsonString(flowNodeMapStr, Map.class);
        List<Long> nodeIds = flowNodeMap.get(flowId);
        String defNodeMapStr = this.getView().getPageCache().get(DEF_NODE_MAP);
        Map<Long, DynamicObject> defNodeMap = SerializationUtils.deSerializeFromBase64(defNodeMapStr);
        // Missing cache entries or an unknown flow id prompt the user to close the page and leave
        // the entry empty.
        if(nodeIds == null || defNodeMap == null){
            // 未获取到执行流程提示信息
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。",
                            "EvalFlowMonitorPlugin_0", "opmc-epa-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("closeView", this));
            return;
        }
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
        Map<Long, List<DynamicObject>> objGroupByNodeMap = actEvalObjManageService.queryEvaObjByFlow(Long.parseLong(flowId), activityId);
        for (Long nodeId : nodeIds) {
            String position = null;
            // The first node is "top" and the last is "bottom", and the rest get null. With three
            // nodes the result is top, null, bottom; a single node is only "top" because the seq
            // check runs first.
            if (seq == 1) {
                position = "top";
            } else if (nodeIds.indexOf(nodeId) == nodeIds.size() - 1) {
                position = "bottom";
            }
            // Object count for the card: the size of that node's group in the service result, or 0
            // when the node has no group.
            int objNum = objGroupByNodeMap.get(nodeId) == null?0:objGroupByNodeMap.get(nodeId).size();
            DynamicObject defNode = defNodeMap.get(nodeId);
            // Only the first row starts with isselected set to true; the manualop and crossscore
            // flags come from the cached node definition.
            setter.addRow(new Object[]{seq, nodeId, seq == 1, position, defNode.getBoolean("manualop"),
                    defNode.getBoolean("crossscore"), objNum});
            seq++;
        }
    }
}
