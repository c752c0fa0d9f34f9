/*
 * Plain mutable holder for one exported row describing a cross-scoring node assignment: the
 * assessed person's file, identity and organisation, the indicator, the flow and node, and the
 * role evaluator. All fields are strings with one getter and one setter each. They start as null
 * and are stored as given, with no checks or formatting, so whatever fills the row decides what
 * the export shows.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 设置评估人导出的一行（交叉评分节点）：评估对象、指标、流程节点与角色评估人
 */
public class AcrossEvaluatorListDataBO {

    /** 绩效档案编码 */
    private String fileNo;

    /** 被评估对象姓名 */
    private String name;

    /** 被评估对象工号 */
    private String personNumber;

    /** 管理部门 */
    private String adminOrgName;

    /** 指标名称 */
    private String indName;

    /** 流程名称 */
    private String flowName;

    /** 节点名称 */
    private String defNodeName;

    /** 角色评估人 */
    private String evalName;

    /** 是否手动设置 */
    private String isSetHandler;

    /** 岗位 */
    private String job;

    /** 所属公司 */
    private String belongCom;

    public String getFileNo() {
        return this.fileNo;
    }

    public void setFileNo(String fileNo) {
        this.fileNo = fileNo;
    }

    /**
     * The assessed person's name; the evaluator's name is kept separately in evalName.
     */
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPersonNumber() {
        return this.personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public String getAdminOrgName() {
        return this.adminOrgName;
    }

    public void setAdminOrgName(String adminOrgName) {
        this.adminOrgName = adminOrgName;
    }

    public String getIndName() {
        return this.indName;
    }

    public void setIndName(String indName) {
        this.indName = indName;
    }

    public String getFlowName() {
        return this.flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getDefNodeName() {
        return this.defNodeName;
    }

    public void setDefNodeName(String defNodeName) {
        this.defNodeName = defNodeName;
    }

    public String getEvalName() {
        return this.evalName;
    }

    public void setEvalName(String evalName) {
        this.evalName = evalName;
    }

    /**
     * Kept as text rather than a boolean, so the export shows the flag exactly as the caller wrote
     * it.
     */
    public String getIsSetHandler() {
        return this.isSetHandler;
    }

    public void setIsSetHandler(String isSetHandler) {
        this.isSetHandler = isSetHandler;
    }

    public String getJob() {
        return this.job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getBelongCom() {
        return this.belongCom;
    }

    public void setBelongCom(String belongCom) {
        this.belongCom = belongCom;
    }
}
