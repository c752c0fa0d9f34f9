/*
 * Runs the node-configuration sub-form shown inside a parent flow-definition form. It loads one
 * flow node from the show parameters, opens one embedded role-configuration form per role, and
 * keeps the node as JSON in the FLOW_NODE field. Each edit re-reads the node with getFlowNode,
 * changes it, writes the JSON back and pushes it to the parent through sendNodeDataToParentPage,
 * which sets the parent's INDEX_FLOW_NODE field. Role forms report changes through the
 * INDEX_NODE_ROLE field, and their page IDs are kept as a bracketed, comma-separated list under
 * ROLE_PAGE_IDS in the page cache. Page-cache flags set to "1" stop validation and change-marking
 * while the code itself writes values. Switching the node type resets the node and its first role
 * and deletes the other roles, asking for confirmation first if the node has changed.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.FlowNodeConfigConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.formplugin.web.utils.ChangeNodeNameUtils;
import kd.opmc.pbs.business.external.hrpi.impl.OPMCEmployeeServiceImpl;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.FlowUserBo;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.constants.RoleTypeConstants;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 流程节点配置插件
 */
public final class FlowNodeConfigPlugin extends HRDataBaseEdit implements FlowNodeConfigConstants,
        AfterF7SelectListener, BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(FlowNodeConfigPlugin.class);

    /**
     * Model field holding the whole FlowNodeItemBo as JSON. It is the single working copy: every
     * handler parses it, changes it and writes it back.
     */
    private static final String FLOW_NODE = "flownode";
    private static final String NODE_NAME = "nodename";
    private static final String NODE_TYPE = "nodetype";
    private static final String NODE_WEIGHT = "nodeweight";
    /**
     * Custom-parameter key for the workflow type. The code compares it with "1", "2" and "3",
     * which pick the indicator, evaluate and interview node-type sets respectively in
     * getQFilterForEvaNodeType.
     */
    private static final String FLOW_TYPE = "flowType";
    private static final String FLOW_INDICATOR = "1";
    private static final String APPROVER = "approver";
    private static final String SUBSTITUTE = "substitute";
    private static final String DESIGNEE2 = "designee2";
    private static final String DESIGNEE = "designee";
    private static final String CROSSCORE = "crossscore";
    private static final String SUPPORTTOTALSCORE = "supporttotalscore";
    private static final String ISCOPY = "iscopy";
    private static final String COPYPERSON = "copyperson";
    private static final String COPYAPPOINTPERSON = "copyappointperson";
    private static final String MANUALOP = "manualop";
    /**
     * Both this key and SAMEJUMP are read into the same node flag, setSameAuditJump. Which of the
     * two is visible depends on the flow type and node type.
     */
    private static final String SAVEAUDITJUMP = "sameauditjump";
    private static final String SAMEJUMP = "samejump";
    /**
     * Upper bound on roles per node. It is checked before a new role is appended in click.
     */
    private static final Integer MAX_ROLE_COUNT = 10;
    private static final String ADJUSETSCORELOWERLIMIT = "adjusetscorelowerlimit";
    private static final String ADJUSTSCOREUPLIMIT = "adjustscoreuplimit";
    /**
     * Field this form sets through sendNodeDataToRolePage. It holds JSON with "flag", the page ID
     * and the role JSON, and an empty role means the role was deleted. propertyChanged handles it
     * separately from all other fields.
     */
    private static final String INDEX_NODE_ROLE = "indexnoderole";
    /**
     * Field on the parent form that receives this node's JSON, together with the flow and node
     * sequences and the sender's page ID.
     */
    private static final String INDEX_FLOW_NODE = "indexflownode";
    /**
     * Used both as a page-cache key and as a JSON key. It holds the page ID that
     * sendNodeDataToParentPage reports to the parent.
     */
    private static final String PAGE_ID = "pageId";
    //角色节点页面ID集合
    private static final String ROLE_PAGE_IDS = "rolePageIds";

    /**
     * Custom parameter carrying the existing node names. fillInNodeName passes it to
     * ChangeNodeNameUtils when it picks a preset name.
     */
    private static final String NODE_NAMES = "nodeNames";
    private static final String NODE_ROLE = "noderole";
    private static final String COPYAPPOINTADMINORG = "copyappointadminorg";
    private static final String COPYAPPOINTPOS = "copyappointpos";
    /**
     * Model key of the multi-select position field for the substitute handler. It is capped at 10
     * entries in propertyChanged.
     */
    private static final String SUBSTITUEAPPOINTPOS = "appointpos";
    private static final String SUBSTITUEAPPOINTADMINORG = "adminorg";
    /**
     * Page-cache flag. confirmCallBack sets it to "1" before it restores the old node type, so the
     * propertyChanged that follows only records the restored type and does not start another
     * switch.
     */
    private static final String NODETYPECANCELFLAG = "nodeTypeCancelFlag";


    /**
     * Registers the click keys handled in click. It also registers this plugin on the F7 fields:
     * "handlers" gets an after-select listener as well, because that is where chosen employees are
     * checked against user accounts.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("addrole");
        this.addClickListeners("addplus");
        this.addClickListeners("openall");
        this.addClickListeners("closeall");

        BasedataEdit nodetypeEdit = this.getView().getControl("nodetype");
        nodetypeEdit.addBeforeF7SelectListener(this);
        BasedataEdit substituteEdit = this.getView().getControl(SUBSTITUTE);
        substituteEdit.addBeforeF7SelectListener(this);
        BasedataEdit designee2 = this.getView().getControl(DESIGNEE2);
        designee2.addBeforeF7SelectListener(this);
        BasedataEdit handlers = this.getView().getControl("handlers");
        handlers.addBeforeF7SelectListener(this);
        handlers.addAfterF7SelectListener(this);
        BasedataEdit copypersonEdit = this.getView().getControl(COPYPERSON);
        copypersonEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Fills the form from the FLOW_NODE custom parameter before binding. It shows or hides panels
     * by node type, copies scalar settings into fields, and opens one role card per role. Finally
     * it writes the node back as JSON with any newly generated role flags.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // The FLOW_NODE custom parameter must be present; its string form is parsed as the node.
        FlowNodeItemBo flowNode = JSONObject.parseObject(parameter.getCustomParam(FLOW_NODE).toString(), FlowNodeItemBo.class);
        String flowType  = (String) parameter.getCustomParam(FLOW_TYPE);
        //第一次进入显示节点配置面板
        if (null != flowNode.getNodeType() && !flowNode.getNodeType().equals(0L)) {
            getView().setVisible(true, "flexpanelap51", "adjustflex", "nodeweightflex",
                    "flexpanelap71", "flexpanelap2", "flexpanelap20", "otherap");
        } else {
            getView().setVisible(false, "flexpanelap51", "adjustflex", "nodeweightflex",
                    "flexpanelap71", "flexpanelap2", "flexpanelap20", "otherap");
        }
        //隐藏【展开/收起】
        getView().setVisible(false, "openorcloseap");
        //流程序号
        getView().getPageCache().put("flowSeq", parameter.getCustomParam("flowSeq").toString());
        //节点序号
        getView().getPageCache().put("nodeSeq", parameter.getCustomParam("nodeSeq").toString());

        getModel().setValue(NODE_NAME, flowNode.getNodeNameMultiLang());
        getModel().setValue(NODE_WEIGHT, flowNode.getNodeWeight());
        getModel().setValue(NODE_TYPE, flowNode.getNodeType());
        getModel().setValue(SUBSTITUTE, flowNode.getHandlerType());
        //处理人
        if (RoleTypeConstants.APPOINT_DEPHEADER.equals(flowNode.getHandlerType())) {
            //机构负责人指定机构
            this.getModel().setValue(SUBSTITUEAPPOINTADMINORG, flowNode.getAppointment());
        } else if (RoleTypeConstants.APPOINTOR.equals(flowNode.getHandlerType())) {
            //指定人员
            List<Long> multiUserOrPost = flowNode.getMultiUserOrPost();
            // When the list is empty, the single appointment id is added to it, so a node holding
            // only one appointment still fills the multi-select.
            if (multiUserOrPost.isEmpty()) {
                long appointment = flowNode.getAppointment();
                multiUserOrPost.add(appointment);
            }
            getModel().setValue(DESIGNEE2, flowNode.getMultiUserOrPost().toArray());
            if (CollectionUtils.isNotEmpty(flowNode.getUserBoList())) {
                // The handlers field is filled with the depemp ids of the stored user list.
                // afterF7Select keeps those ids as the employee ids, while userId holds the mapped
                // account id.
                getModel().setValue("handlers", flowNode.getUserBoList().stream().map(FlowUserBo::getDepempId).toArray());
            }
        } else if (RoleTypeConstants.APPOINT_POSITION.equals(flowNode.getHandlerType())) {
            //指定岗位
            List<Long> multiUserOrPost = flowNode.getMultiUserOrPost();
            if (multiUserOrPost.isEmpty()) {
                long appointment = flowNode.getAppointment();
                multiUserOrPost.add(appointment);
            }
            getModel().setValue(SUBSTITUEAPPOINTPOS, flowNode.getMultiUserOrPost().toArray());
        }

        //计算调整节点、审核节点和面谈审核不能添加角色
        if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(flowNode.getNodeType()) || NodeTypeConstants.EVALUATE_AUDIT.equals(flowNode.getNodeType())
                || NodeTypeConstants.INTERVIEW_AUDIT.equals(flowNode.getNodeType())) {
            this.getView().setVisible(false, "addroleap");
            this.getView().setVisible(false, "openorcloseap");
        }
        List<NodeRoleBo> nodeRoleList = flowNode.getNodeRoleList();

        // Each role gets a random six-character flag if it has none. Later lookups match roles by
        // flag: removeIf on delete, and indexOf plus set on change.
        for (NodeRoleBo nodeRole : nodeRoleList) {
            //每个角色一个标识
            if (HRStringUtils.isEmpty(nodeRole.getFlag())) {
                nodeRole.setFlag(RandomStringUtils.randomAlphanumeric(6));
            }
            // Opens the role cards in list order. Each call appends the new role page ID to
            // ROLE_PAGE_IDS.
            buildShowAp(nodeRole, status);
        }
        // The collapse-all control is only offered when there is more than one role. The initial
        // state is "expanded", so openall is hidden.
        if (nodeRoleList.size() > 1) {
            getView().setVisible(true, "closeall", "openorcloseap");
            getView().setVisible(false, "openall");
        }
        // Saves the node back so that the flags generated above are present when later handlers
        // parse FLOW_NODE.
        this.getModel().setValue(FLOW_NODE, JSONObject.toJSONString(flowNode));
        // Cross-score is stored in the model as the string "1" or "0". Manual operation uses "2"
        // for true and "1" for false.
        this.getModel().setValue(CROSSCORE, flowNode.isCrossScore()?"1":"0");
        this.getModel().setValue(SUPPORTTOTALSCORE, flowNode.isSupportTotalScore());
        this.getModel().setValue(ISCOPY, flowNode.isCopy());
        this.getModel().setValue(COPYPERSON, flowNode.getCopyPerson());
        //抄送指定人指定时的处理
        if (RoleTypeConstants.APPOINT_DEPHEADER.equals(flowNode.getCopyPerson())) {
            //copyAppointPerson  对应copyappointadminorg
            this.getModel().setValue(COPYAPPOINTADMINORG, flowNode.getCopyAppointPerson());
        } else if (RoleTypeConstants.APPOINTOR.equals(flowNode.getCopyPerson())) {
            //copyAppointPerson  对应 copyappointperson
            this.getModel().setValue(COPYAPPOINTPERSON, flowNode.getCopyAppointPerson());
        } else if (RoleTypeConstants.APPOINT_POSITION.equals(flowNode.getCopyPerson())) {
            //copyAppointPerson 对应 copyappointpos
            this.getModel().setValue(COPYAPPOINTPOS, flowNode.getCopyAppointPerson());
        }
        this.getModel().setValue(MANUALOP, flowNode.isManualOp() ? "2" : "1");
        this.getModel().setValue(SAVEAUDITJUMP, flowNode.isSameAuditJump());
        this.getModel().setValue(SAMEJUMP, flowNode.isSameAuditJump());
        // Cross-score excludes total-score support, manual operation and same-jump. This is the
        // same exclusion the CROSSCORE branch of propertyChanged applies on edit.
        if (flowNode.isCrossScore()) {
            this.getModel().setValue(SUPPORTTOTALSCORE, false);
            this.getView().setEnable(false, SUPPORTTOTALSCORE);
            getView().setEnable(false, MANUALOP, SAMEJUMP);
        } else {
            this.getView().setEnable(true, SUPPORTTOTALSCORE);
            getView().setEnable(true, MANUALOP, SAMEJUMP);
        }
        // An "ISSETNULL" marker in the parent cache, keyed by node sequence, separates a real zero
        // from a cleared limit. Example: a limit of -2 is always shown. A limit of 0 is shown only
        // without the marker. With the marker "1", the field is cleared instead. With a null limit
        // and no marker, the field is left alone.
        String isSetLowerlimitNull = getView().getParentView().getPageCache().get("ISSETNULL" + ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
        //Null与0在不同场景不同含义
        if (null != flowNode.getAdjustScoreLowerLimit()
                && (flowNode.getAdjustScoreLowerLimit().compareTo(new BigDecimal(0)) != 0
                || (flowNode.getAdjustScoreLowerLimit().compareTo(new BigDecimal(0)) == 0 && null == isSetLowerlimitNull))) {
            getModel().setValue(ADJUSETSCORELOWERLIMIT, flowNode.getAdjustScoreLowerLimit());
        } else if (null != isSetLowerlimitNull && "1".equals(isSetLowerlimitNull)) {
            getModel().setValue(ADJUSETSCORELOWERLIMIT, null);
        }

        // Same rule as the lower limit, using the upper-limit marker key.
        String isSetUplimitNull = getView().getParentView().getPageCache().get("ISSETNULL" + ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
        if (null != flowNode.getAdjustScoreUpLimit()
                && (flowNode.getAdjustScoreUpLimit().compareTo(new BigDecimal(0)) != 0
                || (flowNode.getAdjustScoreUpLimit().compareTo(new BigDecimal(0)) == 0 && null == isSetUplimitNull))) {
            getModel().setValue(ADJUSTSCOREUPLIMIT, flowNode.getAdjustScoreUpLimit());
        } else if (null != isSetUplimitNull && "1".equals(isSetUplimitNull)) {
            getModel().setValue(ADJUSTSCOREUPLIMIT, null);
        }
        //显示收起按钮
        getView().setVisible(true, "nodeclose");
        //隐藏流程配置
        getView().getParentView().setVisible(false, "flexpanelap1");
        //发送菜单联动
        getView().sendFormAction(getView().getParentView());
        // Hides both jump fields and the handlers field first. The branches below reveal only what
        // the current flow type and node type allow.
        this.getView().setVisible(false, "sameauditjump");
        this.getView().setVisible(false, "samejump");
        this.getView().setVisible(false, "handlers");
        // Flow types "1" and "3" show the "first submitter wins" hint. Audit node types replace it
        // with the outflow-rule hint, and only INDICATOR_AUDIT shows the same-audit jump.
        if (HRStringUtils.equals(flowType, "1") || HRStringUtils.equals(flowType, "3")) {
            Label label = this.getView().getControl("labelap6");
            label.setText(ResManager.loadKDString("当一个角色下有多个处理人时，以第一个提交的为准。", "FlowNodeConfigPlugin_0",
                    "opmc-epa-formplugin", new Object[0]));

            if (NodeTypeConstants.INDICATOR_AUDIT.equals(flowNode.getNodeType())
                    || NodeTypeConstants.INTERVIEW_AUDIT.equals(flowNode.getNodeType())) {
                label.setText(ResManager.loadKDString("流出规则与被替代角色的流出规则保持一致。", "FlowNodeConfigPlugin_1",
                        "opmc-epa-formplugin", new Object[0]));
            }
            //指标审核节点支持相同跳转
            if (NodeTypeConstants.INDICATOR_AUDIT.equals(flowNode.getNodeType())) {
                this.getView().setVisible(true, "sameauditjump");
            }
        } else {
            // For any other flow type, only EVALUATE_SCORE and BATCH_EVALUSUMSCORE get the
            // same-jump field and the outflow-rule hint.
            if (NodeTypeConstants.EVALUATE_SCORE.equals(flowNode.getNodeType()) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(flowNode.getNodeType())) {
                this.getView().setVisible(true, "samejump");
            }

            if (NodeTypeConstants.EVALUATE_SCORE.equals(flowNode.getNodeType()) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(flowNode.getNodeType())) {
                Label label = this.getView().getControl("labelap6");
                label.setText(ResManager.loadKDString("流出规则与被替代角色的流出规则保持一致。", "FlowNodeConfigPlugin_1",
                        "opmc-epa-formplugin", new Object[0]));
            }
        }
        changeWidthByWork(flowType, flowNode.getNodeType());

        //控制删除图标所有对象显示
        switchDeleteIconDisplay();
    }

    /**
     * Sets the node-name field's width through control metadata: "w" is the width and "minwidth" a
     * 214px floor. For flow type "2", EVALUATE_SCORE and BATCH_ADJUSTSUMSCORE get 34%,
     * BATCH_EVALUSUMSCORE 45%, and other types 49%. Every other flow type gets 49% and a nested
     * "s"/"m"/"r" style with a zero right margin.
     */
    private void changeWidthByWork(String flowType, Long nodeType) {
        Map<String,Object> map = new HashMap<>(16);
        String width = "49%";
        if (flowType.equals("2")) {
            if (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType)) {
                width = "34%";
            } else if (NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeType)) {
                width = "45%";
            } else if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)) {
                width = "34%";
            }
        } else {
            Map<String,Object> s = new HashMap<>(16);
            Map<String,Object> m = new HashMap<>(16);
            m.put("r","0px");
            s.put("m",m);
            map.put("s",s);

        }
        map.put("w", new LocaleString(width));
        map.put("minwidth",new LocaleString("214px"));
        this.getView().updateControlMetadata(NODE_NAME, map);
    }

    /**
     * After binding, view status locks the main fields. Tips are loaded, the copy-person field
     * follows the copy checkbox, and flow types "1" and "3" hide the weight, cross-score, role and
     * copy controls; type "3" also hides manual operation.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (OperationStatus.VIEW.equals(parameter.getStatus())) {
            this.getView().setEnable(false, NODE_NAME, NODE_WEIGHT, NODE_TYPE, APPROVER, DESIGNEE, SUBSTITUTE, DESIGNEE2);
            this.getView().setVisible(false, "addroleap");
        }
        initTips();

        Boolean iscopy = (Boolean) this.getModel().getValue(ISCOPY);
        if (!iscopy) {
            getView().setVisible(false, COPYPERSON);
        } else {
            getView().setVisible(true, COPYPERSON);
        }
        String workflowType = (String) this.getView().getFormShowParameter().getCustomParam(FLOW_TYPE);
        if ("1".equals(workflowType) || "3".equals(workflowType)) {
            this.getView().setVisible(false, "nodeweightflex", "crossscoreap", "addroleap", "openorcloseap", "supporttotalscore",
                    "flexpanelap21", "iscopy", "copyperson", COPYAPPOINTPERSON, COPYAPPOINTPOS, COPYAPPOINTADMINORG);
        }
        if (HRStringUtils.equals(workflowType, "3")) {
            this.getView().setVisible(false, "manualopflex");
        }

    }

    /**
     * 初始化所有的提示信息
     */
    protected void initTips() {
        // Only the first string of each tip set is shown, taken from the set's iteration order,
        // and empty sets are skipped. Each key is treated as a control key and gets a text tip
        // through updateControlMetadata.
        Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId("epa_nodeconfig");
        tipsMap.forEach((key, value) -> {
            if (0 == value.size()) {
                return;
            }
            Map<String, Object> textProps = new HashMap<>(16);
            Tips textTips = new Tips();
            textTips.setType("text");
            textTips.setContent(new LocaleString(value.toArray(new String[0])[0]));
            textProps.put("tips", textTips);
            this.getView().updateControlMetadata(key, textProps);
        });
    }

    /**
     * Adds a new flex card with a generated key under "coreinfoap" and opens the role form inside
     * it. The card key is used as the target key of the embedded form.
     */
    private void buildShowAp(NodeRoleBo nodeRole, OperationStatus status) {
        Container contentAp = this.getControl("coreinfoap");
        List<Map<String, Object>> controls = new ArrayList<>();
        //构造card卡片
        FlexPanelAp cardAp = new HRFlexPanelAp.Builder("coreinfoap" + DBServiceHelper.genStringId())
                .build();
        Map<String, Object> control = cardAp.createControl();
        controls.add(control);
        //显示弹出表单
        showFlexPanelAp(cardAp, nodeRole, status);
        contentAp.addControls(controls);
    }

    /**
     * Opens the "epa_noderoleconfig" form inside the card. It passes the role, its flag, the flow
     * type, the current node weight and the flow id as custom parameters.
     */
    private void showFlexPanelAp(FlexPanelAp cardAp, NodeRoleBo nodeRole, OperationStatus status) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_noderoleconfig");
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(cardAp.getKey());
        showParameter.setCustomParam("flag", nodeRole.getFlag());
        showParameter.setCustomParam(NODE_ROLE, nodeRole);
        //角色配置页ID集合
        String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
        ArrayList<String> list = new ArrayList<>(5);
        if (HRStringUtils.isNotEmpty(rolePageIds)) {
            list = Lists.newArrayList(StringUtils.strip(rolePageIds.replace(" ", "")).split(","));
        }
        // The new page ID is added only once, then the list is cached again in the same bracketed
        // format.
        if (!list.contains(showParameter.getPageId())) {
            list.add(showParameter.getPageId());
            this.getView().getPageCache().put(ROLE_PAGE_IDS, list.toString());
        }
        //工作流程类型
        showParameter.setCustomParam(FLOW_TYPE, this.getView().getFormShowParameter().getCustomParam(FLOW_TYPE));
        //节点配置界面节点权重
        showParameter.setCustomParam("nodeWeight", this.getModel().getValue("nodeweight"));
        showParameter.setCustomParam("flowId", this.getView().getFormShowParameter().getCustomParam("flowId"));

        // Skips the permission check when the embedded role form is opened.
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Handles adding a role and expanding or collapsing all role panels.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case "addrole":
            case "addplus":
                //【新增角色】节点
                FlowNodeItemBo flowNode = getFlowNode();
                List<NodeRoleBo> nodeRoleList = flowNode.getNodeRoleList();
                //不超过10个
                if (MAX_ROLE_COUNT <= nodeRoleList.size()) {
                    String msg = ResManager.loadKDString("单个节点可配置“角色”的数量上限：10。", "FlowNodeConfigPlugin_10",
                            "opmc-epa-formplugin", new Object[0]);
                    this.getView().showErrorNotification(msg);
                    return;
                }

                // The new role is created with the next 1-based sequence (size + 1) and the
                // EVALUATE_SCORE type. Its role type is 0 and its name is empty.
                NodeRoleBo nodeRoleBo = new NodeRoleBo().initNodeRole(0, nodeRoleList.size() + 1, NodeTypeConstants.EVALUATE_SCORE);
                nodeRoleBo.setRoleType(0L);
                //新增角色时，角色名称默认空
                nodeRoleBo.setRoleNameMultiLang(null);
                nodeRoleList.add(nodeRoleBo);
                buildShowAp(nodeRoleBo, OperationStatus.ADDNEW);
                // The role is appended to the parsed node and saved. PAGE_ID is set to this page
                // so the parent can tell which node panel sent the update.
                this.getModel().setValue(FLOW_NODE, JSONObject.toJSONString(flowNode));
                this.getView().getPageCache().put(PAGE_ID, this.getView().getPageId());
                sendNodeDataToParentPage(JSONObject.toJSONString(flowNode));
                // Having just added a role, there are now at least two, so collapse-all is offered
                // and the delete icons are refreshed.
                this.getView().setVisible(true, "closeall", "openorcloseap");
                this.getView().setVisible(false, "openall");
                switchDeleteIconDisplay();
                break;
            //展开
            case "openall":
                this.getView().setVisible(true, "closeall", "openorcloseap");
                this.getView().setVisible(false, "openall");
                switchAllRolePanelDisplay("roleopen");
                break;
            //收起
            case "closeall":
                this.getView().setVisible(true, "openall", "openorcloseap");
                this.getView().setVisible(false, "closeall");
                switchAllRolePanelDisplay("roleclose");
                break;
            default:
        }
    }

    /**
     * Shows the delete icon on each role form only when more than one role page is listed, so the
     * last remaining role cannot be deleted from its form.
     */
    private void switchDeleteIconDisplay() {
        ArrayList<String> rolePageIdList = getRolePageIdList();
        for (String rolePageId : rolePageIdList) {
            //根据页面ID获取角色页面
            IFormView view = this.getView().getView(rolePageId);
            view.setVisible(rolePageIdList.size() > 1, "deleteicon");
            getView().sendFormAction(view);
        }
    }

    /**
     * Parses ROLE_PAGE_IDS from its bracketed List.toString() form back into a list of page IDs.
     */
    private ArrayList<String> getRolePageIdList() {
        String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
        return Lists.newArrayList(StringUtils.strip(rolePageIds.replace(" ", "")).split(","));
    }

    /**
     * Runs the given operation ("roleopen" or "roleclose") on every role form that still exists.
     * Page IDs whose view is gone are skipped.
     */
    private void switchAllRolePanelDisplay(String click) {
        ArrayList<String> rolePageIdList = getRolePageIdList();
        for (String rolePageId : rolePageIdList) {
            //根据页面ID获取角色页面
            IFormView view = this.getView().getView(rolePageId);
            if (null != view) {
                view.invokeOperation(click);
                getView().sendFormAction(view);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 角色节点发生改变
     *
     * @param currPageId
     * @param currNodeRole
     * @param nodeRoleList
     */
    private void changeRoleConfig(String currPageId, NodeRoleBo currNodeRole, List<NodeRoleBo> nodeRoleList) {
        //角色配置页ID集合
        String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
        // Works only on the other role pages, since the changed role's own page is excluded here.
        List<String> rolePageIdList = Lists.newArrayList(StringUtils.strip(rolePageIds.replace(" ", "")).split(","))
                .stream().filter(pageId -> !HRStringUtils.equals(currPageId, pageId)).collect(Collectors.toList());
        JSONObject currConfJson = currNodeRole.getConfJson();
        Boolean isEvaluateNext = currConfJson.getBoolean("isevaluatenext");
        Boolean isGradeNext = currConfJson.getBoolean("isgradenext");
        Boolean isGradeLevel = currConfJson.getBoolean("isgradelevel");
        Boolean isScoreNext = currConfJson.getBoolean("isscorenext");
        boolean sameFlag = false;
        for (String pageId : rolePageIdList) {
            if (null == this.getView().getView(pageId)) {
                continue;
            }
            // The other role's state is read from its form's noderole field, not from
            // nodeRoleList, so changes still open in that form are taken into account.
            NodeRoleBo nodeRole = JSONObject.parseObject(this.getView().getView(pageId).getModel().getValue("noderole").toString(),
                    NodeRoleBo.class);
            JSONObject confJson = nodeRole.getConfJson();
            //改变流程权重
            if (!HRStringUtils.equals(pageId, currPageId) && isGradeLevel) {
                this.getView().getView(pageId).getModel().setValue("isgradelevel", Boolean.FALSE);
                confJson.put("isgradelevel", Boolean.FALSE);
            }
            //改变下一节点流程相同点
            if (!HRStringUtils.equals(pageId, currPageId) && nodeRole.getTurnoverSort() == currNodeRole.getTurnoverSort()) {
                sameFlag = true;
                if (isEvaluateNext || (currNodeRole.isTurnOverSortChange())) {
                    this.getView().getView(pageId).getModel().setValue("isevaluatenext", Boolean.FALSE);
                    confJson.put("isevaluatenext", Boolean.FALSE);
                }
                if (isGradeNext || (currNodeRole.isTurnOverSortChange())) {
                    this.getView().getView(pageId).getModel().setValue("isgradenext", Boolean.FALSE);
                    confJson.put("isgradenext", Boolean.FALSE);
                }
                if (isScoreNext || (currNodeRole.isTurnOverSortChange())) {
                    this.getView().getView(pageId).getModel().setValue("isscorenext", Boolean.FALSE);
                    confJson.put("isscorenext", Boolean.FALSE);
                }

                this.getView().getView(pageId).getModel().setValue(NODE_ROLE, JSONObject.toJSONString(nodeRole));
                //更改List
                nodeRoleList.set(nodeRoleList.indexOf(nodeRoleList.stream().filter(role -> role.getFlag().equals(nodeRole.getFlag())).findFirst().get()), nodeRole);
            }
            getView().getView(currPageId).sendFormAction(this.getView().getView(pageId));
        }
        // When the turnover sort changed and it collides with another role, the changed role loses
        // its own three "next" flags too. The change marker is reset in both branches so it is
        // handled only once.
        if ((currNodeRole.isTurnOverSortChange()) && sameFlag) {
            this.getView().getView(currPageId).getModel().setValue("isevaluatenext", Boolean.FALSE);
            this.getView().getView(currPageId).getModel().setValue("isgradenext", Boolean.FALSE);
            this.getView().getView(currPageId).getModel().setValue("isscorenext", Boolean.FALSE);
            currConfJson.put("isevaluatenext", Boolean.FALSE);
            currConfJson.put("isgradenext", Boolean.FALSE);
            currConfJson.put("isscorenext", Boolean.FALSE);
            //重置
            currNodeRole.setTurnOverSortChange(Boolean.FALSE);
            this.getView().getView(currPageId).getModel().setValue(NODE_ROLE, JSONObject.toJSONString(currNodeRole));
        } else if ((currNodeRole.isTurnOverSortChange())) {
            //重置
            currNodeRole.setTurnOverSortChange(Boolean.FALSE);
        }

    }

    /**
     * Central change handler. Apart from INDEX_NODE_ROLE, each branch changes a fresh copy of the
     * node, and the common tail marks it as changed, saves it and sends it to the parent. Branches
     * that revert an invalid value return early and skip that tail.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();

        // FLOW_NODE is written by this handler itself, so it is ignored here. "handlers" is
        // processed in afterF7Select.
        if (HRStringUtils.equals(FLOW_NODE, fieldKey) || HRStringUtils.equals("handlers", fieldKey)) {
            return;
        }

        //流程配置
        FlowNodeItemBo flowNode = getFlowNode();
        switch (fieldKey) {
            case INDEX_NODE_ROLE:
                // Payload written by sendNodeDataToRolePage: a flag, the sender page ID and the
                // role JSON. An empty role marks a deletion.
                JSONObject indexNodeRole = JSONObject.parseObject(String.valueOf(getView().getModel().getValue(INDEX_NODE_ROLE)));
                String flag = indexNodeRole.getString("flag");
                String pageId = indexNodeRole.getString(PAGE_ID);
                NodeRoleBo nodeRole = JSONObject.parseObject(indexNodeRole.getString(NODE_ROLE), NodeRoleBo.class);
                List<NodeRoleBo> nodeRoleList = flowNode.getNodeRoleList();
                if (HRObjectUtils.isEmpty(nodeRole)) {
                    //删除角色  使用父页面的集合
                    nodeRoleList.removeIf(role -> role.getFlag().equals(flag));
                    String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
                    String[] split = rolePageIds.split(", ");
                    //删除角色PageId
                    List<String> pageIdList = Arrays.stream(split).filter(dy -> !dy.equals(pageId)).collect(Collectors.toList());
                    this.getView().getPageCache().put(ROLE_PAGE_IDS, pageIdList.toString());
                } else {
                    //修改角色
                    changeRoleConfig(pageId, nodeRole, nodeRoleList);
                    nodeRoleList.set(nodeRoleList.indexOf(nodeRoleList.stream().filter(role -> role.getFlag().equals(flag)).findFirst().get()), nodeRole);
                }
                // Renumbers the roles from 1 and refreshes their weights in the parent cache
                // before the node is saved. This is why every role change, including a delete,
                // marks the node as changed.
                refreshRoleWeightCache(flowNode, nodeRoleList);
                flowNode.setNodeRoleList(nodeRoleList);
                //流程数据发生改变,此处为角色改变
                flowNode.setIsChange("1");
                this.getModel().setValue(FLOW_NODE, JSONObject.toJSONString(flowNode));
                sendNodeDataToParentPage(JSONObject.toJSONString(flowNode));

                // If the changed role has "isgradelevel", the flag is cleared on every other role
                // of every node in the parent's flowdefprocitems, so only one role in the whole
                // flow keeps it.
                if (!HRObjectUtils.isEmpty(nodeRole) && null != nodeRole.getConfJson()) {
                    JSONObject confJson = nodeRole.getConfJson();
                    Boolean isgradelevel = confJson.getBoolean("isgradelevel");
                    // 突破流程权重
                    if (isgradelevel) {
                        List<FlowDefProcItemBo> flowDefProcItems = JSONObject.parseArray(this.getView().getParentView().getModel().getValue("flowdefprocitems")
                                .toString(), FlowDefProcItemBo.class);
                        for (FlowDefProcItemBo flowDefProcItem : flowDefProcItems) {
                            for (FlowNodeItemBo node : flowDefProcItem.getNodes()) {
                                for (NodeRoleBo roleBo : node.getNodeRoleList()) {
                                    if (!HRStringUtils.equals(roleBo.getFlag(), nodeRole.getFlag()) && !nodeRole.isTurnOverSortChange()) {
                                        JSONObject json = roleBo.getConfJson();
                                        json.put("isgradelevel", Boolean.FALSE);
                                    }
                                }
                            }
                        }
                        this.getView().getParentView().getModel().setValue("flowdefprocitems"
                                , JSONObject.toJSONString(flowDefProcItems));
                        // The updated parent is pushed to the client through the role form that
                        // raised the change.
                        getView().getView(pageId).sendFormAction(this.getView().getParentView());
                    }
                }

                break;
            case NODE_NAME:
                // The multi-language value is read from the data entity and converted to the
                // node's LocaleString type.
                ILocaleString nodeName = this.getModel().getDataEntity().getLocaleString(NODE_NAME);
                flowNode.setNodeNameMultiLang(ILocaleStringConverterUtils.ormLocaleStringToLocaleString(nodeName));
                this.getView().getPageCache().put(PAGE_ID, this.getView().getPageId());
                break;
            case NODE_TYPE:
                // "1" means confirmCallBack restored the old type after a cancel. Only the id is
                // recorded and the flag is cleared, so no confirmation or reset runs again.
                String nodeTypeCancelFlag = this.getView().getPageCache().get(NODETYPECANCELFLAG);
                DynamicObject nodeTypeDo = this.getModel().getDataEntity().getDynamicObject(NODE_TYPE);
                //已经在弹窗确认按钮执行， 此处不用再次初始化数据
                if ("1".equals(nodeTypeCancelFlag)) {
                    flowNode.setNodeType(null == nodeTypeDo ? 0L : nodeTypeDo.getLong("id"));
                    getView().getPageCache().put(NODETYPECANCELFLAG, "0");
                } else {
                    // The detail panels are hidden until the switch is either applied at once or
                    // confirmed.
                    this.getView().setVisible(false, "nodeweightflex", "flexpanelap51",
                            "adjustflex", "flexpanelap71", "flexpanelap2", "flexpanelap20", "otherap");
                    if (null  == nodeTypeDo) {
                        flowNode.setNodeType(0L);
                    }
                    //取当前节点的原值
                    DynamicObject oldeNodeType = (DynamicObject) args.getChangeSet()[0].getOldValue();
                    if (null != oldeNodeType) { getView().getPageCache().put("curnodeOldVal", oldeNodeType.getString("id")); } else { getView().getPageCache().remove("curnodeOldVal"); }

                    String workflowType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam(FLOW_TYPE);

                    // If the node has unsaved changes, switching type would wipe them, so
                    // confirmation is asked and confirmCallBack performs the switch. Otherwise the
                    // switch is applied at once.
                    if (HRStringUtils.equals("1", flowNode.getIsChange())) {
                        //流程数据发生改变,弹窗提示切换节点类型后，配置数据将会清空
                        String msg = ResManager.loadKDString("切换节点类型配置数据将会清空，确定切换？", "FlowNodeConfigPlugin_3",
                                "opmc-epa-formplugin");
                        this.getView()
                                .showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(NODE_TYPE, this));
                    } else {
                        this.getView().setVisible(true, "flexpanelap51", "adjustflex", "nodeweightflex",
                                "flexpanelap71", "flexpanelap2", "flexpanelap20", "otherap");
                        dealSwitchNodeType(nodeTypeDo, flowNode);
                    }
                    // Tells the parent, through a "nodetypechange:" key with the flow id, that a
                    // saved flow's node type really changed. Setting the same type again does not
                    // count.
                    if (this.getView().getFormShowParameter().getCustomParam("flowId") != null
                            && nodeTypeDo != null && oldeNodeType != null
                            && oldeNodeType.getLong("id") != nodeTypeDo.getLong("id")) {
                        //节点类型改变，给方案设定相应值
                        this.getView().getParentView().getPageCache().put("nodetypechange:"
                                + this.getView().getFormShowParameter().getCustomParam("flowId"), "true");
                    }
                    changeWidthByWork(workflowType,flowNode.getNodeType());
                }
                break;
            case NODE_WEIGHT:
                // The node weight is parsed from the field's string form, then every role form's
                // score-config setting is updated to match it.
                flowNode.setNodeWeight(Double.parseDouble(getModel().getValue("nodeweight").toString()));
                //设置角色面板中的计算设置 设置权重
                handleRoleViewByNodeWeight(flowNode.getNodeWeight());
                this.getView().getPageCache().put(PAGE_ID, this.getView().getPageId());

                break;
            case APPROVER:
                if (!HRObjectUtils.isEmpty(this.getModel().getValue(APPROVER))) {
                    Long approver = Long.valueOf(this.getModel().getValue(APPROVER).toString());
                    flowNode.setHandlerType(approver);
                }
                break;
            case DESIGNEE:
                if (!HRObjectUtils.isEmpty(this.getModel().getValue(DESIGNEE))) {
                    DynamicObject designee = (DynamicObject) getModel().getValue(DESIGNEE);
                    long id = designee.getLong("id");
                    flowNode.setAppointment(id);
                }
                break;
            case SUBSTITUTE:
                // Each handler type keeps only its own appointment field. APPOINTOR keeps the
                // people, APPOINT_POSITION the positions and APPOINT_DEPHEADER the admin org; any
                // other type clears all three. Fields are cleared only when they hold something.
                if (!HRObjectUtils.isEmpty(this.getModel().getValue(SUBSTITUTE))) {
                    DynamicObject approver = (DynamicObject) getModel().getValue(SUBSTITUTE);
                    Long substitute = approver.getLong("id");
                    //处理人
                    flowNode.setHandlerType(substitute);
                    if (RoleTypeConstants.APPOINTOR.equals(substitute)) {
                        //置空机构
                        if (null != this.getModel().getValue(SUBSTITUEAPPOINTADMINORG)) {
                            this.getModel().setValue(SUBSTITUEAPPOINTADMINORG, null);
                        }
                        DynamicObjectCollection appointposColl = (DynamicObjectCollection) this.getModel().getValue(SUBSTITUEAPPOINTPOS);
                        if (!appointposColl.isEmpty()) {
                            this.getModel().setValue(SUBSTITUEAPPOINTPOS, null);
                        }
                    } else if (RoleTypeConstants.APPOINT_POSITION.equals(substitute)) {
                        //置空机构
                        if (null != this.getModel().getValue(SUBSTITUEAPPOINTADMINORG)) {
                            this.getModel().setValue(SUBSTITUEAPPOINTADMINORG, null);
                        }
                        DynamicObjectCollection userColl = (DynamicObjectCollection) this.getView().getModel().getValue(DESIGNEE2);
                        if (!userColl.isEmpty()) {
                            this.getModel().setValue(DESIGNEE2, null);
                        }
                    } else if (RoleTypeConstants.APPOINT_DEPHEADER.equals(substitute)) {
                        //置空岗位和人员
                        DynamicObjectCollection appointposColl = (DynamicObjectCollection) this.getModel().getValue(SUBSTITUEAPPOINTPOS);
                        if (!appointposColl.isEmpty()) {
                            this.getModel().setValue(SUBSTITUEAPPOINTPOS, null);
                        }
                        DynamicObjectCollection userColl = (DynamicObjectCollection) this.getView().getModel().getValue(DESIGNEE2);
                        if (!userColl.isEmpty()) {
                            this.getModel().setValue(DESIGNEE2, null);
                        }
                    } else {
                        if (null != this.getModel().getValue(SUBSTITUEAPPOINTADMINORG)) {
                            this.getModel().setValue(SUBSTITUEAPPOINTADMINORG, null);
                        }
                        DynamicObjectCollection appointposColl = (DynamicObjectCollection) this.getModel().getValue(SUBSTITUEAPPOINTPOS);
                        if (!appointposColl.isEmpty()) {
                            this.getModel().setValue(SUBSTITUEAPPOINTPOS, null);
                        }
                        DynamicObjectCollection userColl = (DynamicObjectCollection) this.getView().getModel().getValue(DESIGNEE2);
                        if (!userColl.isEmpty()) {
                            this.getModel().setValue(DESIGNEE2, null);
                        }
                    }

                } else {
                    //处理人
                    flowNode.setHandlerType(0L);
                }

                // Any substitute change empties the multi user/position list. The kept field only
                // repopulates it on its own next change.
                flowNode.setMultiUserOrPost(new ArrayList<>(10));
                break;
            //是否允许跨考核
            case CROSSCORE:
                // The model stores cross-score as the string "1" or "0", not as a boolean.
                boolean crossscore = HRStringUtils.equals(this.getModel().getDataEntity().getString(CROSSCORE), "1");
                flowNode.setCrossScore(crossscore);

                String currPageId = this.getView().getPageId();
                String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
                String[] split = rolePageIds.split(", ");
                List<String> pageIdList = Arrays.stream(split).collect(Collectors.toList());

                // Cross-score hides four panels on every listed role form; turning it off shows
                // them again.
                for (String rolePage : pageIdList) {
                    IFormView roleView = this.getView().getView(rolePage);
                    roleView.setVisible(!crossscore, "flexpanelap1811", "flexpanelap1821",
                            "flexpanelap18211", "flexpanelap18111");
                    getView().getView(currPageId).sendFormAction(roleView);
                }

                // Turning cross-score on forces total-score support off, manual operation to "1"
                // and same-jump off. It also disables those fields until cross-score is turned
                // off.
                if (crossscore) {
                    this.getModel().setValue(SUPPORTTOTALSCORE, false);
                    this.getView().setEnable(false, SUPPORTTOTALSCORE);
                    this.getView().setEnable(false, MANUALOP);
                    this.getModel().setValue(MANUALOP, "1");
                    flowNode.setManualOp(false);
                    this.getModel().setValue(SAMEJUMP, false);
                    flowNode.setSameAuditJump(false);
                    this.getView().setEnable(false, SAMEJUMP);

                } else {
                    this.getView().setEnable(true, SUPPORTTOTALSCORE);
                    this.getView().setEnable(true, MANUALOP);
                    this.getView().setEnable(true, SAMEJUMP);
                }
                // Tells the parent, keyed by flow id, that a saved flow's cross-score setting
                // changed.
                if (this.getView().getFormShowParameter().getCustomParam("flowId") != null) {
                    //跨考核改变，给方案设定相应值
                    this.getView().getParentView().getPageCache().put("crossscorechange:"
                            + this.getView().getFormShowParameter().getCustomParam("flowId"), "true");
                }
                break;
            case SUPPORTTOTALSCORE:
                boolean supporttotalscore = (boolean) this.getModel().getValue(SUPPORTTOTALSCORE);
                flowNode.setSupportTotalScore(supporttotalscore);
                // Total-score support and cross-score exclude each other. Turning one on disables
                // the other.
                if (supporttotalscore) {
                    this.getModel().setValue(CROSSCORE, false);
                    this.getView().setEnable(false, CROSSCORE);
                } else {
                    this.getView().setEnable(true, CROSSCORE);
                }
                break;
            case ISCOPY:
                boolean iscopy = (boolean) this.getModel().getValue(ISCOPY);
                // Turning copying off hides the copy-person field and all three copy-target
                // fields.
                if (!iscopy) {
                    getView().setVisible(false, COPYPERSON, COPYAPPOINTPERSON, COPYAPPOINTADMINORG, COPYAPPOINTPOS);
                } else {
                    /**  获取流程全部节点，处理抄送，一个流程中，所有节点抄送信息一致 */
                    List<FlowDefProcItemBo> flowDefProcItems = JSONObject.parseArray(this.getView().getParentView().getModel().getValue("flowdefprocitems")
                            .toString(), FlowDefProcItemBo.class);
                    FlowDefProcItemBo flowDefProcItemBo = flowDefProcItems.get(0);
                    List<FlowNodeItemBo> nodes = flowDefProcItemBo.getNodes();
                    for (FlowNodeItemBo node : nodes) {
                        if ((flowNode.getNodeSeq() == node.getNodeSeq())) {
                            if (String.valueOf(node.getId()).equals(String.valueOf(flowNode.getId()))) {
                                this.getView().getModel().setValue(COPYPERSON, flowNode.getCopyPerson());
                                this.getView().getModel().setValue(COPYAPPOINTPERSON, flowNode.getCopyAppointPerson());
                                this.getView().getModel().setValue(COPYAPPOINTADMINORG, flowNode.getCopyAppointAdminOrg());
                                this.getView().getModel().setValue(COPYAPPOINTPOS, flowNode.getCopyAppointPos());
                            } else {
                                // These writes are wrapped in beginInit/endInit, so they are made
                                // as initialization rather than as user edits. A stored 0 is shown
                                // as empty, and the copy-appoint id is used for the org and
                                // position fields as well.
                                this.getModel().beginInit();
                                Object copyPerson = String.valueOf(node.getCopyPerson()).equals("0") ? null : node.getCopyPerson();
                                Object copyAppointPerson = String.valueOf(node.getCopyAppointPerson()).equals("0") ? null : node.getCopyAppointPerson();
                                this.getView().getModel().setValue(COPYPERSON, copyPerson);
                                this.getView().getModel().setValue(COPYAPPOINTPERSON, copyAppointPerson);
                                this.getView().getModel().setValue(COPYAPPOINTADMINORG, copyAppointPerson);
                                this.getView().getModel().setValue(COPYAPPOINTPOS, copyAppointPerson);
                                flowNode.setCopyPerson(copyPerson == null ? 0 : (Long)copyPerson);
                                flowNode.setCopyAppointPerson(copyAppointPerson == null ? 0 : (Long)copyAppointPerson);
                                flowNode.setCopyAppointAdminOrg(copyAppointPerson == null ? 0 : (Long)copyAppointPerson);
                                flowNode.setCopyAppointPos(copyAppointPerson == null ? 0 : (Long)copyAppointPerson);
                                this.getModel().endInit();
                            }
                        }
                    }
                    // Shows the target field that matches the copy-person type (person, position
                    // or admin org). updateView refreshes the value written above.
                    if (RoleTypeConstants.APPOINTOR.equals(flowNode.getCopyPerson())) {
                        getView().setVisible(true, COPYAPPOINTPERSON);
                        getView().updateView(COPYAPPOINTPERSON);
                    } else if (RoleTypeConstants.APPOINT_POSITION.equals(flowNode.getCopyPerson())) {
                        getView().setVisible(true, COPYAPPOINTPOS);
                        getView().updateView(COPYAPPOINTPOS);
                    } else if (RoleTypeConstants.APPOINT_DEPHEADER.equals(flowNode.getCopyPerson())) {
                        getView().setVisible(true, COPYAPPOINTADMINORG);
                        getView().updateView(COPYAPPOINTADMINORG);
                    }

                    getView().setVisible(true, COPYPERSON);
                    getView().updateView(COPYPERSON);
                }
                flowNode.setCopy(iscopy);
                break;
            case COPYPERSON:
                if (!HRObjectUtils.isEmpty(this.getModel().getValue(COPYPERSON))) {
                    DynamicObject copyperson = (DynamicObject) getModel().getValue(COPYPERSON);
                    long id = copyperson.getLong("id");
                    flowNode.setCopyPerson(id);
                    // Only the field matching the new copy-person type is shown; fields shown
                    // earlier for another type stay visible.
                    if (RoleTypeConstants.APPOINTOR.equals(id)) {
                        getView().setVisible(true, COPYAPPOINTPERSON);
                        getView().updateView(COPYAPPOINTPERSON);
                    } else if (RoleTypeConstants.APPOINT_POSITION.equals(id)) {
                        getView().setVisible(true, COPYAPPOINTPOS);
                        getView().updateView(COPYAPPOINTPOS);
                    } else if (RoleTypeConstants.APPOINT_DEPHEADER.equals(id)) {
                        getView().setVisible(true, COPYAPPOINTADMINORG);
                        getView().updateView(COPYAPPOINTADMINORG);
                    }
                }
                break;
            case COPYAPPOINTPERSON:
                DynamicObject copyappointperson = (DynamicObject) getModel().getValue(COPYAPPOINTPERSON);
                if (null != copyappointperson) {
                    long copyappointpersonid = copyappointperson.getLong("id");
                    flowNode.setCopyAppointPerson(copyappointpersonid);
                }
                break;
            case MANUALOP:
                // Manual operation is stored as "2" for on and "1" for off.
                boolean manualop = HRStringUtils.equals(getModel().getValue(MANUALOP).toString(), "2");
                flowNode.setManualOp(manualop);
                // When cross-score is on, its current value is copied into the node again.
                if (this.getModel().getDataEntity().getBoolean(CROSSCORE)) {
                    flowNode.setCrossScore(this.getModel().getDataEntity().getBoolean(CROSSCORE));
                }
                break;
            case SAVEAUDITJUMP:
                boolean sameauditjump = Boolean.parseBoolean(this.getModel().getValue(SAVEAUDITJUMP).toString());
                flowNode.setSameAuditJump(sameauditjump);
                break;
            case SAMEJUMP:
                boolean sameJump = Boolean.parseBoolean(this.getModel().getValue(SAMEJUMP).toString());
                flowNode.setSameAuditJump(sameJump);
                break;
            case ADJUSETSCORELOWERLIMIT:
                // A "1" under this node's key means initNodePageForSwitchNodeType is writing the
                // reset value, so range checks are skipped.
                String initFlag = this.getView().getPageCache().get(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
                if (HRStringUtils.equals("1", initFlag)) {
                    break;
                }
                BigDecimal oldValue = (BigDecimal) args.getChangeSet()[0].getOldValue();
                // With both limits set, the lower limit must be within -999..0. Example: -5 with
                // upper 3 is stored. Both limits at 0 only shows a tip and is still stored. -1000
                // is reverted to the old value with a range tip.
                BigDecimal lowerMinLimit = new BigDecimal(-999);
                BigDecimal lowerMaxLimit = new BigDecimal(0);
                if (null != this.getModel().getValue(ADJUSETSCORELOWERLIMIT) && null != this.getModel().getValue(ADJUSTSCOREUPLIMIT)) {
                    BigDecimal scoreLowLimit = (BigDecimal) this.getModel().getValue(ADJUSETSCORELOWERLIMIT);
                    BigDecimal scoreUpLimitTemp = (BigDecimal) this.getModel().getValue(ADJUSTSCOREUPLIMIT);
                    if (scoreLowLimit.compareTo(lowerMinLimit) >= 0 && scoreLowLimit.compareTo(lowerMaxLimit) <= 0) {
                        if (scoreLowLimit.compareTo(lowerMaxLimit) == 0 && scoreUpLimitTemp.compareTo(scoreLowLimit) == 0) {
                            String scoreTips = ResManager.loadKDString("调整分上下限不能都为0。", "FlowNodeConfigPlugin_5",
                                    "opmc-epa-formplugin", new Object[0]);
                            this.getView().showTipNotification(scoreTips);
                        } else {
                            // A valid, non-zero pair removes the per-node limit keys from the
                            // parent cache.
                            this.getView().getParentView().getPageCache().remove(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
                            this.getView().getParentView().getPageCache().remove(ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
                        }
                        flowNode.setAdjustScoreLowerLimit(scoreLowLimit);
                        break;
                    }
                    this.getModel().setValue(ADJUSETSCORELOWERLIMIT, oldValue);
                    flowNode.setAdjustScoreLowerLimit(oldValue);
                    String scoreTips = ResManager.loadKDString("调整分下限范围：-999~0。", "FlowNodeConfigPlugin_4",
                            "opmc-epa-formplugin", new Object[0]);
                    this.getView().showTipNotification(scoreTips);
                    return;
                }
                // Clearing the lower limit is not allowed; the old value is put back.
                if (null == this.getModel().getValue(ADJUSETSCORELOWERLIMIT)) {
                    this.getModel().setValue(ADJUSETSCORELOWERLIMIT, oldValue);
                    flowNode.setAdjustScoreLowerLimit(oldValue);
                    String scoreTips = ResManager.loadKDString("调整分下限范围：-999~0。", "FlowNodeConfigPlugin_4",
                            "opmc-epa-formplugin", new Object[0]);
                    this.getView().showTipNotification(scoreTips);
                    return;
                }
                // Only reached when the upper limit is empty: the lower value is stored, the
                // parent's ISSETNULL marker is removed and its per-node key is set to "1".
                flowNode.setAdjustScoreLowerLimit((BigDecimal) this.getModel().getValue(ADJUSETSCORELOWERLIMIT));
                this.getView().getParentView().getPageCache().remove("ISSETNULL" + ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
                this.getView().getParentView().getPageCache().put(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq(), "1");

                break;
            case ADJUSTSCOREUPLIMIT:
                // The same init flag as for the lower limit lets reset writes bypass validation.
                String initUpFlag = this.getView().getPageCache().get(ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
                if (HRStringUtils.equals("1", initUpFlag)) {
                    break;
                }
                BigDecimal upOldValue = (BigDecimal) args.getChangeSet()[0].getOldValue();
                // With both limits set, the upper limit must be within 0..999. Example: 2 with
                // lower -2 is stored. 0 with lower 0 shows the both-zero tip but is kept. 1000 is
                // reverted.
                BigDecimal upMinLimit = new BigDecimal("0");
                BigDecimal upMaxLimit = new BigDecimal("999");
                if (null != this.getModel().getValue(ADJUSETSCORELOWERLIMIT) && null != this.getModel().getValue(ADJUSTSCOREUPLIMIT)) {
                    BigDecimal scoreLowLimitTemp = (BigDecimal) this.getModel().getValue(ADJUSETSCORELOWERLIMIT);
                    BigDecimal scoreUpLimit = (BigDecimal) this.getModel().getValue(ADJUSTSCOREUPLIMIT);
                    if (scoreUpLimit.compareTo(upMinLimit) >= 0 && scoreUpLimit.compareTo(upMaxLimit) <= 0) {
                        if (scoreUpLimit.compareTo(upMinLimit) == 0 && scoreUpLimit.compareTo(scoreLowLimitTemp) == 0) {
                            String scoreTips = ResManager.loadKDString("调整分上下限不能都为0。", "FlowNodeConfigPlugin_5",
                                    "opmc-epa-formplugin", new Object[0]);
                            this.getView().showTipNotification(scoreTips);
                        } else {
                            this.getView().getParentView().getPageCache().remove(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
                            this.getView().getParentView().getPageCache().remove(ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
                        }

                        flowNode.setAdjustScoreUpLimit(scoreUpLimit);
                        break;
                    }
                    this.getModel().setValue(ADJUSTSCOREUPLIMIT, upOldValue);
                    flowNode.setAdjustScoreUpLimit(upOldValue);
                    String scoreTips = ResManager.loadKDString("调整分上限范围：0~999。", "FlowNodeConfigPlugin_6",
                            "opmc-epa-formplugin");
                    this.getView().showTipNotification(scoreTips);
                    return;
                }
                // Clearing the upper limit is not allowed; the old value is put back.
                if (null == this.getModel().getValue(ADJUSTSCOREUPLIMIT)) {
                    this.getModel().setValue(ADJUSTSCOREUPLIMIT, upOldValue);
                    flowNode.setAdjustScoreUpLimit(upOldValue);
                    String scoreTips = ResManager.loadKDString("调整分上限范围：0~999。", "FlowNodeConfigPlugin_6",
                            "opmc-epa-formplugin");
                    this.getView().showTipNotification(scoreTips);
                    return;
                }
                // Reached when the lower limit is empty: the upper value is stored and the
                // parent's ISSETNULL marker for it is removed.
                flowNode.setAdjustScoreUpLimit((BigDecimal) this.getModel().getValue(ADJUSTSCOREUPLIMIT));
                this.getView().getParentView().getPageCache().remove("ISSETNULL" + ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
                break;

            //抄送指定机构
            case COPYAPPOINTADMINORG:
                if (null != this.getModel().getValue(COPYAPPOINTADMINORG)) {
                    DynamicObject copyAppointAdminOrg = (DynamicObject) getModel().getValue(COPYAPPOINTADMINORG);
                    long id = copyAppointAdminOrg.getLong("id");
                    // The admin org id is stored both in its own property and in
                    // copyAppointPerson, which beforeBindData reads for every copy-target type.
                    flowNode.setCopyAppointAdminOrg(id);
                    flowNode.setCopyAppointPerson(id);
                }
                break;

            //抄送指定岗位
            case COPYAPPOINTPOS:
                if (null != this.getModel().getValue(COPYAPPOINTPOS)) {
                    DynamicObject copyAppointPos = (DynamicObject) getModel().getValue(COPYAPPOINTPOS);
                    long id = copyAppointPos.getLong("id");
                    // The position id is also written to copyAppointPerson, matching how
                    // beforeBindData restores the position field.
                    flowNode.setCopyAppointPos(id);
                    flowNode.setCopyAppointPerson(id);
                }
                break;
            //替代角色指定机构
            case SUBSTITUEAPPOINTADMINORG:
                if (null != this.getModel().getValue(SUBSTITUEAPPOINTADMINORG)) {
                    DynamicObject adminorg = (DynamicObject) getModel().getValue(SUBSTITUEAPPOINTADMINORG);
                    long id = adminorg.getLong("id");
                    flowNode.setAppointment(id);
                }
                break;
            case DESIGNEE2:
                DynamicObjectCollection userColl = (DynamicObjectCollection) this.getModel().getValue(DESIGNEE2);
                // More than 20 people is rejected: a tip is shown and the field is set back to the
                // old selection ids.
                if (userColl.size() > 20) {
                    String maxUserTips = ResManager.loadKDString("指定人个数上限：20。", "FlowNodeConfigPlugin_7",
                            "opmc-epa-formplugin");
                    this.getView().showTipNotification(maxUserTips);
                    DynamicObjectCollection oldValues = (DynamicObjectCollection) args.getChangeSet()[0].getOldValue();
                    this.getModel().setValue(DESIGNEE2, getOldValArr(oldValues));
                    return;
                }
                setAppointmentList(flowNode, userColl);
                break;
            case SUBSTITUEAPPOINTPOS:
                DynamicObjectCollection postColl = (DynamicObjectCollection) this.getModel().getValue(SUBSTITUEAPPOINTPOS);
                // More than 10 positions is rejected the same way, with the old selection
                // restored.
                if (postColl.size() > 10) {
                    String maxPostTips = ResManager.loadKDString("岗位个数上限：10。", "FlowNodeConfigPlugin_8",
                            "opmc-epa-formplugin");
                    this.getView().showTipNotification(maxPostTips);
                    DynamicObjectCollection oldValues = (DynamicObjectCollection) args.getChangeSet()[0].getOldValue();
                    this.getModel().setValue(SUBSTITUEAPPOINTPOS, getOldValArr(oldValues));
                    return;
                }
                setAppointmentList(flowNode, postColl);
                break;
            default:
        }
        // The common tail for every field except role updates. A "1" node-name flag (set while a
        // type switch writes the preset name) and NODE_TYPE changes themselves do not mark the
        // node as changed. The node is then saved and sent to the parent.
        if (!fieldKey.equals(INDEX_NODE_ROLE)) {
            String initNodeName = this.getView().getPageCache().get(NODE_NAME + flowNode.getNodeSeq());
            if (!HRStringUtils.equals("1", initNodeName) && !HRStringUtils.equals(NODE_TYPE, fieldKey)) {
                //流程数据发生改变
                flowNode.setIsChange("1");
            }
            this.getModel().setValue(FLOW_NODE, JSONObject.toJSONString(flowNode));
            sendNodeDataToParentPage(JSONObject.toJSONString(flowNode));
        }
    }

    /**
     * Stores each role's weight in the parent cache under parentPageId + "ROLEWEIGHT" + nodeSeq +
     * roleSeq. Old keys of this node's role sequences are removed first, then roles are renumbered from 1.
     * Example: node 2 with weights 60 and 40 writes keys ending "ROLEWEIGHT21" and "ROLEWEIGHT22".
     */
    private void refreshRoleWeightCache(FlowNodeItemBo flowNode, List<NodeRoleBo> nodeRoleList) {
        String oldCacheKey = this.getView().getParentView().getPageId() + "ROLEWEIGHT" + flowNode.getNodeSeq();
        List<String> allOldRoleCache = new ArrayList<>(MAX_ROLE_COUNT);
        for (int roleSeq = 1; roleSeq <= MAX_ROLE_COUNT; roleSeq++) {
            allOldRoleCache.add(oldCacheKey + roleSeq);
        }
        getView().getParentView().getPageCache().batchRemove(allOldRoleCache);
        for (int seq = 0; seq < nodeRoleList.size(); seq++) {
            NodeRoleBo nodeRole = nodeRoleList.get(seq);
            nodeRole.setRoleSeq(seq + 1);
            String cacheKey = this.getView().getParentView().getPageId() + "ROLEWEIGHT" + flowNode.getNodeSeq() + nodeRole.getRoleSeq();
            this.getView().getParentView().getPageCache().put(cacheKey, String.valueOf(nodeRole.getRoleWeight()));
        }
    }

    /**
     * Collects the "fbasedataid_id" of each multi-select row so a rejected selection can be put
     * back as an id array. An empty collection gives an empty array.
     */
    private Object[] getOldValArr(DynamicObjectCollection entryentity) {
        List<Long> ids = new ArrayList<>(10);
        if (entryentity.isEmpty()) {
            return ids.toArray();
        }
        for (DynamicObject dynamicObject : entryentity) {
            ids.add(dynamicObject.getLong("fbasedataid_id"));
        }
        return ids.toArray();
    }

    /**
     * Replaces the node's multi user/position list with the selected ids. When nothing is
     * selected, the user list is also cleared so no stale handlers remain.
     */
    private void setAppointmentList(FlowNodeItemBo flowNode, DynamicObjectCollection entryentity) {
        List<Long> ids = new ArrayList<>(10);
        if (!entryentity.isEmpty()) {
            for (DynamicObject dynamicObject : entryentity) {
                long depempId = dynamicObject.getLong("fbasedataid_id");
                ids.add(depempId);
            }
        }
        flowNode.setMultiUserOrPost(ids);
        if (CollectionUtils.isEmpty(ids)) {
            flowNode.setUserBoList(Collections.emptyList());
        }
    }


    /**
     * 获取界面流程节点对象
     *
     * @return 流程节点对象
     */
    protected FlowNodeItemBo getFlowNode() {
        // Parses the working copy from FLOW_NODE. The cached node sequence, when present,
        // overrides the one in the JSON.
        FlowNodeItemBo flowNodeItemBo = JSONObject.parseObject(this.getView().getModel().getValue(FLOW_NODE).toString(), FlowNodeItemBo.class);
        if (StringUtils.isNotBlank(this.getPageCache().get("nodeSeq"))) {
            flowNodeItemBo.setNodeSeq(Integer.parseInt(this.getPageCache().get("nodeSeq")));
        }
        return flowNodeItemBo;
    }

    /**
     * 根据节点类型，获得对应的节点名称
     *
     * @param nodeTypeId 节点类型
     * @return 节点名称
     */
    private LocaleString fillInNodeName(Long nodeTypeId) {
        //填入节点名称
        List<ILocaleString> nodeNames = (List<ILocaleString>) this.getView().getFormShowParameter().getCustomParam(NODE_NAMES);
        // Looks up the preset name of the node type and lets ChangeNodeNameUtils produce the final
        // name against the other node names passed in.
        ILocaleString nodeName = FlowNodeBo.getNodeTypeNodeMap().get(nodeTypeId).getLocaleString("name");
        return ChangeNodeNameUtils.changeNodeName(nodeNames, nodeName, Boolean.TRUE);
    }

    /**
     * 节点面板数据发送至父界面
     *
     * @param flowNodeStr 流程数据
     */
    private void sendNodeDataToParentPage(String flowNodeStr) {
        // The parent receives flowSeq, nodeSeq, the node JSON and the cached PAGE_ID as one JSON
        // value in INDEX_FLOW_NODE, and sendFormAction pushes it to the client.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("flowSeq", this.getView().getPageCache().get("flowSeq"));
        jsonObject.put("nodeSeq", this.getView().getPageCache().get("nodeSeq"));
        jsonObject.put("flownode", flowNodeStr);
        jsonObject.put(PAGE_ID, this.getView().getPageCache().get(PAGE_ID));
        this.getView().getParentView().getModel().setValue(INDEX_FLOW_NODE, jsonObject);
        this.getView().sendFormAction(this.getView().getParentView());
    }


    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        // Employees picked in "handlers" are checked for valid user accounts. If none has one, an
        // error is shown and both fields are cleared. If only some have one, a tip is shown and
        // the rest are dropped. Example: picking 11 and 12 when only 11 maps to user 501 keeps one
        // handler, with user id 501 and depemp id 11.
        if ("handlers".equals(fieldKey)) {
            DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("handlers");
            // The set removes duplicate employees before the lookup, while userBos keeps one entry
            // per selected row.
            Set<Long> employeeIdSet = new HashSet<>(16);
            List<FlowUserBo> userBos = new ArrayList<>(10);
            if (!entryentity.isEmpty()) {
                for (DynamicObject dynamicObject : entryentity) {
                    long employeeId = dynamicObject.getLong("fbasedataid_id");
                    employeeIdSet.add(employeeId);
                    FlowUserBo userBo = new FlowUserBo();
                    userBo.setUserId(employeeId);
                    userBo.setDepempId(employeeId);
                    userBos.add(userBo);
                }
            }
            List<Long> employeeIds = new ArrayList<>(employeeIdSet);
            Map<Long, Long> employeeIdUserIdMap = OPMCEmployeeServiceImpl.getInstance().queryValidUserIdsByEmployeeIds(employeeIds);
            if (null == employeeIdUserIdMap || employeeIdUserIdMap.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。",
                        "FlowNodeConfigPlugin_9", "opmc-epa-formplugin", new Object[0]));
                this.getModel().setValue("handlers", null);
                this.getModel().setValue(DESIGNEE2, null);
                return;
            }
            if (employeeIdUserIdMap.size() < employeeIds.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。",
                        "FlowNodeConfigPlugin_9", "opmc-epa-formplugin", new Object[0]));
            }
            List<FlowUserBo> newBos = userBos.stream().filter(bo -> employeeIdUserIdMap.containsKey(bo.getUserId()))
                    .collect(Collectors.toList());
            // userId is replaced by the mapped account id while depempId keeps the employee id.
            // The handlers field is rebuilt from depempId, and designee2 receives the account ids.
            newBos.forEach(bo -> bo.setUserId(employeeIdUserIdMap.get(bo.getUserId())));
            FlowNodeItemBo flowNode = getFlowNode();
            flowNode.setUserBoList(newBos);
            this.getModel().setValue(FLOW_NODE, JSONObject.toJSONString(flowNode));
            sendNodeDataToParentPage(JSONObject.toJSONString(flowNode));
            this.getModel().setValue("handlers", newBos.stream().map(FlowUserBo::getDepempId).toArray());
            this.getModel().setValue(DESIGNEE2, employeeIdUserIdMap.values().toArray());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();
        // Narrows each F7 lookup: node types by flow order, role types by process type, and
        // positions exclude those already selected.
        switch (propertyName) {
            case "nodetype":
                e.getCustomQFilters().add(getQFilterForEvaNodeType());
                break;
            case SUBSTITUTE:
            case COPYPERSON:
                e.getCustomQFilters().add(getQFilterForRoleType());
                break;
            case DESIGNEE2:
                // The designee2 picker is cancelled and "handlers" is opened instead, so every
                // person selection passes the account check in afterF7Select.
                e.setCancel(true);
                BasedataEdit control = this.getView().getControl("handlers");
                control.click();
                break;
            case "handlers":
                FormShowParameter formShowParameter = e.getFormShowParameter();
                formShowParameter.setCustomParam("showeffect", "0");
                break;
            case SUBSTITUEAPPOINTPOS:
                e.getCustomQFilters().add(getQFilterForMultiUserOrPost(SUBSTITUEAPPOINTPOS));
                break;
            default:
        }

    }

    /**
     * Builds a filter excluding ids already in the given multi-select field. An empty field gives
     * an empty "not in" list.
     */
    private QFilter getQFilterForMultiUserOrPost(String field) {
        DynamicObjectCollection userColl = (DynamicObjectCollection) getModel().getValue(field);
        List<Long> ids = userColl.stream().map(dyn -> dyn.getLong("fbasedataid_id")).collect(Collectors.toList());
        return new QFilter("id", "not in", ids);
    }

    /**
     * Restricts node types to those of the parent's flow type ("2", "1" or "3") and, within that
     * type, to those allowed by the neighbouring nodes' types in getNodeIdTypeSet. Any other flow
     * type yields a null filter.
     */
    private QFilter getQFilterForEvaNodeType() {
        String workflowType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam(FLOW_TYPE);
        QFilter qFilter = null;
        String flowdefProcitems = this.getView().getParentView().getModel().getValue("flowdefprocitems").toString();
        List<FlowDefProcItemBo> flowDefProcItems = JSONObject.parseArray(flowdefProcitems, FlowDefProcItemBo.class);
        FlowNodeItemBo flowNode = getFlowNode();
        if (workflowType.equals("2")) {
            qFilter = new QFilter("passessnode.id", "=", PassNodeConstants.EVALUATE_PERF);
            Map<Long, Integer> nodeSortMap = new HashMap<>(16);
            nodeSortMap.put(NodeTypeConstants.EVALUATE_SCORE, 1);
            nodeSortMap.put(NodeTypeConstants.EVALUATE_AUDIT, 2);
            nodeSortMap.put(NodeTypeConstants.BATCH_EVALUSUMSCORE, 3);
            nodeSortMap.put(NodeTypeConstants.BATCH_ADJUSTSUMSCORE, 4);
            qFilter.and("id", "in", getNodeIdTypeSet(flowDefProcItems, flowNode, nodeSortMap));
        } else if (workflowType.equals("1")) {
            qFilter = new QFilter("passessnode.id", "=", PassNodeConstants.SET_INDICATOR);
            Map<Long, Integer> nodeSortMap = new HashMap<>(16);
            nodeSortMap.put(NodeTypeConstants.INDICATOR_FORMULATE, 1);
            nodeSortMap.put(NodeTypeConstants.INDICATOR_AUDIT, 2);
            nodeSortMap.put(NodeTypeConstants.INDICATOR_CONFIRM, 3);
            qFilter.and("id", "in", getNodeIdTypeSet(flowDefProcItems, flowNode, nodeSortMap));
        } else if (workflowType.equals("3")) {
            qFilter = new QFilter("passessnode.id", "=", PassNodeConstants.INTERVIEW_PERFORMANCE);
            Map<Long, Integer> nodeSortMap = new HashMap<>(16);
            nodeSortMap.put(NodeTypeConstants.INTERVIEW_WRITE, 1);
            nodeSortMap.put(NodeTypeConstants.INTERVIEW_AUDIT, 2);
            qFilter.and("id", "in", getNodeIdTypeSet(flowDefProcItems, flowNode, nodeSortMap));
        }
        return qFilter;
    }

    /**
     * Each node type has a rank in nodeSortMap, and a node's type may not rank below the nearest
     * typed earlier node or above the nearest typed later node. Example with flow type "2": an
     * earlier EVALUATE_SCORE (1) and a later EVALUATE_AUDIT (2) allow ranks 1 and 2. With no
     * typed neighbours, every type is allowed. If there are several process items, the last one's
     * bounds apply.
     */
    private List<Long> getNodeIdTypeSet(List<FlowDefProcItemBo> flowDefProcItems, FlowNodeItemBo flowNode, Map<Long, Integer> nodeSortMap) {
        List<Long> nodeTypeIdSet = new ArrayList<>(10);
        int maxSeq = 0;
        int minSeq = 0;
        for (FlowDefProcItemBo flowDefProc : flowDefProcItems) {
            // The first node in a multi-node process has only an upper bound, and the last node
            // only a lower bound. Single-node processes fall through to the general case.
            if (flowNode.getNodeSeq() == 1 && flowDefProc.getNodes().size() > 1) {
                //首个节点  小于当前节点定义的节点类型 默认为最小值
                minSeq = 0;
                //大于当前节点的已经定义的节点类型的最小值  或者最大值
                FlowNodeItemBo nextFlowNodeBo = getNextNodeTypeNotnullNode(flowNode.getNodeSeq(), flowDefProc.getNodes());
                if (null != nextFlowNodeBo && !nextFlowNodeBo.getNodeType().equals(0L)) {
                    maxSeq = nodeSortMap.get(nextFlowNodeBo.getNodeType());
                }
            } else if (flowNode.isLast() && flowDefProc.getNodes().size() > 1) {
                //最后一个节点  大于当前节点定义的节点类型 默认为最大值
                maxSeq = nodeSortMap.size();
                FlowNodeItemBo preFlowNodeBo = getPreNodeTypeNotnullNode(flowNode.getNodeSeq(), flowDefProc.getNodes());
                //小于当前节点的已经定义的节点类型的最大值
                if (null != preFlowNodeBo && !preFlowNodeBo.getNodeType().equals(0L)) {
                    minSeq = nodeSortMap.get(preFlowNodeBo.getNodeType());
                }
            } else {
                FlowNodeItemBo preFlowNodeBo = getPreNodeTypeNotnullNode(flowNode.getNodeSeq(), flowDefProc.getNodes());
                FlowNodeItemBo nextFlowNodeBo = getNextNodeTypeNotnullNode(flowNode.getNodeSeq(), flowDefProc.getNodes());
                if (null != nextFlowNodeBo && !nextFlowNodeBo.getNodeType().equals(0L)) {
                    //小于以定义的节点类型的下一个节点的最小值
                    maxSeq = nodeSortMap.get(nextFlowNodeBo.getNodeType());
                }
                if (null != preFlowNodeBo && !preFlowNodeBo.getNodeType().equals(0L)) {
                    //大于以定义的节点类型的上一个节点的最大值
                    minSeq = nodeSortMap.get(preFlowNodeBo.getNodeType());
                }
            }
        }

        if (maxSeq == 0 && minSeq > 0) {
            for (Map.Entry<Long, Integer> entry : nodeSortMap.entrySet()) {
                if (entry.getValue() >= minSeq) {
                    nodeTypeIdSet.add(entry.getKey());
                }
            }
        } else if (minSeq == 0 && maxSeq > 0) {
            for (Map.Entry<Long, Integer> entry : nodeSortMap.entrySet()) {
                if (entry.getValue() <= maxSeq) {
                    nodeTypeIdSet.add(entry.getKey());
                }
            }
        } else if ((minSeq > 0 && maxSeq > 0)) {
            for (Map.Entry<Long, Integer> entry : nodeSortMap.entrySet()) {
                if (entry.getValue() >= minSeq && entry.getValue() <= maxSeq) {
                    nodeTypeIdSet.add(entry.getKey());
                }
            }
        } else {
            for (Map.Entry<Long, Integer> entry : nodeSortMap.entrySet()) {
                nodeTypeIdSet.add(entry.getKey());
            }
        }
        // Unless this node is already EVALUATE_AUDIT, that type is removed from the result when
        // any node in the flow already uses it.
        return NodeTypeConstants.EVALUATE_AUDIT.equals(flowNode.getNodeType()) ? nodeTypeIdSet : checkAuditCount(flowDefProcItems, nodeTypeIdSet);
    }

    private List<Long> checkAuditCount(List<FlowDefProcItemBo> flowDefProcItems, List<Long> nodeTypeIdSet) {
        for (FlowDefProcItemBo flowDefProc : flowDefProcItems) {
            List<FlowNodeItemBo> nodes = flowDefProc.getNodes();
            for (FlowNodeItemBo node : nodes) {
                if (NodeTypeConstants.EVALUATE_AUDIT.equals(node.getNodeType())) {
                    nodeTypeIdSet.remove(NodeTypeConstants.EVALUATE_AUDIT);
                }
            }
        }
        return nodeTypeIdSet;
    }

    /**
     * Walks backwards from nodeSeq - 1 and returns the first node with a non-zero type, or null
     * once sequence 0 is reached. Example: if node 2 has no type and node 1 does, a call for node
     * 3 checks node 2, recurses and returns node 1.
     */
    protected FlowNodeItemBo getPreNodeTypeNotnullNode(int nodeSeq, List<FlowNodeItemBo> flowNodeBoList) {
        FlowNodeItemBo flowNodeBo = null;
        for (FlowNodeItemBo nodeBo : flowNodeBoList) {
            if ((nodeSeq - 1) < 1) {
                return flowNodeBo;
            }
            if (nodeBo.getNodeSeq() == nodeSeq - 1 && null != nodeBo.getNodeType() && !nodeBo.getNodeType().equals(0L)) {
                flowNodeBo = nodeBo;
                return nodeBo;
            }
        }
        return getPreNodeTypeNotnullNode(nodeSeq - 1, flowNodeBoList);
    }

    /**
     * Walks forwards from nodeSeq + 1 and returns the first typed node, or null once the sequence
     * passes the list size. Node sequences are expected to run from 1 to the list size.
     */
    protected FlowNodeItemBo getNextNodeTypeNotnullNode(int nodeSeq, List<FlowNodeItemBo> flowNodeBoList) {
        FlowNodeItemBo flowNodeBo = null;
        for (FlowNodeItemBo nodeBo : flowNodeBoList) {
            if ((nodeSeq + 1) > flowNodeBoList.size()) {
                return flowNodeBo;
            }
            if (nodeBo.getNodeSeq() == nodeSeq + 1 && null != nodeBo.getNodeType() && !nodeBo.getNodeType().equals(0L)) {
                flowNodeBo = nodeBo;
                return nodeBo;
            }
        }
        return getNextNodeTypeNotnullNode(nodeSeq + 1, flowNodeBoList);
    }


    /**
     * Sets which panels a role form shows for the node type and flow type, then applies the
     * matching layout. For flow type "2", audit and batch-adjust nodes hide most role panels and
     * the delete icon. Flow types "1" and "3" hide them too, but show the outflow rule for audit
     * nodes, set to "10".
     */
    private void handleNodeRoleView(IFormView view, Long nodeType, String workflowType) {
        if (workflowType.equals("2")) {
            if (nodeType.equals(NodeTypeConstants.EVALUATE_AUDIT) || nodeType.equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)) {
                view.setVisible(false, "flexpanelap13", "flexpanelap11", "flexpanelap12", "flexpanelap16",
                        "flexpanelap19", "flexpanelap2", "flexpanelap1", "openorclose");
                view.setVisible(false, "deleteicon");
            } else {
                view.setVisible(true, "flexpanelap", "flexpanelap15", "flexpanelap13", "flexpanelap11",
                        "flexpanelap12", "flexpanelap16", "flexpanelap19", "flexpanelap2", "flexpanelap1");
                view.setVisible(true, "deleteicon");
            }
            if (nodeType.equals(NodeTypeConstants.EVALUATE_SCORE) || nodeType.equals(NodeTypeConstants.BATCH_EVALUSUMSCORE)) {
                view.setVisible(false, "roletypelabel");
            } else {
                view.setVisible(true, "roletypelabel");
            }
            // In flow type "2", panel "flexpanelap19" is shown only for BATCH_ADJUSTSUMSCORE,
            // whatever the branches above did.
            view.setVisible(nodeType.equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE), "flexpanelap19");
        } else if (workflowType.equals("1") || workflowType.equals("3")) {
            view.setVisible(false, "flexpanelap13", "flexpanelap11", "flexpanelap12",
                    "flexpanelap16", "flexpanelap1", "flexpanelap19", "flexauditcanedit", "openorclose");
            if (nodeType.equals(NodeTypeConstants.INDICATOR_AUDIT) || nodeType.equals(NodeTypeConstants.INTERVIEW_AUDIT)) {
                view.setVisible(true, "flexauditcanedit", "outflowruleap", "flexpanelap1", "outflowrule");
                view.getModel().setValue("outflowrule", "10");
                view.setEnable(true, "outflowrule");
            }
            if (nodeType.equals(NodeTypeConstants.EVALUATE_SCORE) || nodeType.equals(NodeTypeConstants.BATCH_EVALUSUMSCORE)) {
                view.setVisible(false, "roletypelabel");
            } else {
                view.setVisible(true, "roletypelabel");
            }
            //审核节点，隐藏角色信息配置
            if (nodeType.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                view.setVisible(true, "flexpanelap1");
                view.setVisible(false, "flexauditcanedit", "roletypelabel");
                view.setEnable(false, "outflowrule");
            }
            if (nodeType.equals(NodeTypeConstants.INTERVIEW_AUDIT)) {
                view.setVisible(false, "roletypelabel");
            }
        }
        if (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType)) {
            view.setVisible(false, "roletypelabel");
        }
        changeBcAndMarginLeftStyle(view, nodeType, workflowType);
    }


    /**
     * Chooses one of two role-form layouts. Batch-adjust nodes and flow types "1"/"3" get a white
     * background, no margins, 49% width (60% for batch-adjust), and hidden weight and turnover
     * fields. Every other case gets a grey background, a 30px left and 40px right margin, 38%
     * width, an 80px→66px height and a 183px role-type width.
     */
    private void changeBcAndMarginLeftStyle(IFormView view, Long nodeType, String workflowType) {
        HashMap<String, Object> fieldMap = new HashMap<>();
        Map<String, Object> map = new HashMap<>(16);
        Map<String, Object> leasthandlerMap = new HashMap<>(16);
        Map<String, Object> roleTypeMap = new HashMap<>(16);
        Map<String, Object> roleTypeWidthMap = new HashMap<>(16);
        Map<String, Object> s = new HashMap<>(16);
        Map<String, Object> m = new HashMap<>(16);
        Map<String, Object> names = new HashMap<>(16);
        Map<String, Object> namem = new HashMap<>(16);
        String width = "38%";
        String height = "80px";
        String roleTypeWidth = "214px";
        if ((nodeType.equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)) || workflowType.equals("1") || workflowType.equals("3")) {
            fieldMap.put("bc", "white");
            m.put("l", "0px");
            namem.put("r","0px");
            width = "49%";
            view.setVisible(false, "roleweightflex", "turnoversort");
            if (nodeType.equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)) {
                width = "60%";
            }
        } else {
            roleTypeWidth = "183px";
            height = "66px";
            fieldMap.put("bc", "#F3F5F8");
            m.put("l", "30px");
            namem.put("r","40px");
            view.setVisible(true, "roleweightflex", "roleweight", "percent", "turnoversort");

        }
        view.updateControlMetadata("coreinfoap", fieldMap);
        s.put("m",m);
        map.put("s",s);
        view.updateControlMetadata("infopanelap", map);
        Map<String,Object> roleNameMap =new HashMap<>(16);
        names.put("m",namem);
        roleNameMap.put("s",names);
        roleNameMap.put("w", new LocaleString(width));
        roleTypeMap.put("h",new LocaleString(height));
        roleTypeWidthMap.put("w",new LocaleString(roleTypeWidth));
        view.updateControlMetadata("rolename", roleNameMap);
        view.updateControlMetadata("roleflexpanel", roleTypeMap);
        view.updateControlMetadata("roletype", roleTypeWidthMap);
        view.updateControlMetadata("outflowrule", roleTypeWidthMap);
        leasthandlerMap.put("w", new LocaleString(width));
        view.updateControlMetadata("leasthandler", leasthandlerMap);
    }

    /**
     * 角色数据回写至节点界面并通知角色页面
     *
     * @param view                  角色页面
     * @param nodeRole              实体
     */
    private void sendNodeDataToRolePage(IFormView view, NodeRoleBo nodeRole) {
        // Writes the role into this form's INDEX_NODE_ROLE field, so propertyChanged updates the
        // node through the same path used when a role form reports a change. The flag is read from
        // the role form's page cache.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("flag", view.getPageCache().get("flag"));
        jsonObject.put(PAGE_ID, view.getPageId());
        jsonObject.put(NODE_ROLE, JSONObject.toJSONString(nodeRole));
        this.getView().getModel().setValue(INDEX_NODE_ROLE, jsonObject);
        this.getView().sendFormAction(this.getView());
        this.getView().sendFormAction(view);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        // The detail panels hidden before the confirmation are shown again whatever the answer.
        getView().setVisible(true, "flexpanelap51", "adjustflex", "nodeweightflex", "flexpanelap71",
                "flexpanelap2", "flexpanelap20", "otherap");
        if (HRStringUtils.equals(actionId, NODE_TYPE) && resultValue.getValue() == MessageBoxResult.Yes.getValue()) {
            FlowNodeItemBo flowNode = getFlowNode();
            DynamicObject nodeTypeDo = this.getModel().getDataEntity().getDynamicObject(NODE_TYPE);
            if (MessageBoxResult.Yes.equals(resultValue)) {
                dealSwitchNodeType(nodeTypeDo, flowNode);
                flowNode.setIsChange("0");
                this.getModel().setValue(FLOW_NODE, JSONObject.toJSONString(flowNode));
                sendNodeDataToParentPage(JSONObject.toJSONString(flowNode));
            } else {
                //取消
                this.getView().getPageCache().put(NODETYPECANCELFLAG, "1");
                getModel().setValue(NODE_TYPE, getView().getPageCache().get("curnodeOldVal"));
                this.getView().updateView("flexpanelap5");
            }
        } else {
            //取消，恢复原节点类型
            this.getView().getPageCache().put(NODETYPECANCELFLAG, "1");
            getModel().setValue(NODE_TYPE, getView().getPageCache().get("curnodeOldVal"));
            String nodeType = this.getView().getPageCache().get("curnodeOldVal");
            String workflowType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam(FLOW_TYPE);
            // Width is recomputed from the restored type. A missing cached old type is treated
            // as no type.
            changeWidthByWork(workflowType, null == nodeType ? 0L : Long.parseLong(nodeType));
        }
    }

    /**
     * Applies a node-type switch. A null type clears the type and hides the weight. Otherwise node
     * settings are reset, the first role form is reset and kept, and every other role form is
     * deleted. The node then holds exactly one role, and ROLE_PAGE_IDS holds one page.
     */
    private void dealSwitchNodeType(DynamicObject nodeTypeDo, FlowNodeItemBo flowNode) {
        if (null == nodeTypeDo) {
            flowNode.setNodeType(0L);
            this.getView().setVisible(false, "nodeweightflex");
            return;
        }
        /** 初始化节点面板数据 */
        initNodePageForSwitchNodeType(flowNode, nodeTypeDo);
        /** 处理节点面板 流程节点面板特殊处理 */
        dealSwitchNodeView(flowNode);

        /** 处理角色面板数据 去除首个角色外的其他角色 */
        String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
        ArrayList<String> rolePageIdList = Lists.newArrayList(StringUtils.strip(rolePageIds.replace(" ", "")).split(","));
        String workflowType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam(FLOW_TYPE);
        int rolePageIndex = 0;
        for (String rolePageId : rolePageIdList) {
            //根据页面ID获取角色页面
            rolePageIndex++;
            IFormView view = this.getView().getView(rolePageId);
            //删除多余角色页面
            if (rolePageIndex > 1) {
                view.invokeOperation("deleteicon");
                getView().sendFormAction(view);
                continue;
            }

            NodeRoleBo nodeRole = JSONObject.parseObject(view.getModel().getValue(NODE_ROLE).toString(), NodeRoleBo.class);
            initRolePageForSwitchNodeType(view, flowNode.getNodeType(), nodeRole);
            // The node's role list is replaced by the reset first role only, and ROLE_PAGE_IDS is
            // cut down to that role's page.
            flowNode.setNodeRoleList(Collections.singletonList(nodeRole));
            handleNodeRoleView(view, flowNode.getNodeType(), workflowType);
            getView().getPageCache().put(ROLE_PAGE_IDS, Collections.singletonList(view.getPageId()).toString());
            sendNodeDataToRolePage(view, nodeRole);
            sendNodeDataToParentPage(JSONObject.toJSONString(flowNode));
        }
        changeWidthByWork(workflowType, flowNode.getNodeType());
        //控制删除图标所有对象显示
        switchDeleteIconDisplay();
        /** 节点面板数据重置后重置父界面PageId */
        this.getView().getPageCache().put(PAGE_ID, this.getView().getPageId());
    }

    /**
     * Batch-adjust and audit node types cannot add roles, so the add button and the
     * expand/collapse bar are hidden; other types show the add button.
     */
    private void dealSwitchNodeView(FlowNodeItemBo flowNode) {
        if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(flowNode.getNodeType())
                || NodeTypeConstants.EVALUATE_AUDIT.equals(flowNode.getNodeType())
                || NodeTypeConstants.INTERVIEW_AUDIT.equals(flowNode.getNodeType())) {
            this.getView().setVisible(false, "addroleap", "openorcloseap");
        } else {
            this.getView().setVisible(true, "addroleap");
        }
    }

    /**
     * Resets the node for its new type and writes the reset values into the fields. Each write is
     * wrapped in a cache flag set to "1" so propertyChanged neither validates the limits nor marks
     * the node changed. Any handler run by these writes saves its own copy from FLOW_NODE, and the
     * caller's final save of this node replaces it.
     */
    private void initNodePageForSwitchNodeType(FlowNodeItemBo flowNode, DynamicObject nodeTypeDo) {
        ILocaleString oldNodeName = flowNode.getNodeNameMultiLang();
        // The previous type's preset name is kept so the current name can be compared against it.
        if (null != flowNode.getNodeType() && 0L != flowNode.getNodeType()) {
            oldNodeName = FlowNodeBo.getNodeTypeNodeMap().get(flowNode.getNodeType()).getLocaleString("name");
        }
        /** 节点类型页面数据保存 */
        flowNode.setNodeType(nodeTypeDo.getLong("id"));
        flowNode.setNodeTypeCode(nodeTypeDo.getString("number"));

        /** 节点名称页面数据保存 */
        //1.判断节点名称是否为预设名称
        //2.如果节点名称是预设的节点名称,则做对应名称转换;
        if (flowNode.getNodeNameMultiLang() == null || ChangeNodeNameUtils.checkNodeName(flowNode.getNodeNameMultiLang().getLocaleValue(), oldNodeName.getLocaleValue())) {
            flowNode.setNodeNameMultiLang(fillInNodeName(flowNode.getNodeType()));
        }

        /** 切换类型时，重置调整分上下限 */
        if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(flowNode.getNodeType())) {
            flowNode.setAdjustScoreLowerLimit(new BigDecimal("-2.00"));
            flowNode.setAdjustScoreUpLimit(new BigDecimal("2.00"));
        } else {
            //非计算调整节点时，重置为null
            flowNode.setAdjustScoreLowerLimit(null);
            flowNode.setAdjustScoreUpLimit(null);
        }
        //切换类型时，节点权重重置为0
        flowNode.setNodeWeight(0d);

        /** 切换类型时，跨考核流出规则重置 */
        flowNode.setCrossScore(Boolean.FALSE);
        flowNode.setSupportTotalScore(Boolean.FALSE);
        flowNode.setCopy(Boolean.FALSE);
        flowNode.setHandlerType(0L);
        //页面的处理人替代角色
        getView().getModel().setValue(SUBSTITUTE, null);
        flowNode.setManualOp(Boolean.FALSE);
        flowNode.setSameAuditJump(Boolean.FALSE);
        flowNode.setMultiUserOrPost(new ArrayList<>(10));

        flowNode.setIsChange("0");

        /** 节点参数页面更新(非保存) */
        //节点名称
        this.getView().getPageCache().put(NODE_NAME + flowNode.getNodeSeq(), "1");
        this.getView().getModel().setValue(NODE_NAME, flowNode.getNodeNameMultiLang());
        this.getView().getPageCache().remove(NODE_NAME + flowNode.getNodeSeq());

        //节点权重
        this.getView().getModel().setValue(NODE_WEIGHT, flowNode.getNodeWeight());
        //是否跨考核流出规则
        this.getView().getModel().setValue(CROSSCORE, "0");
        //跨考核流出规则
        this.getView().getModel().setValue(SUPPORTTOTALSCORE, Boolean.FALSE);
        //是否可抄送
        this.getView().getModel().setValue(ISCOPY, Boolean.FALSE);
        //手工点人
        this.getView().getModel().setValue(MANUALOP, "1");
        //相同跳转
        this.getView().getModel().setValue(SAVEAUDITJUMP, Boolean.FALSE);
        //相同跳转
        this.getView().getModel().setValue(SAMEJUMP, Boolean.FALSE);
        //调整分上限
        this.getView().getPageCache().put(ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq(), "1");
        //调整分下限
        this.getView().getPageCache().put(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq(), "1");

        this.getView().getModel().setValue(ADJUSTSCOREUPLIMIT, flowNode.getAdjustScoreUpLimit());
        this.getView().getModel().setValue(ADJUSETSCORELOWERLIMIT, flowNode.getAdjustScoreLowerLimit());

        this.getView().getPageCache().remove(ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
        this.getView().getPageCache().remove(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());

        this.getView().getParentView().getPageCache().remove(ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
        this.getView().getParentView().getPageCache().remove(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
        this.getView().setVisible(false, "sameauditjump");

        /** 切换类型后 标签显示数据重置 */
        String workflowType = (String) this.getView().getFormShowParameter().getCustomParam(FLOW_TYPE);

        Label labelap6 = this.getView().getControl("labelap6");
        // Indicator-audit and the two evaluate-score types show the outflow-rule hint; the others
        // show the "first submitter wins" hint.
        if (NodeTypeConstants.INDICATOR_AUDIT.equals(flowNode.getNodeType())
                || NodeTypeConstants.EVALUATE_SCORE.equals(flowNode.getNodeType())
                || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(flowNode.getNodeType())) {
            labelap6.setText(ResManager.loadKDString("流出规则与被替代角色的流出规则保持一致。", "FlowNodeConfigPlugin_1",
                    "opmc-epa-formplugin", new Object[0]));
        } else {
            labelap6.setText(ResManager.loadKDString("当一个角色下有多个处理人时，以第一个提交的为准。", "FlowNodeConfigPlugin_0",
                    "opmc-epa-formplugin", new Object[0]));
        }

        /** 指标审核节点支持相同跳转 */
        if ("1".equals(workflowType) && NodeTypeConstants.INDICATOR_AUDIT.equals(flowNode.getNodeType())) {
            this.getView().setVisible(true, "sameauditjump");
        }

        // Only flow type "1" with INDICATOR_AUDIT shows the same-audit jump. In flow type "2",
        // only the two evaluate-score types show same-jump.
        if ("1".equals(workflowType)) {
            this.getView().setVisible(false, "samejump");
        } else if ("2".equals(workflowType)) {
            //评分节点和批量评估汇总节点支持相同跳转
            if (NodeTypeConstants.EVALUATE_SCORE.equals(flowNode.getNodeType()) || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(flowNode.getNodeType())) {
                this.getView().setVisible(true, "samejump");
            } else {
                this.getView().setVisible(false, "samejump");
            }
        }

    }

    /**
     * 切换节点类型时，初始化角色面板参数
     *
     * @param view
     * @param nodeType
     * @param nodeRole
     */
    private void initRolePageForSwitchNodeType(IFormView view, Long nodeType, NodeRoleBo nodeRole) {
        //重置角色面板数据
        nodeRole.setTurnoverSort(1);
        if (nodeType.equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)
                || nodeType.equals(NodeTypeConstants.INDICATOR_FORMULATE) || nodeType.equals(NodeTypeConstants.INDICATOR_CONFIRM)
                || nodeType.equals(NodeTypeConstants.INTERVIEW_AUDIT)
                || nodeType.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
            nodeRole.setOutFlow("10");
        } else {
            nodeRole.setOutFlow("30");
        }
        nodeRole.setMinNum(5);
        nodeRole.setRoleSeq(1);
        nodeRole.setRoleWeight(100d);
        nodeRole.setRoleType(0L);
        //切换节点类型后 角色名称默认空，切换角色时，将国际化对象更新
        nodeRole.setRoleNameMultiLang(null);
        // For INTERVIEW_AUDIT the reviewer can edit, and the outflow and edit setting ("1" for
        // yes, "2" for no) are cached on the role form under keys that include its page ID.
        if (nodeType.equals(NodeTypeConstants.INTERVIEW_AUDIT)) {
            //面谈审核 可编辑默认为是，
            nodeRole.setReviewerCanEdit(Boolean.TRUE);
            view.getPageCache().put("outflow" + view.getPageId(), nodeRole.getOutFlow());
            view.getPageCache().put("reviewercanedit" + view.getPageId(), nodeRole.isReviewerCanEdit() ? "1" : "2");
            view.getModel().setValue("reviewercanedit", Boolean.TRUE);
        }
        JSONObject jsonStr = nodeRole.getConfJson();
        jsonStr.put("isscoreconfig", Boolean.TRUE);
        jsonStr.put("isscoredesc", Boolean.FALSE);
        jsonStr.put("isscorenext", Boolean.FALSE);
        jsonStr.put("isgradeedit", Boolean.FALSE);
        jsonStr.put("isgradecompute", Boolean.TRUE);
        jsonStr.put("isgradelevel", Boolean.FALSE);
        jsonStr.put("isevaluatenext", Boolean.FALSE);
        jsonStr.put("isgradenext", Boolean.FALSE);
        jsonStr.put("isevaluate", Boolean.FALSE);
        jsonStr.put("totalrating", "A");
        jsonStr.put("secondF7", "");

        //角色上数据重置
        view.getModel().setValue(NODE_ROLE, JSONObject.toJSONString(nodeRole));
        view.getModel().setValue("turnoversort", nodeRole.getTurnoverSort());
        view.getModel().setValue("outflowrule", nodeRole.getOutFlow());
        view.getModel().setValue("leasthandler", nodeRole.getMinNum());
        view.getModel().setValue("roleweight", nodeRole.getRoleWeight());
        view.getModel().setValue("totalrating", "A");
        view.getModel().setValue("isscoreconfig", Boolean.TRUE);
        view.getModel().setValue("isscoredesc", Boolean.FALSE);
        view.getModel().setValue("isscorenext", Boolean.FALSE);
        view.getModel().setValue("isgradeedit", Boolean.FALSE);
        view.getModel().setValue("isgradecompute", Boolean.TRUE);
        view.getModel().setValue("isgradelevel", Boolean.FALSE);
        view.getModel().setValue("isgradenext", Boolean.FALSE);
        view.getModel().setValue("isevaluate", Boolean.FALSE);
        view.getModel().setValue("isevaluatenext", Boolean.FALSE);
        view.getModel().setValue("evaviewperm", "10");
        view.getModel().setValue("ishideevaname", Boolean.FALSE);

        view.getModel().setValue(DESIGNEE2, "");
        view.getModel().setValue(SUBSTITUEAPPOINTPOS, "");
        view.getModel().setValue(SUBSTITUEAPPOINTADMINORG, "");
        view.getModel().setValue("roletype", "");
        view.getModel().setValue("rolename", null);
    }

    /**
     * Limits role types by the "processtype" text for each flow type: "2" matches B, "1" matches A
     * and "3" matches F. The flow type is read from this form's parameters, while
     * getQFilterForEvaNodeType reads the parent's.
     */
    private QFilter getQFilterForRoleType() {
        String workflowType = (String) this.getView().getFormShowParameter().getCustomParam(FLOW_TYPE);
        QFilter qFilter = null;
        if (workflowType.equals("2")) {
            qFilter = new QFilter("processtype", "like", "%B%");
        } else if (workflowType.equals("1")) {
            qFilter = new QFilter("processtype", "like", "%A%");
        } else if (workflowType.equals("3")) {
            qFilter = new QFilter("processtype", "like", "%F%");
        }
        return qFilter;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            //展开节点
            case "nodeopen":
                this.getView().setVisible(true, "flexpanelap", "nodeclose");
                this.getView().setVisible(false, "nodeopen");
                break;
            //收起节点
            case "nodeclose":
                //隐藏节点配置
                this.getView().getParentView().setVisible(false, "flowconfigflexap");
                this.getView().getParentView().getPageCache().put("flowconfigflexap", "invisible");
                //关闭节点配置
                this.getView().getParentView().invokeOperation("closenodeconfig");
                //显示流程规则配置
                this.getView().getParentView().setVisible(true, "flexpanelap1");
                //发送菜单联动
                getView().sendFormAction(this.getView().getParentView());
                break;
            default:
        }
    }

    /**
     * A positive node weight forces every role's "isscoreconfig" to true and locks it. A weight of
     * 0 only unlocks the setting and leaves its value unchanged. Example: 30 locks it on; 0 lets
     * the user change it.
     */
    private void handleRoleViewByNodeWeight(double nodeWeight) {
        String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
        ArrayList<String> rolePageIdList = Lists.newArrayList(StringUtils.strip(rolePageIds.replace(" ", ""))
                .split(","));
        for (String rolePageId : rolePageIdList) {
            IFormView view = this.getView().getView(rolePageId);
            //  weight > 0 禁用“计算设置/是否需要自评”配置 ===是
            if (nodeWeight > 0) {
                view.getModel().setValue("isscoreconfig", Boolean.TRUE);
                view.setEnable(false, "scoreconfig", "isscoreconfig");
            } else {
                view.setEnable(true, "scoreconfig", "isscoreconfig");
            }
            getView().sendFormAction(view);
        }
    }

}
