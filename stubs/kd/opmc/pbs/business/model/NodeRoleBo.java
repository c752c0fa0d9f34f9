// Stand-in for the performance base services' role of a workflow node with its configuration.
package kd.opmc.pbs.business.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

/**
 * One role of a node (a pbs_flowdefrole row): who handles it (roleType with secondF7 or
 * multiUserOrPost and the resolved users), its weight, the rounds and outflow rule, and the
 * evaluation switches in confJson. The flag tells roles apart before they have ids.
 */
public class NodeRoleBo {
    private long id;
    private String flag;
    private ILocaleString roleNameMultiLang;
    private int roleSeq;
    private Long roleType;
    private double roleWeight;
    private int minNum;
    private String outFlow;
    private int turnoverSort;
    private boolean turnOverSortChange;
    private boolean reviewerCanEdit;
    private long secondF7;
    private List<Long> multiUserOrPost = new ArrayList<>();
    private List<FlowUserBo> userBoList = new ArrayList<>();
    private JSONObject confJson = new JSONObject();

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFlag() {
        return this.flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public ILocaleString getRoleNameMultiLang() {
        return this.roleNameMultiLang;
    }

    public void setRoleNameMultiLang(ILocaleString roleNameMultiLang) {
        this.roleNameMultiLang = ILocaleStringConverterUtils.ormLocaleStringToLocaleString(roleNameMultiLang);
    }

    /** The concrete overload, which the JSON reader fills. */
    public void setRoleNameMultiLang(LocaleString roleNameMultiLang) {
        this.setRoleNameMultiLang((ILocaleString) roleNameMultiLang);
    }

    public int getRoleSeq() {
        return this.roleSeq;
    }

    public void setRoleSeq(int roleSeq) {
        this.roleSeq = roleSeq;
    }

    public Long getRoleType() {
        return this.roleType;
    }

    public void setRoleType(Long roleType) {
        this.roleType = roleType;
    }

    public double getRoleWeight() {
        return this.roleWeight;
    }

    public void setRoleWeight(double roleWeight) {
        this.roleWeight = roleWeight;
    }

    public int getMinNum() {
        return this.minNum;
    }

    public void setMinNum(int minNum) {
        this.minNum = minNum;
    }

    public String getOutFlow() {
        return this.outFlow;
    }

    public void setOutFlow(String outFlow) {
        this.outFlow = outFlow;
    }

    public int getTurnoverSort() {
        return this.turnoverSort;
    }

    public void setTurnoverSort(int turnoverSort) {
        this.turnoverSort = turnoverSort;
    }

    public boolean isTurnOverSortChange() {
        return this.turnOverSortChange;
    }

    public void setTurnOverSortChange(Boolean turnOverSortChange) {
        this.turnOverSortChange = Boolean.TRUE.equals(turnOverSortChange);
    }

    public boolean isReviewerCanEdit() {
        return this.reviewerCanEdit;
    }

    public void setReviewerCanEdit(Boolean reviewerCanEdit) {
        this.reviewerCanEdit = Boolean.TRUE.equals(reviewerCanEdit);
    }

    public long getSecondF7() {
        return this.secondF7;
    }

    public void setSecondF7(long secondF7) {
        this.secondF7 = secondF7;
    }

    public List<Long> getMultiUserOrPost() {
        return this.multiUserOrPost;
    }

    public void setMultiUserOrPost(List<Long> multiUserOrPost) {
        this.multiUserOrPost = multiUserOrPost == null ? new ArrayList<>() : new ArrayList<>(multiUserOrPost);
    }

    public List<FlowUserBo> getUserBoList() {
        return this.userBoList;
    }

    public void setUserBoList(List<FlowUserBo> userBoList) {
        this.userBoList = userBoList == null ? new ArrayList<>() : new ArrayList<>(userBoList);
    }

    public JSONObject getConfJson() {
        return this.confJson;
    }

    public void setConfJson(JSONObject confJson) {
        this.confJson = confJson;
    }

    /** A default role of a node: the settings the node config page resets a role to. */
    public NodeRoleBo initNodeRole(int nodeSeq, int roleSeq, Long nodeType) {
        NodeRoleBo role = this.initNodeRoleForAddNode(roleSeq, nodeType);
        role.setFlag(nodeSeq + "" + roleSeq + RandomStringUtils.randomAlphanumeric(6));
        return role;
    }

    /** A default role for a node being added: one round, 100% weight, at least 5 handlers. */
    public NodeRoleBo initNodeRoleForAddNode(int roleSeq, Long nodeType) {
        this.setId(0L);
        this.setFlag(RandomStringUtils.randomAlphanumeric(6));
        this.setRoleSeq(roleSeq);
        this.setRoleType(0L);
        this.setRoleWeight(100d);
        this.setMinNum(5);
        this.setTurnoverSort(1);
        // Formulation, confirmation, audit and adjustment roles pass on as soon as one handler is done.
        boolean oneDone = NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)
                || NodeTypeConstants.INDICATOR_FORMULATE.equals(nodeType)
                || NodeTypeConstants.INDICATOR_CONFIRM.equals(nodeType)
                || NodeTypeConstants.INDICATOR_AUDIT.equals(nodeType)
                || NodeTypeConstants.INTERVIEW_AUDIT.equals(nodeType);
        this.setOutFlow(oneDone ? "10" : "30");
        this.setReviewerCanEdit(NodeTypeConstants.INTERVIEW_AUDIT.equals(nodeType));
        JSONObject conf = new JSONObject();
        for (String key : new String[]{"isscoredesc", "isscorenext", "isgradeedit", "isgradelevel",
                "isevaluatenext", "isgradenext", "isevaluate"}) {
            conf.put(key, Boolean.FALSE);
        }
        conf.put("isscoreconfig", Boolean.TRUE);
        conf.put("isgradecompute", Boolean.TRUE);
        conf.put("totalrating", "A");
        conf.put("secondF7", "");
        this.setConfJson(conf);
        return this;
    }
}
