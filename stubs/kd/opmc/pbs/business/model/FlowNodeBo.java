// Stand-in for the performance base services' node of a workflow process as the chart control draws it.
package kd.opmc.pbs.business.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

/**
 * One node as the chart shows it: name, type, weight, position and whether it ends its process.
 * The getInit* factories give the default nodes of a new workflow of each flow type.
 */
public class FlowNodeBo {
    private ILocaleString nodeNameMultiLang;
    private ILocaleString nodeTypeNameMultiLang;
    private Long nodeType;
    private String nodeTypeCode;
    private double nodeWeight;
    private int nodeSeq;
    private boolean last;

    public ILocaleString getNodeNameMultiLang() {
        return this.nodeNameMultiLang;
    }

    public void setNodeNameMultiLang(ILocaleString nodeNameMultiLang) {
        this.nodeNameMultiLang = ILocaleStringConverterUtils.ormLocaleStringToLocaleString(nodeNameMultiLang);
    }

    /** The concrete overload, which the JSON reader fills. */
    public void setNodeNameMultiLang(LocaleString nodeNameMultiLang) {
        this.setNodeNameMultiLang((ILocaleString) nodeNameMultiLang);
    }

    public ILocaleString getNodeTypeNameMultiLang() {
        return this.nodeTypeNameMultiLang;
    }

    public void setNodeTypeNameMultiLang(ILocaleString nodeTypeNameMultiLang) {
        this.nodeTypeNameMultiLang = ILocaleStringConverterUtils.ormLocaleStringToLocaleString(nodeTypeNameMultiLang);
    }

    /** The concrete overload, which the JSON reader fills. */
    public void setNodeTypeNameMultiLang(LocaleString nodeTypeNameMultiLang) {
        this.setNodeTypeNameMultiLang((ILocaleString) nodeTypeNameMultiLang);
    }

    public Long getNodeType() {
        return this.nodeType;
    }

    public void setNodeType(Long nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeTypeCode() {
        return this.nodeTypeCode;
    }

    public void setNodeTypeCode(String nodeTypeCode) {
        this.nodeTypeCode = nodeTypeCode;
    }

    public double getNodeWeight() {
        return this.nodeWeight;
    }

    public void setNodeWeight(double nodeWeight) {
        this.nodeWeight = nodeWeight;
    }

    public int getNodeSeq() {
        return this.nodeSeq;
    }

    public void setNodeSeq(int nodeSeq) {
        this.nodeSeq = nodeSeq;
    }

    public boolean isLast() {
        return this.last;
    }

    public void setLast(Boolean last) {
        this.last = Boolean.TRUE.equals(last);
    }

    /** The node types (pbs_nodetype rows) by id, in store order. */
    public static Map<Long, DynamicObject> getNodeTypeNodeMap() {
        Map<Long, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject type : BusinessDataServiceHelper.load("pbs_nodetype", "id,number,name", null)) {
            map.put(type.getLong("id"), type);
        }
        return map;
    }

    public static FlowNodeBo getInitIndicatorFormulateNode() {
        return init("制定", "FlowNodeBo_0", NodeTypeConstants.INDICATOR_FORMULATE, 0, 1, false);
    }

    public static FlowNodeBo getInitIndicatorAuditNode() {
        return init("审核", "FlowNodeBo_1", NodeTypeConstants.INDICATOR_AUDIT, 0, 2, false);
    }

    public static FlowNodeBo getInitIndicatorConfirmNode() {
        return init("确认", "FlowNodeBo_2", NodeTypeConstants.INDICATOR_CONFIRM, 0, 3, true);
    }

    public static FlowNodeBo getInitSelf() {
        return init("自评", "FlowNodeBo_3", NodeTypeConstants.EVALUATE_SCORE, 30, 1, false);
    }

    public static FlowNodeBo getInitDirectSuperior() {
        return init("直接上级评", "FlowNodeBo_4", NodeTypeConstants.EVALUATE_SCORE, 70, 2, false);
    }

    public static FlowNodeBo getInitLeader() {
        return init("上级领导审核", "FlowNodeBo_5", NodeTypeConstants.EVALUATE_AUDIT, 0, 3, true);
    }

    public static FlowNodeBo getInitInterviewWriteNode() {
        return init("填写", "FlowNodeBo_6", NodeTypeConstants.INTERVIEW_WRITE, 0, 1, false);
    }

    public static FlowNodeBo getInitInterviewAuditNode() {
        return init("审核", "FlowNodeBo_7", NodeTypeConstants.INTERVIEW_AUDIT, 0, 2, true);
    }

    /** A default node; its type code and type name come from the node type row when there is one. */
    private static FlowNodeBo init(String name, String key, Long type, double weight, int seq, boolean last) {
        FlowNodeBo node = new FlowNodeBo();
        node.setNodeNameMultiLang(ResManager.getLocaleString(name, key, "opmc-pbs-business"));
        node.setNodeType(type);
        node.setNodeWeight(weight);
        node.setNodeSeq(seq);
        node.setLast(last);
        DynamicObject typeRow = BusinessDataServiceHelper.loadSingle(type, "pbs_nodetype");
        node.setNodeTypeCode(typeRow == null ? String.valueOf(type) : typeRow.getString("number"));
        if (typeRow != null) {
            node.setNodeTypeNameMultiLang(typeRow.getLocaleString("name"));
        }
        return node;
    }
}
