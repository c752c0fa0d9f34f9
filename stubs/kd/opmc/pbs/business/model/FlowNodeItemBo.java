// Stand-in for the performance base services' node of a workflow process with its full configuration.
package kd.opmc.pbs.business.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.opmc.pbs.common.utils.ILocaleStringConverterUtils;

/**
 * One node as the editor configures and saves it (a pbs_flowdefnode row with its roles): type,
 * weight and position, the handler choice (handlerType with appointment or multiUserOrPost and the
 * resolved users), the copy-to choice, scoring switches and, for a copied node, the node it came
 * from. Id 0 means not saved yet; nodeOp "copy" marks a copy.
 */
public class FlowNodeItemBo {
    private long id;
    private int nodeSeq;
    private boolean last;
    private boolean majorNode;
    private boolean matrixNode;
    private ILocaleString nodeNameMultiLang;
    private Long nodeType;
    private String nodeTypeCode;
    private double nodeWeight;
    private List<NodeRoleBo> nodeRoleList = new ArrayList<>();
    private Long handlerType;
    private long appointment;
    private List<Long> multiUserOrPost = new ArrayList<>();
    private List<FlowUserBo> userBoList = new ArrayList<>();
    private BigDecimal adjustScoreLowerLimit;
    private BigDecimal adjustScoreUpLimit;
    private boolean crossScore;
    private boolean supportTotalScore;
    private boolean manualOp;
    private boolean sameAuditJump;
    private boolean copy;
    private long copyPerson;
    private long copyAppointPerson;
    private long copyAppointAdminOrg;
    private long copyAppointPos;
    private String isChange;
    private String nodeOp;
    private long sourceNodeId;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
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

    public boolean isMajorNode() {
        return this.majorNode;
    }

    public void setMajorNode(boolean majorNode) {
        this.majorNode = majorNode;
    }

    public boolean isMatrixNode() {
        return this.matrixNode;
    }

    public void setMatrixNode(boolean matrixNode) {
        this.matrixNode = matrixNode;
    }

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

    public List<NodeRoleBo> getNodeRoleList() {
        return this.nodeRoleList;
    }

    public void setNodeRoleList(List<NodeRoleBo> nodeRoleList) {
        this.nodeRoleList = nodeRoleList == null ? new ArrayList<>() : new ArrayList<>(nodeRoleList);
    }

    public Long getHandlerType() {
        return this.handlerType;
    }

    public void setHandlerType(Long handlerType) {
        this.handlerType = handlerType;
    }

    public long getAppointment() {
        return this.appointment;
    }

    public void setAppointment(long appointment) {
        this.appointment = appointment;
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

    public BigDecimal getAdjustScoreLowerLimit() {
        return this.adjustScoreLowerLimit;
    }

    public void setAdjustScoreLowerLimit(BigDecimal adjustScoreLowerLimit) {
        this.adjustScoreLowerLimit = adjustScoreLowerLimit;
    }

    public BigDecimal getAdjustScoreUpLimit() {
        return this.adjustScoreUpLimit;
    }

    public void setAdjustScoreUpLimit(BigDecimal adjustScoreUpLimit) {
        this.adjustScoreUpLimit = adjustScoreUpLimit;
    }

    public boolean isCrossScore() {
        return this.crossScore;
    }

    public void setCrossScore(Boolean crossScore) {
        this.crossScore = Boolean.TRUE.equals(crossScore);
    }

    public boolean isSupportTotalScore() {
        return this.supportTotalScore;
    }

    public void setSupportTotalScore(Boolean supportTotalScore) {
        this.supportTotalScore = Boolean.TRUE.equals(supportTotalScore);
    }

    public boolean isManualOp() {
        return this.manualOp;
    }

    public void setManualOp(Boolean manualOp) {
        this.manualOp = Boolean.TRUE.equals(manualOp);
    }

    public boolean isSameAuditJump() {
        return this.sameAuditJump;
    }

    public void setSameAuditJump(Boolean sameAuditJump) {
        this.sameAuditJump = Boolean.TRUE.equals(sameAuditJump);
    }

    public boolean isCopy() {
        return this.copy;
    }

    public void setCopy(Boolean copy) {
        this.copy = Boolean.TRUE.equals(copy);
    }

    public long getCopyPerson() {
        return this.copyPerson;
    }

    public void setCopyPerson(long copyPerson) {
        this.copyPerson = copyPerson;
    }

    public long getCopyAppointPerson() {
        return this.copyAppointPerson;
    }

    public void setCopyAppointPerson(long copyAppointPerson) {
        this.copyAppointPerson = copyAppointPerson;
    }

    public long getCopyAppointAdminOrg() {
        return this.copyAppointAdminOrg;
    }

    public void setCopyAppointAdminOrg(long copyAppointAdminOrg) {
        this.copyAppointAdminOrg = copyAppointAdminOrg;
    }

    public long getCopyAppointPos() {
        return this.copyAppointPos;
    }

    public void setCopyAppointPos(long copyAppointPos) {
        this.copyAppointPos = copyAppointPos;
    }

    public String getIsChange() {
        return this.isChange;
    }

    public void setIsChange(String isChange) {
        this.isChange = isChange;
    }

    public String getNodeOp() {
        return this.nodeOp;
    }

    public void setNodeOp(String nodeOp) {
        this.nodeOp = nodeOp;
    }

    public long getSourceNodeId() {
        return this.sourceNodeId;
    }

    public void setSourceNodeId(long sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }
}
